package pl.sollatix.camera2.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the world in front of the lenses: draws what a camera sees (an outdoor scene at the back, a face at the front)
 * and turns it into JPEG and RAW16 frames.
 */
final class Scene {
    static final int BACK_KELVIN = 5500, FRONT_KELVIN = 3200;

    /**
     * Draws into b what the sensor sees of the world inside crop (centre-cropped to the frame's aspect), with exposure gain,
     * white-balance multipliers and a CONTROL_EFFECT_MODE. The phone is held upright in its natural (portrait) orientation, so the
     * sensor, mounted at orientation degrees, sees the world turned by -orientation. A display frame is turned back the way a
     * camera's SurfaceTexture transform turns it (and mirrored for a front camera), so b then has the buffer's sides swapped.
     */
    static Bitmap render(Bitmap b, boolean front, int orientation, boolean display, Rect active, Rect crop, float gain, float[] wb, int effect) {
        boolean swap = display && orientation % 180 != 0;
        int w = swap ? b.getHeight() : b.getWidth(), h = swap ? b.getWidth() : b.getHeight();
        Canvas c = new Canvas(b);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint layer = new Paint();
        layer.setColorFilter(new ColorMatrixColorFilter(colours(gain, wb, effect)));
        c.saveLayer(null, layer);
        if (display) {
            Matrix m = turn(orientation, w, h);
            if (front) m.postScale(-1, 1, b.getWidth() / 2f, 0);
            c.concat(m);
        }
        Rect r = crop == null || crop.isEmpty() ? active : crop;
        float cw = r.width(), ch = r.height();
        if (cw / ch > (float) w / h) cw = ch * w / h; else ch = cw * h / w;
        c.scale(w / cw, h / ch);
        c.translate(cw / 2f - r.exactCenterX(), ch / 2f - r.exactCenterY());
        c.translate(active.left, active.top);
        float ww = orientation % 180 != 0 ? active.height() : active.width(), wh = orientation % 180 != 0 ? active.width() : active.height();
        c.concat(turn(-orientation, ww, wh));
        c.scale(wh, wh);
        if (front) face(c, ww / wh); else outdoors(c, ww / wh);
        c.restore();
        return b;
    }

    /** How far down the world (0 top, 1 bottom) a point of the active array lies. */
    static float worldY(int orientation, Rect active, float x, float y) {
        float ww = orientation % 180 != 0 ? active.height() : active.width(), wh = orientation % 180 != 0 ? active.width() : active.height();
        Matrix m = new Matrix();
        turn(-orientation, ww, wh).invert(m);
        float[] p = {x - active.left, y - active.top};
        m.mapPoints(p);
        return Math.max(0, Math.min(1, p[1] / wh));
    }

    /** Turns a w x h frame by degrees clockwise, keeping it at the origin. */
    private static Matrix turn(int degrees, float w, float h) {
        Matrix m = new Matrix();
        m.setRotate(degrees);
        RectF r = new RectF(0, 0, w, h);
        m.mapRect(r);
        m.postTranslate(-r.left, -r.top);
        return m;
    }

    private static void outdoors(Canvas c, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, 0.62f, 0xFF3A7BD5, 0xFFCFE8FF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, width, 0.62f, p);
        p.setShader(null);
        fill(c, p, 0xFFFFD23F).drawCircle(width * 0.82f, 0.17f, 0.08f, p);
        fill(c, p, 0xFF4E9A3E).drawRect(0, 0.6f, width, 1, p);
        fill(c, p, 0xFF2F6B2A).drawOval(new RectF(width * 0.45f, 0.5f, width * 1.2f, 0.8f), p);
        fill(c, p, 0xFFC0392B).drawRect(width * 0.12f, 0.42f, width * 0.4f, 0.78f, p);
        Path roof = new Path();
        roof.moveTo(width * 0.09f, 0.43f);
        roof.lineTo(width * 0.26f, 0.26f);
        roof.lineTo(width * 0.43f, 0.43f);
        roof.close();
        fill(c, p, 0xFF5D4037).drawPath(roof, p);
        fill(c, p, 0xFFF5F5F5).drawRect(width * 0.23f, 0.6f, width * 0.29f, 0.78f, p);
        fill(c, p, 0xFF81D4FA).drawRect(width * 0.15f, 0.48f, width * 0.2f, 0.55f, p);
        fill(c, p, 0xFF6D4C41).drawRect(width * 0.66f, 0.45f, width * 0.69f, 0.72f, p);
        fill(c, p, 0xFF1B5E20).drawCircle(width * 0.675f, 0.4f, 0.1f, p);
        swatches(c, p, width);
    }

    private static void face(Canvas c, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, width, 1, 0xFFEFE3CF, 0xFFB9A88C, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, width, 1, p);
        p.setShader(null);
        fill(c, p, 0xFF8D6E63).drawRect(width * 0.06f, 0.12f, width * 0.26f, 0.4f, p);
        fill(c, p, 0xFF90CAF9).drawRect(width * 0.08f, 0.15f, width * 0.24f, 0.37f, p);
        fill(c, p, 0xFF1E88E5).drawOval(new RectF(width * 0.25f, 0.78f, width * 0.75f, 1.3f), p);
        fill(c, p, 0xFF4E342E).drawCircle(width * 0.5f, 0.4f, 0.27f, p);
        fill(c, p, 0xFFF1C27D).drawOval(new RectF(width * 0.5f - 0.2f, 0.2f, width * 0.5f + 0.2f, 0.72f), p);
        fill(c, p, 0xFF263238).drawCircle(width * 0.5f - 0.08f, 0.42f, 0.025f, p);
        c.drawCircle(width * 0.5f + 0.08f, 0.42f, 0.025f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.015f);
        fill(c, p, 0xFFAD1457).drawArc(new RectF(width * 0.5f - 0.09f, 0.48f, width * 0.5f + 0.09f, 0.62f), 20, 140, false, p);
        p.setStyle(Paint.Style.FILL);
        swatches(c, p, width);
    }

    private static void swatches(Canvas c, Paint p, float width) {
        int[] colours = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFF00BCD4, 0xFFD81B60, 0xFFFDD835};
        for (int i = 0; i < 8; i++) fill(c, p, 0xFF000000 | 0x010101 * (i * 255 / 7)).drawRect(width * (0.03f + i * 0.055f), 0.87f, width * (0.085f + i * 0.055f), 0.95f, p);
        for (int i = 0; i < colours.length; i++) fill(c, p, colours[i]).drawRect(width * (0.53f + i * 0.075f), 0.87f, width * (0.605f + i * 0.075f), 0.95f, p);
    }

    private static Canvas fill(Canvas c, Paint p, int colour) {
        p.setColor(colour);
        return c;
    }

    private static ColorMatrix colours(float gain, float[] wb, int effect) {
        ColorMatrix m = new ColorMatrix(new float[]{gain * wb[0], 0, 0, 0, 0, 0, gain * wb[1], 0, 0, 0, 0, 0, gain * wb[2], 0, 0, 0, 0, 0, 1, 0});
        ColorMatrix e = new ColorMatrix();
        float[] grey = {0.3f, 0.59f, 0.11f};
        switch (effect) {
            case 1: e.setSaturation(0); break;
            case 2: e.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}); break;
            case 3: e.set(new float[]{-1, 0, 0, 0, 255, 0, 1, 0, 0, 0, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}); break;
            case 4: e.set(new float[]{0.39f, 0.77f, 0.19f, 0, 0, 0.35f, 0.69f, 0.17f, 0, 0, 0.27f, 0.53f, 0.13f, 0, 0, 0, 0, 0, 1, 0}); break;
            case 5: e.set(new float[]{3, 0, 0, 0, -255, 0, 3, 0, 0, -255, 0, 0, 3, 0, -255, 0, 0, 0, 1, 0}); break;
            case 6: e.set(row(grey, 2f, 60, 3)); break;
            case 7: e.set(row(grey, -0.6f, 120, 3)); break;
            case 8: e.set(new float[]{0.5f, 0, 0, 0, 0, 0, 0.9f, 0, 0, 30, 0, 0, 1, 0, 70, 0, 0, 0, 1, 0}); break;
            default: break;
        }
        m.postConcat(e);
        return m;
    }

    private static float[] row(float[] weights, float scale, float offset, int rows) {
        float[] m = new float[20];
        for (int r = 0; r < rows; r++) {
            for (int i = 0; i < 3; i++) m[r * 5 + i] = weights[i] * scale;
            m[r * 5 + 4] = offset;
        }
        m[18] = 1;
        return m;
    }

    /** Channel gains (R, G_even, G_odd, B) that make light of this colour temperature neutral. */
    static float[] gains(double kelvin) {
        double t = kelvin / 100, r, g, b;
        r = t <= 66 ? 255 : 329.7 * Math.pow(t - 60, -0.1332);
        g = t <= 66 ? 99.47 * Math.log(t) - 161.12 : 288.12 * Math.pow(t - 60, -0.0755);
        b = t >= 66 ? 255 : t <= 19 ? 1 : 138.52 * Math.log(t - 10) - 305.04;
        r = clamp(r);
        g = clamp(g);
        b = clamp(b);
        return new float[]{(float) (g / r), 1, 1, (float) (g / b)};
    }

    private static double clamp(double v) {
        return Math.max(1, Math.min(255, v));
    }

    /** A JPEG of the bitmap with an EXIF block carrying the orientation (degrees clockwise) and the GPS position. */
    static byte[] jpeg(Bitmap b, int quality, int degrees, Location location) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        int orientation = new int[]{1, 6, 3, 8}[((degrees % 360 + 360) % 360) / 90];
        byte[] tiff = new Tiff().ascii(271, Build.MANUFACTURER).ascii(272, Build.MODEL).put(274, Tiff.SHORT, orientation).location(location).write();
        ByteArrayOutputStream exif = new ByteArrayOutputStream();
        exif.write(jpeg, 0, 2);
        exif.write(0xFF);
        exif.write(0xE1);
        exif.write((tiff.length + 8) >> 8);
        exif.write((tiff.length + 8) & 0xFF);
        exif.write(new byte[]{'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        exif.write(tiff, 0, tiff.length);
        exif.write(jpeg, 2, jpeg.length - 2);
        return exif.toByteArray();
    }

    /** RAW16 mosaic of the bitmap: linear light between black and white level, laid out in the colour filter arrangement (SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_*). */
    static ByteBuffer raw16(Bitmap b, int black, int white, int cfa) {
        int w = b.getWidth(), h = b.getHeight();
        int[] row = new int[w], shift = {16, 8, 0};
        int[][] layout = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
        int[] pattern = layout[cfa >= 0 && cfa < 4 ? cfa : 0];
        int[] linear = new int[256];
        for (int i = 0; i < 256; i++) linear[i] = black + (int) Math.round(Math.pow(i / 255.0, 2.2) * (white - black));
        ByteBuffer raw = ByteBuffer.allocateDirect(w * h * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) raw.putShort((short) linear[(row[x] >> shift[pattern[(y & 1) * 2 + (x & 1)]]) & 0xFF]);
        }
        raw.flip();
        return raw;
    }
}
