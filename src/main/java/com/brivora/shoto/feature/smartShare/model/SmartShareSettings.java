/*
 * Pairs a SmartShareType with a long value, maps those pairs to on/off flags, and converts that
 * map to and from a JSON string. getString and getMap each build a Gson with the matching adapter
 * registered for the HashMap type token. They produce and read {"data":[{"type","isOn","value"}]}.
 * Keys keep Object's equals and hashCode, so lookups match by instance only.
 */
package com.brivora.shoto.feature.smartShare.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SmartShareSettings {
    private SmartShareType type;
    private long value;
    /**
     * 86,400,000 ms, one day, which fits in an int; getDefault uses it as the story value.
     */
    public static final int DEFAULT_EXPIRY_TIME_MILLS = 24 * 3600 * 1000;
    /**
     * The same day in seconds, 86,400.
     */
    public static final int DEFAULT_EXPIRY_TIME_SEC = 24 * 3600;

    public SmartShareSettings(SmartShareType type, long value) {
        this.type = type;
        this.value = value;
    }

    /**
     * One entry per SmartShareType, all switched off. Only STORY_OPTIONS has a non-zero value, the
     * one-day expiry in milliseconds.
     */
    public static HashMap<SmartShareSettings, Boolean> getDefault() {
        HashMap<SmartShareSettings, Boolean> smartShareSettings = new HashMap<>();
        smartShareSettings.put(new SmartShareSettings(SmartShareType.QUALITY_OPTIONS, 0), false);
        smartShareSettings.put(new SmartShareSettings(SmartShareType.PUBLIC_OPTIONS, 0), false);
        smartShareSettings.put(new SmartShareSettings(SmartShareType.STORY_OPTIONS, DEFAULT_EXPIRY_TIME_MILLS), false);
        smartShareSettings.put(new SmartShareSettings(SmartShareType.NONE, 0), false);
        smartShareSettings.put(new SmartShareSettings(SmartShareType.SMART_OPTIONS, 0), false);
        return smartShareSettings;
    }

    public SmartShareType getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public static HashMap<SmartShareSettings, Boolean> getMap(@Nullable String string) {
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(type, new MapDeserializer());
        Gson gson = builder.create();
        // Null or empty input yields a fresh default map without parsing; any other text must
        // match the format MapDeserializer reads.
        return TextUtils.isEmpty(string) ? getDefault() : gson.fromJson(string, type);
    }

    public static String getString(Map<SmartShareSettings, Boolean> settings) {
        // A null map is written as the defaults, so getMap on the result returns the same five
        // types.
        if (settings == null) settings = getDefault();
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {
        }.getType();
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(type, new MapSerializer());
        Gson gson = builder.create();
        // Passing the type token makes Gson use MapSerializer for the declared type. Entries
        // appear in HashMap iteration order, which is not fixed.
        return gson.toJson(settings, type);
    }

    public static class MapDeserializer implements JsonDeserializer<Map<SmartShareSettings, Boolean>> {
        @Override
        public Map<SmartShareSettings, Boolean> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Map<SmartShareSettings, Boolean> settings = new HashMap<>();
            // Requires a root object with a "data" array whose elements each carry type, value and
            // isOn. A missing field or a type name not in SmartShareType makes parsing throw.
            JsonArray dataArray = json.getAsJsonObject().get("data").getAsJsonArray();
            for (JsonElement jsonElement : dataArray) {
                String appShareType = jsonElement.getAsJsonObject().get("type").getAsString();
                long value = jsonElement.getAsJsonObject().get("value").getAsLong();
                boolean isOn = jsonElement.getAsJsonObject().get("isOn").getAsBoolean();
                settings.put(new SmartShareSettings(SmartShareType.valueOf(appShareType), value), isOn);
            }
            return settings;
        }
    }

    public static class MapSerializer implements JsonSerializer<Map<SmartShareSettings, Boolean>> {
        @Override
        public JsonElement serialize(Map<SmartShareSettings, Boolean> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            JsonArray dataArray = new JsonArray();
            for (Map.Entry<SmartShareSettings, Boolean> e : src.entrySet()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", e.getKey().getType().name());
                jsonObject.addProperty("isOn", e.getValue());
                jsonObject.addProperty("value", e.getKey().getValue());
                dataArray.add(jsonObject);
            }
            object.add("data", dataArray);
            return object;
        }
    }

}
