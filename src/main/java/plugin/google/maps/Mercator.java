/*
 * Converts a latitude and longitude to a fractional tile position at a zoom level, and an integer
 * tile position back to its edges; tiles are numbered from the north-west corner, with y growing
 * southward.
 */
package plugin.google.maps;

/** Conversions between positions and tiles of the Web Mercator tile grid. */
public class Mercator {

    public static Coordinate latlon2xy(double lat, double lng, int zoom) {
        double n = Math.pow(2, zoom);
        double latRad = Math.toRadians(lat);
        double x = (lng + 180.0) / 360.0 * n;
        // Example: lat 0 and lng 0 at zoom 1 give n 2, x 1.0 and y (1 − log 1 / π) / 2 × 2 = 1.0,
        // the corner shared by the four tiles.
        double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n;
        return new Coordinate(x, y);
    }

    public static BoundingBox tileEdges(int x, int y, int zoom) {
        // South comes from row y + 1 because rows grow southward.
        return new BoundingBox(lng(x, zoom), lat(y + 1, zoom), lng(x + 1, zoom), lat(y, zoom));
    }

    private static double lng(int x, int zoom) {
        return x / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    private static double lat(int y, int zoom) {
        double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
