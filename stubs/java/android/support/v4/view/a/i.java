package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Stand-in for the support library's AccessibilityRecord setters that the wrapper h calls.
 */
class i {

    static void a(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    static void a(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    static void b(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    static void c(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }
}
