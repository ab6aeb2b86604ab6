package mapsupport;

/**
 * One object drawn on the map (a Marker, Polyline, Circle or Polygon) with its overlay type and
 * the zoom range it is shown in (0 for the map's own limit).
 */
public class OverlayEntry {

    public String type;
    public Object overlay;
    public int zoomMin;
    public int zoomMax;

    public OverlayEntry(String type, Object overlay) {
        this.type = type;
        this.overlay = overlay;
    }
}
