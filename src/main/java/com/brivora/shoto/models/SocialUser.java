/*
 * Models users of other social networks, held in the in-memory SocialUserCache rather than read by
 * a query. Server data comes from the v2/social_users.json endpoint: fetchDetails asks for one id
 * and fetchSocialUsers for a batch. Each returned object is merged by updateOrCreate onto the
 * cached instance or a new one, then put in the cache. Nothing here saves to the database. The
 * remaining methods sort users by name and derive display values such as initials and first and
 * last names.
 */
package com.brivora.shoto.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "SocialUser")
public class SocialUser {

	@Column(name = "SocialUserId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String socialUserId;

	@Column(name = "Phone")
	public String phone = "";
	@Column(name = "Name")
	public String name = "";
	@Column(name = "FullName")
	public String fullName = "";
	@Column(name = "Identifier")
	public String identifier = "";
	@Column(name = "Email")
	public String email = "";
	@Column(name = "AvatarUrl")
	public String avatarUrl = "";
	@Column(name = "Network")
	public String network;

	@Column(name = "UpdatedAt")
	public String updatedAt;
	@Column(name = "CreatedAt")
	public String createdAt;

	/**
	 * Not set anywhere in this class; callers set and read it through getCached and setCached.
	 */
	protected Boolean isCached;

	public enum Network {
		instagram("instagram"),
		twitter("twitter");

		private String value;

		Network(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	/**
	 * A missing "id" makes getString throw, which is reported and gives null. An existing cached
	 * object is changed in place, and the result is not added to the cache here.
	 */
	public static SocialUser updateOrCreate(JSONObject json) {
		try {
			String socialUserId = json.getString("id");
			SocialUser socialUser = searchById(socialUserId);
			if (socialUser == null)
				socialUser = new SocialUser();
			JsonUtil.createFromHash(JsonUtil.convertJson(json), socialUser);
			socialUser.socialUserId = socialUserId;
			return socialUser;
		} catch (JSONException e) {
			ExceptionHandler.sendException(e);
		}
		return null;
	}

	public static SocialUser searchById(String socialUserId) {
		return SocialUserCache.getInstance().get(socialUserId);
	}

	/**
	 * Sends a one-element id array and returns the first entry that parses, read back from the
	 * cache after being stored. It returns null on request failure, an unsuccessful response or no
	 * usable entry.
	 */
	public static SocialUser fetchDetails(String socialUserId) {
		try {
			SyncAPI syncAPI = SyncAPI.getInstance();
			Request request = new Request(SyncAPI.getAbsoluteUrl("v2/social_users.json"), "");
			RequestParams params = new RequestParams();
			JSONArray ids = new JSONArray();
			ids.put(socialUserId);
			params.put("ids", ids);

			String response = syncAPI.post(request, params);
			if (syncAPI.getSuccess()) {
				JSONArray responseJSON = JsonUtil.safeJsonArray(response);
				for (int i = 0, size = responseJSON.length(); i < size; i++) {
					try {
						SocialUser socialUser = SocialUser.updateOrCreate(responseJSON.getJSONObject(i));
						if (socialUser == null)
							continue;
						SocialUserCache.getInstance().put(socialUser.socialUserId, socialUser);
						return SocialUserCache.getInstance().get(socialUser.socialUserId);
					} catch (JSONException e) {
						ExceptionHandler.sendException(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
		return null;
	}

	/**
	 * Only users present in the response are in the map, so requested ids the server omits are
	 * absent. An exception midway leaves whatever was added before it.
	 */
	public static Map<String, SocialUser> fetchSocialUsers(Set<String> socialUserIds) {
		Map<String, SocialUser> socialUserIdMap = new HashMap<>();
		try {
			SyncAPI syncAPI = SyncAPI.getInstance();
			Request request = new Request(SyncAPI.getAbsoluteUrl("v2/social_users.json"), "");
			RequestParams params = new RequestParams();
			JSONArray ids = new JSONArray();
			for (String socialUserId : socialUserIds)
				ids.put(socialUserId);
			params.put("ids", ids);
			String response = syncAPI.post(request, params);
			if (syncAPI.getSuccess()) {
				JSONArray responseJSON = JsonUtil.safeJsonArray(response);
				for (int i = 0, size = responseJSON.length(); i < size; i++) {
					try {
						SocialUser socialUser = SocialUser.updateOrCreate(responseJSON.getJSONObject(i));
						if (socialUser == null)
							continue;
						SocialUserCache.getInstance().put(socialUser.socialUserId, socialUser);
						socialUserIdMap.put(socialUser.socialUserId, socialUser);
					} catch (JSONException e) {
						ExceptionHandler.sendException(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
		return socialUserIdMap;
	}

	/**
	 * Sorts the list in place by name, ignoring case; every name must be non-null.
	 */
	public static void sort(List<SocialUser> socialUsers) {
		Collections.sort(socialUsers, new Comparator<SocialUser>() {
			@Override
			public int compare(SocialUser a, SocialUser b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	public Boolean getCached() {
		return isCached;
	}

	public void setCached(Boolean cached) {
		isCached = cached;
	}

	/**
	 * A name that is null, empty or looks like a phone number is treated as unusable for display.
	 */
	public Boolean invalidName() {
		return name == null || name.isEmpty() || StringUtil.isPhoneNumber(this.name);
	}

	/**
	 * The test is on name, but initials come from fullName; an unusable name falls back to the
	 * localized "anonymous" string.
	 */
	public String getInitials() {
		return StringUtil.getInitials(invalidName() ? Util.getString(R.string.anonymous) : fullName);
	}

	public Boolean hasAvatar() {
		return avatarUrl != null && !avatarUrl.isEmpty();
	}

	/**
	 * First space-separated token, so "Jane Ann Doe" gives "Jane"; a null fullName gives "".
	 */
	public String getFirstName() {
		return fullName != null ? fullName.split(" ")[0] : "";
	}

	/**
	 * Removes every occurrence of the first name, so "Jane Ann Doe" gives " Ann Doe" with its
	 * leading space. A null fullName gives null here, not "".
	 */
	public String getLastName() {
		return fullName != null ? fullName.replace(getFirstName(), "") : null;
	}
}
