package plugin.google.maps;

/** Fractional tile position (x, y) in the Web Mercator tile grid. */
public class Coordinate {
    public double x;
    public double y;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
