/*
 * Computes colour histograms of a TextureView's content on a single background thread, with 200 ms
 * pauses, and hands them to a listener. Each pass scales the view's frame down to 200 pixels wide
 * and counts it with the RenderScript histogram intrinsic. It then folds the 256 bins into 64
 * groups twice: one array sums the three channels, the other keeps each channel apart, and both
 * are scaled so their largest value is 255. start and stop coordinate with the loop through the
 * volatile flags running and stopRequested.
 */
package pl.sollatix.camera2.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicHistogram;
import android.view.TextureView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HistogramAnalyzer {
    Context context;
    RenderScript renderScript;
    TextureView textureView;
    Allocation inputAllocation;
    Allocation histogramAllocation;
    ScriptIntrinsicHistogram histogramScript;
    Bitmap bitmap;
    HistogramListener listener;
    volatile boolean running = false;
    volatile boolean stopRequested = false;
    /**
     * Both arrays are reused by every pass and handed to the listener as they are, so the next
     * pass overwrites what the listener received.
     */
    int[] coarseHistogram = new int[64];
    int[] normalizedHistogram = new int[256];
    Executor executor = Executors.newSingleThreadExecutor();

    Runnable analysisTask = new Runnable() {
        @Override
        public void run() {
            // The loop runs at background priority so it yields to threads of higher priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            do {
                // The frame keeps the view's aspect ratio at 200 pixels wide: a 1080 by 1920 view
                // gives 200 by 355. The listener is called on the executor thread.
                analyze(textureView.getBitmap(200, (200 * textureView.getHeight() / textureView.getWidth())));
                listener.onHistogramUpdated(coarseHistogram, normalizedHistogram);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!stopRequested);
            // Reset after the loop so start can run again; a stop arriving mid-pass still finishes
            // one more update. A start after the last check has cleared stopRequested, so the loop
            // is queued again.
            synchronized (HistogramAnalyzer.this) {
                running = false;
                if (stopRequested) stopRequested = false;
                else start();
            }
        }
    };

    public HistogramAnalyzer(Context context, TextureView textureView, HistogramListener listener) {
        this.context = context;
        this.textureView = textureView;
        this.listener = listener;
        this.renderScript = RenderScript.create(context);
    }

    private void normalize(int[] data) {
        // The copied data holds four ints per bin, with the first three used as channels, so 16
        // ints cover four bins. Group i averages each channel over bins 4i to 4i+3 into slots 4i
        // to 4i+2, leaving slot 4i+3 at zero.
        for (int i = 0; i < data.length / 16; i++) {
            normalizedHistogram[i * 4] = (data[i * 16] + data[(i * 16) + 4] + data[(i * 16) + 8] + data[(i * 16) + 12]) / 4;
            normalizedHistogram[(i * 4) + 1] = (data[(i * 16) + 1] + data[(i * 16) + 5] + data[(i * 16) + 9] + data[(i * 16) + 13]) / 4;
            normalizedHistogram[(i * 4) + 2] = (data[(i * 16) + 2] + data[(i * 16) + 6] + data[(i * 16) + 10] + data[(i * 16) + 14]) / 4;
        }

        int maxValue = 0;
        for (int i = 0; i < normalizedHistogram.length; i++) {
            if (normalizedHistogram[i] > maxValue) {
                maxValue = normalizedHistogram[i];
            }
        }
        for (int i = 0; i < normalizedHistogram.length; i++) {
            // Scales so the largest value becomes 255: with a maximum of 400, a value of 100
            // becomes 63.
            normalizedHistogram[i] = (int) (((float) normalizedHistogram[i] / maxValue) * 255f);
        }
    }


    private int[] analyze(Bitmap image) {
        if (image == null) return null;
        bitmap = image;
        // A new input allocation, script and output allocation are created on every pass for the
        // current bitmap.
        inputAllocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_SHARED);
        histogramScript = ScriptIntrinsicHistogram.create(renderScript, Element.U8_4(renderScript));
        histogramAllocation = Allocation.createSized(renderScript, Element.I32_3(renderScript), 256);
        histogramScript.setOutput(histogramAllocation);
        histogramScript.forEach(inputAllocation);
        int[] data = new int[256 * 4];
        histogramAllocation.copyTo(data);
        computeCoarse(data);
        normalize(data);
        return null;
    }

    private void computeCoarse(int[] data) {
        for (int i = 0; i < data.length / 16; i++) {
            // Each of the 64 coarse values adds all three channels over four bins and divides by
            // 4, then is scaled to a maximum of 255 like the per-channel array.
            coarseHistogram[i] = (data[i * 16] + data[(i * 16) + 4] + data[(i * 16) + 8] + data[(i * 16) + 12]
                    + data[(i * 16) + 1] + data[(i * 16) + 5] + data[(i * 16) + 9] + data[(i * 16) + 13]
                    + data[(i * 16) + 2] + data[(i * 16) + 6] + data[(i * 16) + 10] + data[(i * 16) + 14]) / 4;
        }
        int maxValue = 0;
        for (int i = 0; i < coarseHistogram.length; i++) {
            if (coarseHistogram[i] > maxValue) {
                maxValue = coarseHistogram[i];
            }
        }
        for (int i = 0; i < coarseHistogram.length; i++) {
            coarseHistogram[i] = (int) (((float) coarseHistogram[i] / maxValue) * 255f);
        }
    }

    /**
     * running stops a second task being queued while the first still loops; a stop that loop has
     * not acted on yet is withdrawn.
     */
    public synchronized void start() {
        stopRequested = false;
        if (!running) {
            running = true;
            executor.execute(analysisTask);
        }
    }

    public void stop() {
        // Returns at once; the loop exits at its next check.
        stopRequested = true;
    }

    public interface HistogramListener {
        void onHistogramUpdated(int[] coarseData, int[] normalizedData);
    }
}
