package ma.mapsPlugins.background;

import java.util.Date;

// **************************************************************************
// One point of a track: position, altitude and time
// **************************************************************************
public class WayPoint {
    public double lat;
    public double lng;
    public double alt;
    public Date date;
}
