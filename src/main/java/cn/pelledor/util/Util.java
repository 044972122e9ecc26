/*
 * Hashes text to SHA-1 hex and measures the distance between two map points.
 */
package cn.pelledor.util;

import com.baidu.mapapi.model.LatLng;

import java.security.MessageDigest;

public class Util {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Lower-case hex SHA-1 of the UTF-8 text; null when the text is null.
     */
    public static String sha1(String str) {
        if (str == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0..255 so %02x always gives two digits: byte
                // -1 gives "ff", byte 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Great-circle distance in metres between two points.
     */
    public static double getDistance(LatLng start, LatLng end) {
        double lat1 = Math.toRadians(start.latitude);
        double lat2 = Math.toRadians(end.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(end.longitude - start.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine formula. Two points one degree of latitude apart on one meridian give dLat
        // 0.017453 and a 7.615e-5, so the result is 2 × 6378137 × 0.0087266 ≈ 111319 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
