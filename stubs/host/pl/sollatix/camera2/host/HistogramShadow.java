package pl.sollatix.camera2.host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicHistogram;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/**
 * Stands in for RenderScript's histogram intrinsic: counts, per level 0..255, the input bitmap's pixels in each channel, r, g, b
 * (and a) as many as the output element's vector size, one output cell per level (an I32_3 cell is 4 ints, the 4th stays 0).
 */
@Implements(ScriptIntrinsicHistogram.class)
public class HistogramShadow {
    private Allocation output;

    @Implementation
    protected void setOutput(Allocation out) {
        // Only the length is checked; the real intrinsic also rejects non-32-bit-integer output
        // elements.
        if (out.getType().getX() != 256) throw new RSIllegalArgumentException("Output must be 1D, 256 elements.");
        output = out;
    }

    @Implementation
    protected void forEach(Allocation in) {
        Bitmap b = ((AllocationShadow) Shadow.extract(in)).bitmap;
        if (b == null) throw new RSIllegalArgumentException("Input must be an allocation made from a bitmap.");
        AllocationShadow out = Shadow.extract(output);
        int[] cells = out.cells(), pixels = new int[b.getWidth() * b.getHeight()], shift = {16, 8, 0, 24};
        int stride = cells.length / 256, channels = Math.min(output.getType().getElement().getVectorSize(), 4);
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        Arrays.fill(cells, 0);
        for (int p : pixels) {
            for (int c = 0; c < channels; c++) cells[((p >>> shift[c]) & 0xFF) * stride + c]++;
        }
    }
}
