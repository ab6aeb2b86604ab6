package com.belsatro.sdk.db.realm;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The local store's JSON side. Server JSON uses snake_case keys for the models' camelCase fields
 * (running_number -> runningNumber). RealmList and RealmSet fields read from JSON arrays: Gson
 * builds them as collections through their no-arg constructors.
 */
public class BelsatroRealm {

    private static final Gson GSON_PARSER = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static Gson getGsonParser() {
        return GSON_PARSER;
    }

    /**
     * For String fields whose server value may be a JSON object or array (custom data, gradients):
     * Realm cannot store a JSONObject, so the model keeps the JSON text and parses it in its
     * getter. A plain string value is kept as it is.
     */
    public static class JsonTextAdapter extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value != null && (value.startsWith("{") || value.startsWith("["))) {
                out.jsonValue(value);
            } else {
                out.value(value);
            }
        }

        @Override
        public String read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            } else if (in.peek() == JsonToken.STRING) {
                return in.nextString();
            }
            return JsonParser.parseReader(in).toString();
        }
    }
}
