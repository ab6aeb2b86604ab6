/*
 * Stores the setup of one map screen as a Realm record keyed by its key: controls, suggested
 * search terms, start point and style. read streams the map JSON one field at a time. It hands
 * nested objects to the shared Gson parser and adds search terms one by one, then stamps the
 * result with the current time. read itself writes nothing to Realm. getInternalUpdateTime exposes
 * the stamp through DataUpdateInterface.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A map screen: its controls, start point and search terms. The markers are stored apart
 * (BelsatroMapMarkerData.mapKey).
 */
public class BelsatroMapData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    private String key;
    private BelsatroMapControlData controls;
    /**
     * Starts empty, so read can add terms straight away, and a map without search_help keeps an
     * empty list.
     */
    private RealmList<BelsatroSearchHelp> searchHelp = new RealmList<>();
    private BelsatroMapPoint startPoint;
    private BelsatroStyle style;
    private Date internalUpdateTime;

    /**
     * Reads the map JSON and stamps it as fetched now. Keys: "key", "controls" (map_enabled,
     * list_enabled, search_enabled, bottom_drawer, start_mode, is_marker_native_navigation_link,
     * zoom_min, zoom_max, zoom_start, map_move_enabled, native_toolbar, zoom_enabled),
     * "search_help" ([{"term"}]), "start_point" ({"lat", "lon"}), "style"; others are skipped.
     */
    public static BelsatroMapData read(JsonReader reader) {
        // The map is built unmanaged, so read can fill it outside a write transaction.
        BelsatroMapData map = new BelsatroMapData();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "key":
                        // nextString throws on a JSON null, so a map whose key is null fails to
                        // parse.
                        map.key = reader.nextString();
                        break;
                    case "controls":
                        // A JSON null here leaves controls null, as does a missing "controls" key.
                        map.controls = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroMapControlData.class);
                        break;
                    case "search_help":
                        // Terms are appended, not replaced. For example, an object with two
                        // search_help keys holding 2 and 3 terms ends up with 5.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            map.searchHelp.add(BelsatroRealm.getGsonParser().fromJson(reader, BelsatroSearchHelp.class));
                        }
                        reader.endArray();
                        break;
                    case "start_point":
                        // A missing start_point leaves startPoint null.
                        map.startPoint = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroMapPoint.class);
                        break;
                    case "style":
                        map.style = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroStyle.class);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // Turns IOException into Gson's unchecked JsonIOException; other parse errors pass
            // through unchanged.
            throw new JsonIOException(e);
        }
        // Set only after endObject succeeds, so an interrupted parse never returns a stamped map.
        map.internalUpdateTime = new Date();
        return map;
    }

    public BelsatroMapControlData getControls() {
        return controls;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelp() {
        return searchHelp;
    }

    public BelsatroMapPoint getStartPoint() {
        return startPoint;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }
}
