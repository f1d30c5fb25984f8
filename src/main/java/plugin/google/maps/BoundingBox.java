/*
 * Immutable holder of a tile's edges in degrees, as Mercator.tileEdges builds it: longitudes for
 * west and east, latitudes for south and north.
 */
package plugin.google.maps;

/** Edges of a tile in degrees. */
public class BoundingBox {
    private final double west, south, east, north;

    public BoundingBox(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }

    public double getWest() { return west; }
    public double getSouth() { return south; }
    public double getEast() { return east; }
    public double getNorth() { return north; }
}
