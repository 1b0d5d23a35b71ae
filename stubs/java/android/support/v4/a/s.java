package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Stand-in for the app's obfuscated FragmentStatePagerAdapter, handing on to support-v4's.
 */
public abstract class s extends FragmentStatePagerAdapter {

    public s(n fm) {
        super(fm.a);
    }

    public abstract i a(int position);

    public abstract int b();

    public int a(Object object) {
        return super.getItemPosition(object);
    }

    public void c() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }
}
