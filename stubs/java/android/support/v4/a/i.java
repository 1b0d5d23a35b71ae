package android.support.v4.a;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the app's obfuscated support Fragment: each short name hands on to support-v4's
 * Fragment, whose lifecycle calls reach the short names the app overrides.
 */
public class i extends Fragment {

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void f(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void k() {
        super.onResume();
    }

    public void l() {
        super.onPause();
    }

    public void o() {
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        f(savedInstanceState);
    }

    @Override
    public final void onResume() {
        k();
    }

    @Override
    public final void onPause() {
        l();
    }

    @Override
    public final void onDestroyView() {
        o();
    }

    public void b(boolean retain) {
        setRetainInstance(retain);
    }

    public void b(Bundle args) {
        setArguments(args);
    }

    public Bundle b() {
        return getArguments();
    }

    public j c() {
        return (j) getActivity();
    }

    public Resources d() {
        return getResources();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }
}
