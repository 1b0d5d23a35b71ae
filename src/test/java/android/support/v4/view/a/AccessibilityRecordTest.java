/*
 * Robolectric tests for h over a platform AccessibilityRecord. The setter calls on h are checked
 * through the record's own getters. The equality asserts cover same record, different record, null
 * on either side, and comparison with the bare record.
 */
package android.support.v4.view.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AccessibilityRecordTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh record and
     * wrapper.
     */
    private final AccessibilityRecord record = AccessibilityRecord.obtain();
    private final h wrapper = new h(record);

    @Test
    public void settersReachTheWrappedRecord() {
        wrapper.a(true);
        assertTrue(record.isScrollable());
        wrapper.a(false);
        assertFalse(record.isScrollable());
        wrapper.a(7);
        wrapper.b(2);
        wrapper.c(5);
        assertEquals(7, record.getItemCount());
        assertEquals(2, record.getFromIndex());
        assertEquals(5, record.getToIndex());
    }

    @Test
    public void equalityFollowsTheWrappedRecord() {
        assertEquals(wrapper, new h(record));
        assertEquals(record.hashCode(), wrapper.hashCode());
        assertNotEquals(wrapper, new h(AccessibilityRecord.obtain()));
        assertNotEquals(wrapper, new h(null));
        assertNotEquals(new h(null), wrapper);
        // Two wrappers of null are expected to be equal, with hash code 0.
        assertEquals(new h(null), new h(null));
        assertEquals(0, new h(null).hashCode());
        assertFalse(wrapper.equals(null));
        assertFalse(wrapper.equals(record));
    }
}
