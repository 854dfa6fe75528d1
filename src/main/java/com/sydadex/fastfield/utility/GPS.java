package com.sydadex.fastfield.utility;

public class GPS {
    /**
     * The shared buffer is the reason convert is synchronized.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the latitude or longitude as degrees, minutes and seconds<br>
     * in rational form.
     *
     * @param coordinate a double, latitude or longitude
     * @return string version of the input in the format DDD/1,MMM/1,SSSSS/1000,
     */
    public final static synchronized String convert(double coordinate) {
        // The sign is dropped; pair with latitudeRef or longitudeRef for the hemisphere.
        coordinate = Math.abs(coordinate);
        int degree = (int) coordinate;
        coordinate *= 60;
        coordinate -= (degree * 60.0d);
        int minute = (int) coordinate;
        coordinate *= 60;
        coordinate -= (minute * 60.0d);
        // Truncated, so 12.3456 gives about "12/1,20/1,44160/1000,".
        int second = (int) (coordinate * 1000.0d);

        sb.setLength(0);
        sb.append(degree);
        sb.append("/1,");
        sb.append(minute);
        sb.append("/1,");
        sb.append(second);
        sb.append("/1000,");

        return sb.toString();
    }

    public static String latitudeRef(double latitude) {
        // Zero counts as north, as does zero for east below.
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
