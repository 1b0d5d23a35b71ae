/*
 * Writes a cut-down DNG for RAW_SENSOR images: unlike the platform DngCreator, which also records
 * color matrices, calibration and noise data, it keeps only size, CFA pattern, one black level,
 * white level, white balance, orientation and GPS.
 */
package pl.sollatix.camera2.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for DngCreator: writes a DNG (little-endian TIFF) holding the RAW_SENSOR image with its size, CFA layout, levels,
 * white balance, orientation and GPS position.
 */
@Implements(DngCreator.class)
public class DngCreatorShadow {
    @RealObject DngCreator creator;
    private CameraCharacteristics characteristics;
    private CaptureResult result;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;
    private Location location;

    @Implementation
    protected void __constructor__(CameraCharacteristics characteristics, CaptureResult result) {
        if (characteristics == null || result == null) throw new IllegalArgumentException("Null argument to DngCreator constructor");
        this.characteristics = characteristics;
        this.result = result;
    }

    @Implementation
    protected DngCreator setOrientation(int orientation) {
        if (orientation < ExifInterface.ORIENTATION_UNDEFINED || orientation > ExifInterface.ORIENTATION_ROTATE_270) {
            throw new IllegalArgumentException("Orientation " + orientation + " is not a valid EXIF orientation value");
        }
        this.orientation = orientation == ExifInterface.ORIENTATION_UNDEFINED ? ExifInterface.ORIENTATION_NORMAL : orientation;
        return creator;
    }

    @Implementation
    protected DngCreator setLocation(Location location) {
        if (location == null) throw new IllegalArgumentException("Null location passed to setLocation");
        this.location = location;
        return creator;
    }

    @Implementation
    protected void writeImage(OutputStream out, Image image) throws IOException {
        if (out == null || image == null) throw new IllegalArgumentException("Null argument to writeImage");
        if (image.getFormat() != ImageFormat.RAW_SENSOR) throw new IllegalArgumentException("Unsupported image format " + image.getFormat());
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer src = plane.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        byte[] strip = new byte[w * h * 2];
        for (int y = 0; y < h; y++) {
            src.position(y * plane.getRowStride());
            src.get(strip, y * w * 2, w * 2);
        }
        Integer cfa = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        int[][] patterns = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
        int[] p = patterns[cfa == null || cfa > 3 ? 0 : cfa];
        BlackLevelPattern black = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        Integer white = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        // Only the black offset of the first CFA position is written, as a single value, so
        // differences between channels are lost; a missing white level becomes 65535.
        Tiff dng = new Tiff().put(254, Tiff.LONG, 0).put(256, Tiff.LONG, w).put(257, Tiff.LONG, h).put(258, Tiff.SHORT, 16)
                .put(259, Tiff.SHORT, 1).put(262, Tiff.SHORT, 32803).ascii(271, Build.MANUFACTURER).ascii(272, Build.MODEL)
                .put(274, Tiff.SHORT, orientation).put(277, Tiff.SHORT, 1).put(278, Tiff.LONG, h).put(284, Tiff.SHORT, 1)
                .put(33421, Tiff.SHORT, 2, 2).put(33422, Tiff.BYTE, p[0], p[1], p[2], p[3])
                .put(50706, Tiff.BYTE, 1, 4, 0, 0).ascii(50708, Build.MANUFACTURER + " " + Build.MODEL)
                .put(50714, Tiff.LONG, black == null ? 0 : black.getOffsetForIndex(0, 0)).put(50717, Tiff.LONG, white == null ? 65535 : white)
                .location(location).strip(strip);
        if (gains != null) {
            dng.put(50728, Tiff.RATIONAL, Math.round(1_000_000 / gains.getRed()), 1_000_000, Math.round(1_000_000 / gains.getGreenEven()), 1_000_000,
                    Math.round(1_000_000 / gains.getBlue()), 1_000_000);
        }
        out.write(dng.write());
    }
}
