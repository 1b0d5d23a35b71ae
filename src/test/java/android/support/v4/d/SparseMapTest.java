/*
 * Robolectric JUnit tests for i that build instances through map and compare the results of its
 * single-letter methods after sequences of calls. The keys helper turns an instance's keys into a
 * string, so one assertion can check both which keys are present and their order.
 */
package android.support.v4.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseMapTest {

    /**
     * Calls b(key, "v" + key) in argument order, so map(3, 1, 2) passes "v3", "v1" and "v2". A
     * test can then derive the expected value from any key.
     */
    private static i<String> map(int... keys) {
        i<String> m = new i<>();
        for (int key : keys) {
            m.b(key, "v" + key);
        }
        return m;
    }

    /**
     * Joins d(n) for n from 0 up to b(), with a comma only between entries, so keys 10, 15 and 30
     * give "10,15,30" and no entries give "".
     */
    private static String keys(i<?> m) {
        StringBuilder s = new StringBuilder();
        for (int n = 0; n < m.b(); n++) {
            s.append(m.d(n)).append(n + 1 < m.b() ? "," : "");
        }
        return s.toString();
    }

    @Test
    public void removedKeysAreAbsentAndCompactedAway() {
        i<String> m = map(3, 1, 2);
        assertEquals("v2", m.a(2));
        // The second b(2) and the b(7), with a key that map never passed, come before the asserts
        // below, which still expect a count of 2 and key 3 at index 1.
        m.b(2);
        m.b(2);
        m.b(7);
        assertNull(m.a(2));
        assertEquals("x", m.a(2, "x"));
        assertEquals("v3", m.a(3, "x"));
        assertEquals(2, m.b());
        assertEquals(3, m.d(1));
        assertEquals("v3", m.e(1));
        assertEquals(1, m.f(3));
        // Only the sign is checked for a key that is not there.
        assertTrue(m.f(2) < 0);
        m.c(1);
        assertNull(m.a(1));
        assertEquals("3", keys(m));
    }

    @Test
    public void putOverwritesAndReusesARemovedSlot() {
        i<String> m = map(10, 20, 30);
        m.b(10, "ten");
        assertEquals("ten", m.a(10));
        m.b(20);
        m.b(20, "back");
        assertEquals("back", m.a(20));
        m.b(20);
        m.b(15, "v15");
        assertEquals("10,15,30", keys(m));
        assertEquals("v15", m.e(1));
        assertNull(m.a(20));
    }

    @Test
    public void growthKeepsKeysSortedWithTheirValues() {
        i<String> m = new i<>();
        // Twenty descending keys, 40 down to 2, then 21 makes 21 entries. The expected f(21) is 10
        // because the ten keys 2 to 20 sort before it.
        for (int key = 40; key > 0; key -= 2) {
            m.b(key, "v" + key);
        }
        m.b(21, "v21");
        assertEquals(21, m.b());
        for (int n = 0; n < m.b(); n++) {
            assertEquals("v" + m.d(n), m.e(n));
            assertTrue(n == 0 || m.d(n - 1) < m.d(n));
        }
        assertEquals(10, m.f(21));
    }

    @Test
    public void aFullMapWithRemovalsCompactsBeforeInserting() {
        // 10 rounds up to 13 slots
        i<String> m = new i<>(10);
        // Thirteen even keys, 0 to 24. After b(4), adding 13 must leave the order shown below,
        // with each value still matching its key.
        for (int key = 0; key <= 24; key += 2) {
            m.b(key, "v" + key);
        }
        m.b(4);
        m.b(13, "v13");
        assertEquals("0,2,6,8,10,12,13,14,16,18,20,22,24", keys(m));
        for (int n = 0; n < m.b(); n++) {
            assertEquals("v" + m.d(n), m.e(n));
        }
    }

    @Test
    public void clearEmptiesTheMap() {
        i<String> m = map(1, 2);
        m.b(1);
        m.c();
        assertEquals(0, m.b());
        assertNull(m.a(2));
        m.b(5, "v5");
        assertEquals("5", keys(m));
    }

    @Test
    public void cloneIsIndependent() {
        i<String> m = map(1, 2);
        // The copy from a() and the one from clone() are checked separately; each must keep its
        // own keys after the changes below.
        i<String> copy = m.a();
        @SuppressWarnings("unchecked")
        i<String> other = (i<String>) m.clone();
        copy.b(3, "v3");
        m.b(1);
        assertEquals("2", keys(m));
        assertEquals("1,2,3", keys(copy));
        assertEquals("1,2", keys(other));
    }

    @Test
    public void toStringListsEntriesAndNamesItself() {
        i<Object> m = new i<>();
        assertEquals("{}", m.toString());
        m.b(2, "b");
        m.b(1, "a");
        // The instance is stored inside itself, and the expected text shows "(this Map)" there
        // instead of its contents.
        m.b(3, m);
        m.b(4, null);
        m.b(1);
        assertEquals("{2=b, 3=(this Map), 4=null}", m.toString());
        m.b(2);
        m.b(3);
        m.b(4);
        assertEquals("{}", m.toString());
    }

    @Test
    public void zeroCapacityMapGrowsOnFirstPut() {
        // Starts from capacity 0 and must take two entries, added out of order.
        i<String> m = new i<>(0);
        assertEquals(0, m.b());
        assertNull(m.a(1));
        m.b(2, "v2");
        m.b(1, "v1");
        assertEquals("1,2", keys(m));
        assertEquals("{1=v1, 2=v2}", m.toString());
    }
}
