package pl.sollatix.camera2.host;

import android.location.Location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** Little-endian TIFF writer: the EXIF block of the stand-in camera's JPEGs and the DNG files of the DngCreator stand-in. */
final class Tiff {
    static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5;
    private static final int[] UNIT = {0, 1, 1, 2, 4, 4};
    private final TreeMap<Integer, Object[]> tags = new TreeMap<>();
    private Tiff gps;
    private byte[] strip;

    Tiff put(int tag, int type, long... values) {
        ByteBuffer b = le(values.length * UNIT[type]);
        for (long v : values) {
            if (type == BYTE) b.put((byte) v);
            else if (type == SHORT) b.putShort((short) v);
            else b.putInt((int) v);
        }
        tags.put(tag, new Object[]{type, type == RATIONAL ? values.length / 2 : values.length, b.array()});
        return this;
    }

    Tiff ascii(int tag, String s) {
        byte[] d = (s + "\0").getBytes(StandardCharsets.US_ASCII);
        tags.put(tag, new Object[]{ASCII, d.length, d});
        return this;
    }

    Tiff location(Location l) {
        if (l != null) {
            gps = new Tiff().put(0, BYTE, 2, 2, 0, 0)
                    .ascii(1, l.getLatitude() < 0 ? "S" : "N").put(2, RATIONAL, dms(l.getLatitude()))
                    .ascii(3, l.getLongitude() < 0 ? "W" : "E").put(4, RATIONAL, dms(l.getLongitude()));
            put(34853, LONG, 0);
        }
        return this;
    }

    Tiff strip(byte[] data) {
        strip = data;
        return put(273, LONG, 0).put(279, LONG, data.length);
    }

    byte[] write() {
        int gpsAt = 8 + size(), stripAt = gpsAt + (gps == null ? 0 : gps.size());
        if (gps != null) put(34853, LONG, gpsAt);
        if (strip != null) put(273, LONG, stripAt);
        ByteBuffer out = le(stripAt + (strip == null ? 0 : strip.length));
        out.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        ifd(out, 8);
        if (gps != null) gps.ifd(out, gpsAt);
        if (strip != null) out.position(stripAt).put(strip);
        return out.array();
    }

    private int size() {
        int s = 6 + 12 * tags.size();
        for (Object[] t : tags.values()) {
            int n = ((byte[]) t[2]).length;
            if (n > 4) s += n + (n & 1);
        }
        return s;
    }

    private void ifd(ByteBuffer out, int at) {
        int extra = at + 6 + 12 * tags.size();
        out.position(at).putShort((short) tags.size());
        for (Map.Entry<Integer, Object[]> e : tags.entrySet()) {
            byte[] d = (byte[]) e.getValue()[2];
            out.putShort(e.getKey().shortValue()).putShort(((Integer) e.getValue()[0]).shortValue()).putInt((Integer) e.getValue()[1]);
            if (d.length <= 4) {
                out.put(d).position(out.position() + 4 - d.length);
            } else {
                out.putInt(extra);
                out.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(extra).put(d);
                extra += d.length + (d.length & 1);
            }
        }
        out.putInt(0);
    }

    private static long[] dms(double degrees) {
        double d = Math.abs(degrees), m = (d - (int) d) * 60;
        return new long[]{(int) d, 1, (int) m, 1, Math.round((m - (int) m) * 60000), 1000};
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
