package android.support.v4.d;

/**
 * Stand-in for the support library's array helpers that the sparse map i calls.
 */
class c {
    static final int[] a = new int[0];
    static final Object[] c = new Object[0];

    /**
     * The array size to grow to: the smallest that fills a power-of-two byte allocation (less its
     * 4-byte header) holding at least need ints.
     */
    static int a(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                bytes = (1 << i) - 12;
                break;
            }
        }
        return bytes / 4;
    }

    /**
     * Binary search over the first size keys: the index of key, or the complement of the index
     * where it would be inserted.
     */
    static int a(int[] keys, int size, int key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midKey = keys[mid];
            if (midKey < key) {
                lo = mid + 1;
            } else if (midKey > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
