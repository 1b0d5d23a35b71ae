package pl.sollatix.camera2.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands in for RenderScript allocation memory: the bitmap an allocation was made from, or its cells as ints for scripts to
 * fill.
 */
@Implements(Allocation.class)
public class AllocationShadow {
    @RealObject Allocation allocation;
    Bitmap bitmap;
    private int[] cells;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation a = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ((AllocationShadow) Shadow.extract(a)).bitmap = b;
        return a;
    }

    /** Cells of the allocation as ints: count × element size / 4 (an I32_3 cell takes 4 ints). */
    synchronized int[] cells() {
        if (cells == null) {
            Type t = allocation.getType();
            cells = new int[t.getCount() * t.getElement().getBytesSize() / 4];
        }
        return cells;
    }

    @Implementation
    protected void copyTo(int[] d) {
        int[] c = cells();
        // Unlike Android's copyTo, no check is made that the element type is 32-bit.
        if (d.length < c.length) throw new IllegalArgumentException("Array too small for allocation type.");
        System.arraycopy(c, 0, d, 0, c.length);
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}
