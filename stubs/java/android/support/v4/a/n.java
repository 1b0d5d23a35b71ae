package android.support.v4.a;

import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the app's obfuscated fragment manager: carries support-v4's manager from j.e() to
 * the pager adapter s.
 */
public class n {
    final FragmentManager a;

    n(FragmentManager manager) {
        this.a = manager;
    }
}
