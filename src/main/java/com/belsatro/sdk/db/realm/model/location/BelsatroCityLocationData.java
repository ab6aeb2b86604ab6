package com.belsatro.sdk.db.realm.model.location;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A city from the geo API, with the names of its state and country.
 */
public class BelsatroCityLocationData extends RealmObject {

    @PrimaryKey
    private String uuid;
    private String name;
    private String stateName;
    private String countryName;

    /**
     * Reads one city object. Keys: "uuid", "name", "state_name", "country_name"; others are
     * skipped. stateName and countryName are used when the object lacks them (a city read under
     * its state or country); both may be null.
     */
    public static BelsatroCityLocationData readCity(JsonReader reader, String stateName, String countryName) {
        BelsatroCityLocationData city = new BelsatroCityLocationData();
        city.stateName = stateName;
        city.countryName = countryName;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "uuid":
                        city.uuid = reader.nextString();
                        break;
                    case "name":
                        city.name = BelsatroRealm.getGsonParser().fromJson(reader, String.class);
                        break;
                    case "state_name":
                        city.stateName = BelsatroRealm.getGsonParser().fromJson(reader, String.class);
                        break;
                    case "country_name":
                        city.countryName = BelsatroRealm.getGsonParser().fromJson(reader, String.class);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
        return city;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getStateName() {
        return stateName;
    }

    public String getCountryName() {
        return countryName;
    }
}
