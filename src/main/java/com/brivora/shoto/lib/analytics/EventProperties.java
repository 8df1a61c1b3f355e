/*
 * Holds one event's properties in a JSONObject built from key/value pairs. It also keeps static
 * counters that getSuperProperties merges with app, device, user and campaign details into a new
 * JSONObject on each call. JSON errors are passed to ExceptionHandler rather than thrown, so
 * callers may get partial or null results.
 */
package com.brivora.shoto.lib.analytics;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventProperties {

	/**
	 * These counters are static and shared across all instances. They default to 0 until set
	 * elsewhere, and they are read only when super properties are built.
	 */
	private static int friendsCount = 0;
	private static int syndicatedCount = 0;
	private static int invitedCount = 0;
	private static int discoverShareCount = 0;
	private static int albumsCount = 0;
	private static int tripsCount = 0;
	private static int eventsCount = 0;
	private JSONObject properties = new JSONObject();
	
	public static int getFriendsCount() {
		return friendsCount;
	}

	public static int getSyndicatedCount() {
		return syndicatedCount;
	}

	public static int getInvitedCount() {
		return invitedCount;
	}

	public static int getDiscoverShareCount() {
		return discoverShareCount;
	}

	public static int getAlbumsCount() {
		return albumsCount;
	}

	public static int getTripsCount() {
		return tripsCount;
	}

	public static int getEventsCount() {
		return eventsCount;
	}	
	
	
	/**
	 * Returns the live object, the same one that get() returns, so changes made by the caller show
	 * up in this instance.
	 */
	public JSONObject getProperties() {
		return properties;
	}

	public static void setFriendsCount(int friendsCount) {
		EventProperties.friendsCount = friendsCount;
	}

	public static void setSyndicatedCount(int syndicatedCount) {
		EventProperties.syndicatedCount = syndicatedCount;
	}

	public static void setInvitedCount(int invitedCount) {
		EventProperties.invitedCount = invitedCount;
	}

	public static void setDiscoverShareCount(int discoverShareCount) {
		EventProperties.discoverShareCount = discoverShareCount;
	}

	public static void setAlbumsCount(int albumsCount) {
		EventProperties.albumsCount = albumsCount;
	}

	public static void setTripsCount(int tripsCount) {
		EventProperties.tripsCount = tripsCount;
	}

	public static void setEventsCount(int eventsCount) {
		EventProperties.eventsCount = eventsCount;
	}	
	
	public void setProperties(JSONObject properties) {
		this.properties = properties;
	}
	
	/**
	 * Takes alternating keys and values. For example, ("a", 1, "b", "x") gives {"a":1,"b":"x"}.
	 */
	public EventProperties(Object... propetyPairs) {
		put(propetyPairs);
	}
	
	public static JSONObject getSuperProperties(){
		JSONObject jSon = new JSONObject();
		try{
			jSon.put("version", Util.getFullVersion());
			jSon.put("version:push", "1.2.0");
			jSon.put("platform", "android");
			jSon.put("hardware", Constants.getDeviceHardware());
			jSon.put("user_id", Constants.user_id());
			jSon.put("signup_date", PreferencesUtil.getSignupDate());
			jSon.put("created_at", PreferencesUtil.getCreatedDate());
			String phone = PreferencesUtil.getPhone();
			String name  = PreferencesUtil.getName();

			// Phone and name are added only when they are non-empty, so blank values leave the key
			// out.
			if(!phone.isEmpty()){
				jSon.put("phone", phone);
			}
			if(!name.isEmpty()){
				jSon.put("name", name);
			}

			jSon.put("friends", getFriendsCount());
			jSon.put("albums:syndicated", getSyndicatedCount());
			jSon.put("albums:invited", getInvitedCount());
			jSon.put("albums:discover_shared", getDiscoverShareCount());
			jSon.put("albums", getAlbumsCount());
			jSon.put("trips", getTripsCount());
			jSon.put("events", getEventsCount());

			// Campaign entries are written last, so a campaign key such as "platform" replaces the
			// value set above.
			if(!Split.getInstance().getCampaignDetails().isEmpty()){
				Map<String,String> campaignDetails = Split.getInstance().getCampaignDetails();
				for(Map.Entry<String, String> entry : campaignDetails.entrySet()){
					jSon.put(entry.getKey(), entry.getValue());
				}
			}
		}catch(JSONException ex){
			ExceptionHandler.sendException(ex);
		}

		return jSon;
	}
	
	public String getString(String property,String defVal){
		String val = null;
		try {
			// The has check means a missing key returns defVal without reporting an exception.
			if(this.properties.has(property)) {
				val = this.properties.getString(property);
			}
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		return val != null ? val : defVal ;
	}

	
	public String getString(String property){
		String val = null;
		try {
			// A missing key makes getString throw. The exception is reported and null is returned.
			val = this.properties.getString(property);
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		return val;
	}
	
	public void put(Object... propetyPairs) {
		// Loops length/2 times, so a trailing unpaired argument is ignored. For example, 5
		// arguments give 2 pairs. Each key is cast to String outside the try block.
		for (int i = 0; i < propetyPairs.length/2; i++) {
			String key = (String) propetyPairs[2*i];
			Object val = propetyPairs[2*i+1];
			try {
				this.properties.put(key, val);
			} catch(JSONException ex) {
				ExceptionHandler.sendException(ex);
			}
		} 
		
	}
	
	public JSONObject get() {
		return properties;
	}
}
