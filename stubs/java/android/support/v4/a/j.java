package android.support.v4.a;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the app's obfuscated support FragmentActivity, handing on to support-v4's.
 */
public class j extends FragmentActivity {

    public n e() {
        return new n(getSupportFragmentManager());
    }
}
