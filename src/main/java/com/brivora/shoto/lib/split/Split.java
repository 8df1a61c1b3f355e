/*
 * Holds experiment content fetched from the split service and collects user-property changes to
 * send back to it. userUpdated rebuilds the image, button, label and variable maps from a server
 * response, and the getters read those maps, returning the caller's default when a key is absent
 * or unreadable. setProperty, appendProperty and incrementProperty buffer changes under the
 * instance lock; flushAll copies and clears them on a background executor and passes them to
 * SplitAPI.updateUser. fetchUser queues a SplitAPI fetch whose success ends in userUpdated. One
 * instance is created lazily and shared through getInstance.
 */
package com.brivora.shoto.lib.split;

import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Split {

    private static Split instance = null;
    /**
     * properties, unions and increments hold changes since the last flushAll, which takes them for
     * sending and empties them.
     */
    private HashMap<String, Object> properties = new HashMap<>();
    private HashMap<String, Object> unions = new HashMap<>();
    private HashMap<String, Object> increments = new HashMap<>();

    /**
     * Content maps keyed by element name, each value being that element's JSON object from a
     * campaign; userUpdated rebuilds them.
     */
    private HashMap<String, JSONObject> images = new HashMap<>();
    private HashMap<String, JSONObject> buttons = new HashMap<>();
    private HashMap<String, JSONObject> labels = new HashMap<>();
    private HashMap<String, JSONObject> variables = new HashMap<>();
    /**
     * Campaign name to title, taken from the last userUpdated whose response had a campaigns
     * array.
     */
    private HashMap<String, String> campaignDetails = new HashMap<>();

    private Split() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static Split getInstance() {
        if (instance == null) {
            instance = new Split();
        }

        return instance;
    }

    /**
     * Returns the live map, not a copy, so a later userUpdated changes what callers already hold.
     */
    public Map<String, String> getCampaignDetails() {
        return campaignDetails;
    }

    /**
     * Copies each top-level key of object into map, overwriting any existing entry; a value that
     * is not a JSON object is reported and skipped while the remaining keys continue.
     */
    private void iterateObject(JSONObject object, Map<String, JSONObject> map) {
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();

            try {
                map.put(key, object.getJSONObject(key));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    public void userUpdated(JSONObject response) {
        // Content maps are emptied before parsing, so if the response lacks campaigns every getter
        // falls back to its default, while campaignDetails keeps its earlier entries because it is
        // cleared only after the array is read.
        reset();
        try {
            JSONArray campaigns = response.getJSONArray("campaigns");

            this.campaignDetails.clear();
            // Campaigns are merged in order, so a key present in two campaigns ends up with the
            // later one's object. A campaign missing any of the four sections throws, which stops
            // the loop, leaves earlier campaigns loaded and skips the super-property registration
            // below.
            for (int i = 0; i < campaigns.length(); ++i) {
                JSONObject campaign = campaigns.getJSONObject(i);
                this.campaignDetails.put(JsonUtil.safeJsonString(campaign, "name"), JsonUtil.safeJsonString(campaign, "title"));

                iterateObject(campaign.getJSONObject("images"), images);
                iterateObject(campaign.getJSONObject("buttons"), buttons);
                iterateObject(campaign.getJSONObject("labels"), labels);
                iterateObject(campaign.getJSONObject("variables"), variables);
            }

            // Super properties are registered only for an identified device and only after every
            // campaign parsed.
            if (AnalyticsLib.hasIdentifiedDevice()) {
                AnalyticsLib.getMixpanel().registerSuperProperties(EventProperties.getSuperProperties());
            }

        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    private void reset() {
        images.clear();
        buttons.clear();
        labels.clear();
        variables.clear();
    }

    /**
     * Strips every "$" from a key, so "$email" is stored as "email".
     */
    private String cleanKey(String key) {
        return key.replace("$", "");
    }

    /**
     * A later call for the same key before a flush overwrites the earlier value.
     */
    public synchronized void setProperty(String key, Object value) {
        properties.put(cleanKey(key), value);
    }

    public synchronized void appendProperty(String key, Object value) {
        key = cleanKey(key);
        try {
            // Builds a comma-separated string: appending "a" then "b" to one key leaves "a, b" for
            // the next flush.
            String previous = (unions.get(key) != null ? (unions.get(key) + ", ") : "");
            unions.put(key, previous + value);
        } catch (Exception e){
            ExceptionHandler.sendException(e);
        }
    }

    public synchronized void incrementProperty(String key) {
        key = cleanKey(key);
        Integer incrementQuantity;

        // Counts calls since the last flush, so three calls on a key send 3. The count is stored
        // as an Integer and read back through its string form.
        if (increments.containsKey(key)) {
            String increment = increments.get(key).toString();
            incrementQuantity = Integer.parseInt(increment) + 1;
        } else {
            incrementQuantity = 1;
        }

        increments.put(key, incrementQuantity);
    }

    public void fetchUser() {
        AsyncTaskExecutor.getInstance().enqueueTask(new Runnable() {
            @Override
            public void run() {
                SplitAPI.getInstance().fetchUser();
            }
        });
    }

    public void flushAll() {
        AsyncTaskExecutor.getInstance().enqueueTask(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor; the maps are copied and cleared before sending, without
                // checking the request result.
                HashMap<String, Object> sentProperties;
                HashMap<String, Object> sentIncrements;
                HashMap<String, Object> sentUnions;
                // Copying and clearing under the same lock the setters use means a change made
                // during a flush lands in either this batch or the next, not neither; the network
                // call runs outside the lock.
                synchronized (Split.this) {
                    sentProperties = new HashMap<>(properties);
                    sentIncrements = new HashMap<>(increments);
                    sentUnions = new HashMap<>(unions);

                    properties.clear();
                    increments.clear();
                    unions.clear();
                }
                SplitAPI.getInstance().updateUser(sentProperties, sentIncrements, sentUnions);
            }
        });
    }

    /**
     * getImage, getLabel and the getVariable overloads all return the default when the key is
     * absent, and also, after reporting the JSONException, when the entry lacks the field or holds
     * a value of the wrong type.
     */
    public String getImage(String key, String defaultValue) {
        try {
            return (images.containsKey(key) ? images.get(key).getString("url") : defaultValue);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultValue;
    }

    public String getLabel(String key, String defaultValue) {
        try {
            return (labels.containsKey(key) ? labels.get(key).getString("text") : defaultValue);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultValue;
    }

    public String getVariable(Id id, String defaultValue) {
        return getVariable(id.value(), defaultValue);
    }

    public String getVariable(String key, String defaultValue) {
        try {
            return (variables.containsKey(key) ? variables.get(key).getString("value") : defaultValue);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultValue;
    }

    public Boolean getVariable(String key, Boolean defaultBoolean) {
        try {
            return (variables.containsKey(key) ? variables.get(key).getBoolean("value") : defaultBoolean);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultBoolean;
    }

    public Integer getVariable(String key, Integer defaultInt) {
        try {
            return (variables.containsKey(key) ? variables.get(key).getInt("value") : defaultInt);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultInt;
    }

    /**
     * Same lookup as the String-keyed Integer overload, using the Id's key string.
     */
    public Integer getVariable(Id id, Integer defaultInt) {
        String key = id.value();

        try {
            return (variables.containsKey(key) ? variables.get(key).getInt("value") : defaultInt);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return defaultInt;
    }

    /**
     * Returns a new map holding only "text" and "background", each when present; an unknown key
     * gives an empty map rather than null.
     */
    public Map<String, String> getButton(String key) {
        HashMap<String, String> map = new HashMap<>();

        if (!buttons.containsKey(key)) {
            return map;
        }

        JSONObject object = buttons.get(key);

        try {
            if (object.has("text")) {
                map.put("text", object.getString("text"));
            }

            if (object.has("background")) {
                map.put("background", object.getString("background"));
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return map;
    }

    /**
     * Typed variable keys; value() gives the string key used in the variables map.
     */
    public enum Id {
        numberCreateEventShow("number:createevent:show"),
        numberOnboardingGateFriendCount("number:onboarding:gate:friend_count"),
        numberOnboardingGateEnabled("number:onboarding:gate:enabled"),
        numberOnboardingOverlappingEnabled("number:onboarding:overlapping:enabled"),
        numberVDayMaxPhotosToShare("number:vday:share:max_photos_count");

        private String value;

        Id(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
