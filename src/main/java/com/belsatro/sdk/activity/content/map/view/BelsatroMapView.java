/*
 * Wraps a Google Maps view so that a list of marker data is drawn as point markers, polylines,
 * circles and polygons, and taps on any of them are routed back to the matching data through its
 * key. Work that needs the map is passed to whenMapReady, which runs it at once or queues it until
 * setupMap receives the map from getMapAsync and flushes the queue. setMarkerData removes the
 * previous overlays and draws the new ones, and each camera stop re-applies every overlay's zoom
 * range. setMapData supplies the style and controls that applyMapControls and the drawing code
 * read, so it has to come first for them to take effect.
 */
package com.belsatro.sdk.activity.content.map.view;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.android.gms.maps.model.RoundCap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.BounceInterpolator;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroNonNullResultListener;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mapsupport.MarkerImageLoader;
import mapsupport.OverlayEntry;

public class BelsatroMapView extends MapView {

    private static final String TAG = "C-MapView";

    /**
     * Null until setupMap runs; whenMapReady and updateOverlayVisibility check it before use.
     */
    public GoogleMap map;
    /**
     * Stays 0 until applyMapControls copies the controls' start zoom into it;
     * focusOnPointAtStartZoom reads it when its camera move runs.
     */
    public int startZoom = 0;
    public BelsatroResultListener<LatLng> mapClickListener;
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;

    /**
     * Parent style registered under the name "map" in every overlay's style engine; replaced by
     * setMapData.
     */
    public BelsatroStyle style;
    public BelsatroMapData mapData = null;
    /**
     * Copy of the last list given to setMarkerData; selectMarkerByKey searches it to turn a tapped
     * overlay's tag back into its data.
     */
    public final ArrayList<BelsatroMapMarkerData> markerDataList = new ArrayList<>();
    /**
     * Every map object drawn for the current marker data, with its type string and zoom range;
     * clearOverlays removes them from the map and empties it.
     */
    public final ArrayList<OverlayEntry> overlays = new ArrayList<>();
    /**
     * Also the lock shared by whenMapReady and setupMap, so a callback cannot be queued after the
     * queue has been flushed.
     */
    public final ArrayList<BelsatroNonNullResultListener<GoogleMap>> pendingMapCallbacks = new ArrayList<>();

    /**
     * Data whose icon updateMarkerIcon reloads; that method does nothing while this is null.
     */
    public BelsatroMapMarkerData pendingMarker;

    public final Bitmap defaultMarkerBitmap = BelsatroImageService.getInstance().getBitmapFromDrawable(R.drawable.belsatro_marker_pin, R.color.belsatro_green);

    /**
     * Must be set before playBounceAnimation runs, because every animation frame moves this
     * marker's anchor.
     */
    public Marker animatedMarker;
    public ValueAnimator bounceAnimator;

    /**
     * Lets applyMapControls move the camera to the start point only the first time controls are
     * applied, so later calls keep the user's position.
     */
    public boolean startPointPending = true;

    /**
     * Bumped by clearOverlays; addPointMarker records the value at request time so icons that
     * arrive after a redraw are thrown away.
     */
    private int overlayGeneration = 0;

    public BelsatroMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The map arrives later through setupMap; until then all map work waits in
        // pendingMapCallbacks.
        getMapAsync(this::setupMap);
    }

    /**
     * Each overlay's tag holds its marker key, so every click callback maps back to its
     * BelsatroMapMarkerData. Returning false lets the map keep its default marker-click behaviour.
     */
    public final GoogleMap.OnMarkerClickListener markerClickCallback = marker -> {
        Object markerKey = marker.getTag();
        if (markerKey instanceof String) {
            selectMarkerByKey((String) markerKey);
        }
        return false;
    };

    /**
     * Same tag lookup as markers; polyline click callbacks return nothing, so there is no default
     * behaviour to allow.
     */
    public final GoogleMap.OnPolylineClickListener polylineClickCallback = polyline -> {
        Object markerKey = polyline.getTag();
        if (markerKey instanceof String) {
            selectMarkerByKey((String) markerKey);
        }
    };

    public final GoogleMap.OnPolygonClickListener polygonClickCallback = polygon -> {
        Object markerKey = polygon.getTag();
        if (markerKey instanceof String) {
            selectMarkerByKey((String) markerKey);
        }
    };

    public final GoogleMap.OnCircleClickListener circleClickCallback = circle -> {
        Object markerKey = circle.getTag();
        if (markerKey instanceof String) {
            selectMarkerByKey((String) markerKey);
        }
    };

    /**
     * Runs when the camera stops, so overlay visibility follows the finished zoom level rather
     * than changing mid-gesture.
     */
    public final GoogleMap.OnCameraIdleListener cameraChangeCallback = this::updateOverlayVisibility;

    public final GoogleMap.OnMapClickListener mapClickCallback = latLng -> {
        if (mapClickListener != null) {
            mapClickListener.onResult(latLng);
        }
    };

    /**
     * Linear search by key; the first data item with that key is reported. An unknown key or a
     * missing listener leads to no callback.
     */
    public final void selectMarkerByKey(String waypointKey) {
        if (waypointKey == null) {
            return;
        }
        BelsatroMapMarkerData marker = null;
        if (markerDataList != null) {
            for (BelsatroMapMarkerData m : markerDataList) {
                if (m.getKey().equals(waypointKey)) {
                    marker = m;
                    break;
                }
            }
        }
        if (marker != null && markerClickListener != null) {
            markerClickListener.onResult(marker);
        }
    }

    /**
     * Shows or hides each overlay for the current zoom. With no mapData nothing changes and the
     * overlays keep their current visibility.
     */
    public final void updateOverlayVisibility() {
        if (map == null) {
            return;
        }
        QLog.d(TAG, "Zoom change %f", map.getCameraPosition().zoom);
        float zoom = map.getCameraPosition().zoom;
        if (mapData != null) {
            for (OverlayEntry overlayEntry : overlays) {
                BelsatroMapControlData mapControls = mapData.getControls();
                boolean isVisible = true;
                // A zoom bound of 0 falls back to the map's own zoom limits
                if (overlayEntry.zoomMin != 0 || overlayEntry.zoomMax != 0) {
                    // A zero bound is replaced and written back to the entry, so later passes skip
                    // the fallback. Example: bounds 0..14 with controls minimum 3 become 3..14;
                    // the overlay is then hidden at zoom 2.5 and shown at 10.
                    int zoomMin = overlayEntry.zoomMin;
                    if (zoomMin == 0) {
                        zoomMin = mapControls != null ? mapControls.getZoomMin() : (int) map.getMinZoomLevel();
                    }
                    overlayEntry.zoomMin = zoomMin;

                    int zoomMax = overlayEntry.zoomMax;
                    if (zoomMax == 0) {
                        zoomMax = mapControls != null ? mapControls.getZoomMax() : (int) map.getMaxZoomLevel();
                    }
                    overlayEntry.zoomMax = zoomMax;

                    // Both ends are inclusive, and the float camera zoom is compared with
                    // whole-number bounds. An entry whose bounds are both 0 skips this block and
                    // is always visible.
                    isVisible = zoom >= overlayEntry.zoomMin && zoom <= overlayEntry.zoomMax;
                }
                // The type string picks the cast; an entry of any other type is left untouched.
                switch (overlayEntry.type) {
                    case "point" -> {
                        if (overlayEntry.overlay instanceof Marker marker) {
                            marker.setVisible(isVisible);
                        }
                    }
                    case "polyline" -> {
                        if (overlayEntry.overlay instanceof Polyline polyline) {
                            // Clickability follows visibility so hidden shapes cannot trigger
                            // their click callbacks.
                            polyline.setVisible(isVisible);
                            polyline.setClickable(isVisible);
                        }
                    }
                    case "circle" -> {
                        if (overlayEntry.overlay instanceof Circle circle) {
                            circle.setVisible(isVisible);
                            circle.setClickable(isVisible);
                        }
                    }
                    case "polygon" -> {
                        if (overlayEntry.overlay instanceof Polygon polygon) {
                            polygon.setVisible(isVisible);
                            polygon.setClickable(isVisible);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes each tracked object from the map by its type and then forgets all of them.
     */
    public final void clearOverlays() {
        for (OverlayEntry entry : overlays) {
            switch (entry.type) {
                case "point" -> {
                    if (entry.overlay instanceof Marker marker) {
                        marker.remove();
                    }
                }
                case "polyline" -> {
                    if (entry.overlay instanceof Polyline polyline) {
                        polyline.remove();
                    }
                }
                case "circle" -> {
                    if (entry.overlay instanceof Circle circle) {
                        circle.remove();
                    }
                }
                case "polygon" -> {
                    if (entry.overlay instanceof Polygon polygon) {
                        polygon.remove();
                    }
                }
            }

        }
        overlays.clear();
        // Invalidates icon loads still in flight from addPointMarker, so they cannot add markers
        // for data that has just been cleared.
        overlayGeneration++;
    }

    /**
     * Reloads the icon of the on-map marker for pendingMarker, using the data's image or marker
     * icon, and falls back to a black pin when it has neither.
     */
    public final void updateMarkerIcon() {
        if (pendingMarker == null) {
            return;
        }
        // Looked up once, before the load starts; a null result means the bitmap is ignored when
        // it arrives.
        Marker m = findPointMarker(pendingMarker.getKey());
        // The loader's result is applied on the UI thread, since marker icons are changed through
        // the map.
        BelsatroResultListener<Bitmap> imageResultListener = bitmap -> BelsatroWorkService.runOnUiThread(() -> {
            if (bitmap != null && m != null) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                m.setIcon(bitmapDescriptor);
            }
        });
        if (pendingMarker.getImage() != null || pendingMarker.getMarkerIcon() != null) {
            MarkerImageLoader imageLoader = new MarkerImageLoader(pendingMarker);
            imageLoader.resultListener = imageResultListener;
            imageLoader.load();
        } else {
            imageResultListener.onResult(BelsatroImageService.getInstance().getBitmapFromDrawable(R.drawable.belsatro_marker_pin, R.color.belsatro_black));
        }
    }

    @Override
    public final void onDestroy() {
        // The animator is stopped and its listeners removed so no frame touches animatedMarker
        // after the view is destroyed.
        super.onDestroy();
        if (bounceAnimator != null) {
            bounceAnimator.removeAllUpdateListeners();
            bounceAnimator.cancel();
            bounceAnimator = null;
        }
    }

    /**
     * Scans only point markers and compares their String tags with CTextUtils.isSame. The scan
     * does not stop early, so when keys repeat the last match wins; null is returned for a null or
     * unknown key.
     */
    public final Marker findPointMarker(String waypointKey) {
        if (waypointKey == null) {
            return null;
        }
        Marker foundMarker = null;
        for (OverlayEntry overlayEntry : overlays) {
            Marker marker = (overlayEntry.overlay instanceof Marker) ? (Marker) overlayEntry.overlay : null;
            if (marker != null) {
                String markerName = (String) marker.getTag();
                if (CTextUtils.isSame(markerName, waypointKey)) {
                    foundMarker = marker;
                }
            }
        }
        return foundMarker;
    }

    /**
     * Applies zoom limits, gesture flags and toolbar from mapData's controls once the map exists.
     * If the controls are null nothing is applied and startPointPending stays true, so a later
     * call can still set the start position.
     */
    public final void applyMapControls() {
        if (mapData == null) {
            return;
        }
        whenMapReady(map -> {
            QLog.d(TAG, "marker control");
            BelsatroMapControlData mapControls = mapData.getControls();
            if (mapControls != null) {
                // Has to be set before the start-point move below; inside this callback the map is
                // ready, so that move runs at once and reads this value.
                startZoom = mapControls.getZoomStart();
                UiSettings uiSettings = map.getUiSettings();
                map.setMinZoomPreference(mapControls.getZoomMin());
                map.setMaxZoomPreference(mapControls.getZoomMax());
                uiSettings.setScrollGesturesEnabled(mapControls.isMapMoveEnabled());
                uiSettings.setMapToolbarEnabled(mapControls.isNativeToolbar());
                uiSettings.setZoomGesturesEnabled(mapControls.isZoomEnabled());
                // One flag drives both pinch zoom and the on-screen zoom buttons.
                uiSettings.setZoomControlsEnabled(mapControls.isZoomEnabled());
                if (startPointPending) {
                    focusOnPointAtStartZoom(mapData.getStartPoint());
                    startPointPending = false;
                }
            }
        });
    }

    /**
     * Adds one point marker, possibly later, once its icon bitmap is ready. Both the loaded bitmap
     * and the black fallback pin go through the same listener and are posted to the UI thread
     * before the marker is created.
     */
    public final void addPointMarker(GoogleMap map, BelsatroMapMarkerData marker) {
        // Example: requested at generation 2, but setMarkerData runs before the bitmap arrives and
        // moves the counter to 3, so the stale marker is never added.
        final int generation = overlayGeneration;
        BelsatroResultListener<Bitmap> imageResultListener = bitmap -> BelsatroWorkService.runOnUiThread(() -> {
            if (generation == overlayGeneration) {
                createPointMarker(map, marker, bitmap);
            }
        });
        if (marker.getImage() != null || marker.getMarkerIcon() != null) {
            MarkerImageLoader imageLoader = new MarkerImageLoader(marker);
            imageLoader.resultListener = imageResultListener;
            imageLoader.load();
        } else {
            imageResultListener.onResult(BelsatroImageService.getInstance().getBitmapFromDrawable(R.drawable.belsatro_marker_pin, R.color.belsatro_black));
        }
    }

    /**
     * Places the marker at the data's first point, so the data needs at least one point. The
     * bitmap becomes its icon, or the default map pin when it is null.
     */
    public final void createPointMarker(GoogleMap map, BelsatroMapMarkerData marker, Bitmap bitmap) {
        StyleUtilEngine styleEngine = BelsatroUtil.style();
        List<BelsatroMapPoint> points = new ArrayList<>();
        List<BelsatroMapPoint> markerPointsSource = marker.getPoints();
        if (!markerPointsSource.isEmpty()) {
            points.clear();
            points.addAll(markerPointsSource);
        }
        styleEngine.addParentStyle("map", style);
        styleEngine.setStyle(marker.getStyle());
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(points.get(0).getLat(), points.get(0).getLon()));
        if (bitmap != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            markerOptions.icon(bitmapDescriptor);
        } else {
            QLog.d("C-MapMarkerOption", "marker icon is null");
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        }
        // addMarker can return null; only markers actually on the map are tagged and tracked.
        final Marker m = map.addMarker(markerOptions);
        if (m != null) {
            // The key tag is what click callbacks, findPointMarker and updateMarkerIcon use to
            // find this marker again.
            m.setTag(marker.getKey());
            OverlayEntry entry = new OverlayEntry("point", m);
            entry.zoomMin = marker.getZoomMin();
            entry.zoomMax = marker.getZoomMax();
            overlays.add(entry);
        }
    }

    /**
     * Centres on the point at startZoom, which is still 0 if applyMapControls has not yet set it;
     * the move waits for the map if needed.
     */
    public final void focusOnPointAtStartZoom(BelsatroMapPoint point) {

        whenMapReady((map) -> {

            LatLng center = new LatLng(point.getLat(), point.getLon());

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, startZoom));
        });
    }

    /**
     * Same as focusOnPointAtStartZoom but always at zoom level 15.
     */
    public final void focusOnPoint(BelsatroMapPoint point) {
        whenMapReady((map) -> {
            LatLng center = new LatLng(point.getLat(), point.getLon());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
        });
    }

    public void setOnMapClickListener(BelsatroResultListener<LatLng> listener) {
        this.mapClickListener = listener;
    }

    public void setMarkerClickListener(BelsatroResultListener<BelsatroMapMarkerData> listener) {
        this.markerClickListener = listener;
    }

    /**
     * A null argument is ignored and keeps the previous data. Nothing is redrawn here; the new
     * style is used by the next drawing pass.
     */
    public void setMapData(BelsatroMapData mapData) {
        if (mapData == null) {
            return;
        }
        this.mapData = mapData;
        this.style = mapData.getStyle();
    }

    /**
     * Null is ignored. Old overlays are removed at once, while the new ones are drawn only when
     * the map is ready.
     */
    public final void setMarkerData(List<BelsatroMapMarkerData> markers) {
        if (markers == null) {
            return;
        }
        markerDataList.clear();
        markerDataList.addAll(markers);
        clearOverlays();
        whenMapReady(map -> drawOverlays(markers, map));
    }

    /**
     * Creates one overlay per data item based on its type string; unknown types are skipped. Every
     * overlay except points is added straight away, tagged with its key and tracked with its zoom
     * range; points go through addPointMarker and may appear later.
     */
    public final void drawOverlays(List<BelsatroMapMarkerData> markers, GoogleMap map) {
        for (BelsatroMapMarkerData marker : markers) {
            switch (marker.getType()) {
                case "polyline" -> {
                    // break here leaves only this switch case, so the loop goes on with the next
                    // item.
                    if (map == null) break;
                    BelsatroStyle style = marker.getStyle();
                    StyleUtilEngine styleEngine = BelsatroUtil.style();
                    List<BelsatroMapPoint> points = new ArrayList<>();
                    styleEngine.setStyle(style);
                    List<BelsatroMapPoint> markerPoints = marker.getPoints();
                    if (!markerPoints.isEmpty()) {
                        points.clear();
                        points.addAll(markerPoints);
                    }
                    // The marker's own style is set first and the map style is added as its
                    // parent, so values the marker lacks come from the map style.
                    styleEngine.addParentStyle("map", this.style);
                    // Defaults used when neither style gives a value: width 2, alpha 0.1 and the
                    // primary dark colour.
                    int strokeWidth = styleEngine.getSize(2);
                    float alpha = styleEngine.getAlpha(0.1f);
                    int strokeColor = styleEngine.getBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_primary_dark));
                    // The line is drawn in the background colour after adjustAlpha has applied the
                    // style's alpha to it.
                    int fillColor = BelsatroUtil.color().adjustAlpha(strokeColor, alpha);

                    // Shapes must be clickable for the polyline click callback to fire.
                    PolylineOptions polylineOptions = new PolylineOptions().clickable(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        latLngs.add(new LatLng(point.getLat(), point.getLon()));
                    }
                    polylineOptions.addAll(latLngs).color(fillColor);
                    // Round caps and joints keep thick routes smooth at their ends and bends.
                    polylineOptions.startCap(new RoundCap());
                    polylineOptions.endCap(new RoundCap());
                    polylineOptions.jointType(JointType.ROUND);
                    polylineOptions.width(strokeWidth);

                    Polyline polyline = map.addPolyline(polylineOptions);
                    polyline.setTag(marker.getKey());
                    OverlayEntry entry = new OverlayEntry("polyline", polyline);
                    entry.zoomMin = marker.getZoomMin();
                    entry.zoomMax = marker.getZoomMax();
                    overlays.add(entry);
                }
                // Not guarded against a null map like the other cases; when called from
                // setMarkerData the map has always been set.
                case "point" -> addPointMarker(map, marker);
                case "circle" -> {
                    if (map == null) break;
                    StyleUtilEngine styleEngine = BelsatroUtil.style();
                    List<BelsatroMapPoint> points = new ArrayList<>();
                    styleEngine.setStyle(marker.getStyle());
                    styleEngine.addParentStyle("map", style);
                    List<BelsatroMapPoint> markerPoints = marker.getPoints();
                    if (!markerPoints.isEmpty()) {
                        points.clear();
                        points.addAll(markerPoints);
                    }
                    // CircleOptions takes the radius in metres.
                    int radius = marker.getRadius();
                    float alpha = styleEngine.getAlpha(0.1f);
                    int strokeWidth = styleEngine.getSize(2);
                    // Both colours default to black; only the fill gets the alpha adjustment, and
                    // the outline uses the secondary colour as it is.
                    int primaryColor = styleEngine.getPrimaryColor(Color.BLACK);
                    int secondaryColor = styleEngine.getSecondaryColor(Color.BLACK);
                    primaryColor = BelsatroUtil.color().adjustAlpha(primaryColor, alpha);
                    // The centre is the first point, so a circle needs at least one point.
                    Circle circle = map.addCircle(new CircleOptions().clickable(true).radius(radius)
                            .center(new LatLng(points.get(0).getLat(), points.get(0).getLon()))
                            .fillColor(primaryColor)
                            .strokeColor(secondaryColor)
                            .strokeWidth(strokeWidth));
                    circle.setTag(marker.getKey());
                    OverlayEntry entry = new OverlayEntry("circle", circle);
                    entry.zoomMin = marker.getZoomMin();
                    entry.zoomMax = marker.getZoomMax();
                    overlays.add(entry);
                }
                case "polygon" -> {
                    if (map == null) break;
                    StyleUtilEngine styleEngine = BelsatroUtil.style();
                    List<BelsatroMapPoint> points = new ArrayList<>();
                    styleEngine.setStyle(marker.getStyle());
                    List<BelsatroMapPoint> markerPoints = marker.getPoints();
                    if (!markerPoints.isEmpty()) {
                        points.clear();
                        points.addAll(markerPoints);
                    }
                    styleEngine.addParentStyle("map", style);
                    int strokeWidth = styleEngine.getSize(2);
                    float alpha = styleEngine.getAlpha(0.1f);
                    // Fill defaults to the primary colour with the alpha applied, and the outline
                    // to primary dark without it.
                    int primaryColor = styleEngine.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
                    int secondaryColor = styleEngine.getSecondaryColor(BelsatroSettings.getColor(R.color.belsatro_primary_dark));
                    int fillColor = BelsatroUtil.color().adjustAlpha(primaryColor, alpha);
                    PolygonOptions polygonOptions = new PolygonOptions().clickable(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        latLngs.add(new LatLng(point.getLat(), point.getLon()));
                    }
                    polygonOptions.addAll(latLngs).fillColor(fillColor).strokeColor(secondaryColor).strokeWidth(strokeWidth).strokeJointType(JointType.ROUND);
                    Polygon polygon = map.addPolygon(polygonOptions);
                    polygon.setTag(marker.getKey());
                    OverlayEntry entry = new OverlayEntry("polygon", polygon);
                    entry.zoomMin = marker.getZoomMin();
                    entry.zoomMax = marker.getZoomMax();
                    overlays.add(entry);
                }
            }
        }
    }

    /**
     * Bounces animatedMarker by moving its vertical anchor from 1 to 1.5 and back over 600 ms. An
     * anchor of 1.5 puts the map position half an icon height below the image's bottom, so the
     * icon rises by half its height before settling.
     */
    public final void playBounceAnimation() {
        final float startSize = 0.f;
        final float peakSize = 0.5f;
        final float endSize = 0.f;

        // A running bounce is stopped first so two animators never move the same marker's anchor.
        if (bounceAnimator != null) {
            bounceAnimator.removeAllUpdateListeners();
            bounceAnimator.cancel();
            bounceAnimator = null;
        }

        bounceAnimator = ValueAnimator.ofFloat(startSize, peakSize, endSize);
        bounceAnimator.setDuration(600);
        bounceAnimator.setInterpolator(new BounceInterpolator());
        bounceAnimator.addUpdateListener(animation -> {
            float v = (float) animation.getAnimatedValue();
            animatedMarker.setAnchor(0.5f, v + 1);
        });
        bounceAnimator.start();
    }

    /**
     * Runs the callback at once when the map is set, otherwise queues it; queued callbacks run in
     * the order they were added.
     */
    public final void whenMapReady(BelsatroNonNullResultListener<GoogleMap> callback) {
        synchronized (pendingMapCallbacks) {
            if (map == null) {
                pendingMapCallbacks.add(callback);
            } else {
                callback.onResult(map);
            }
        }
    }

    /**
     * Receives the map from getMapAsync, runs every queued callback and then attaches the click
     * and camera listeners.
     */
    public final void setupMap(GoogleMap mapHandle) {

        QLog.d(TAG, "onMapReady mapview");

        // Set before the flush so a callback that calls whenMapReady runs at once instead of
        // adding to the list being iterated, which would throw a ConcurrentModificationException.
        this.map = mapHandle;

        synchronized (pendingMapCallbacks) {
            for (BelsatroNonNullResultListener<GoogleMap> task : pendingMapCallbacks) {
                task.onResult(map);
            }
            pendingMapCallbacks.clear();
        }
        map.setOnMarkerClickListener(markerClickCallback);
        map.setOnPolylineClickListener(polylineClickCallback);
        map.setOnPolygonClickListener(polygonClickCallback);
        map.setOnCircleClickListener(circleClickCallback);
        map.setOnMapClickListener(mapClickCallback);
        map.setOnCameraIdleListener(cameraChangeCallback);
    }
}
