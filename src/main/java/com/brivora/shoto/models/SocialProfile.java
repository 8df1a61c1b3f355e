/*
 * Stores one login token per social network and decides whether it is still usable. updateOrCreate
 * finds the record by network name rather than by id, so a network keeps one row that is
 * overwritten on each login. Expiry is checked against the local clock with a 30-second margin.
 * For Facebook, a token that has not yet expired is also tested with a blocking Graph "me"
 * request, and only an OAuth error reported by that request marks it invalid.
 */
package com.brivora.shoto.models;

import android.os.Bundle;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;

import java.util.Map;

import org.json.JSONObject;

@Table(name = "SocialProfile")
public class SocialProfile extends Model {
	@Column(name = "SocialProfileId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String socialProfileId;

	@Column(name = "Network")
	public String network;
	@Column(name = "Expiry")
	public Long expiry;
	@Column(name = "Token")
	public String token;

	@Column(name = "UpdatedAt")
	public String updatedAt;
	@Column(name = "CreatedAt")
	public String createdAt;

	public enum Network {
		facebook("facebook"),
		google("google"),
		contacts("contacts");

		/**
		 * Facebook read permissions as one comma-separated string.
		 */
		public static final String FACEBOOK_READ_PERMISSIONS = " public_profile, email, user_friends, user_location, user_photos, user_birthday";

		private String value;

		Network(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	/**
	 * The record is found by network, so a new login for the same network overwrites the existing
	 * row. The id and expiry are assigned after createFromHash, so they override any same-named
	 * keys in data.
	 */
	public static SocialProfile updateOrCreate(Map<String, Object> data, long expiry) {
		String socialProfileId = (String) data.get("id");
		SocialProfile socialProfile;
		String network = (String) data.get("network");

		socialProfile = searchByNetwork(network);
		if (socialProfile == null)
			socialProfile = new SocialProfile();

		JsonUtil.createFromHash(data, socialProfile);

		socialProfile.socialProfileId = socialProfileId;
		socialProfile.expiry = expiry;

		socialProfile.save();
		return socialProfile;
	}

	public static SocialProfile searchByNetwork(String network) {
		return new Select()
				.from(SocialProfile.class)
				.where("Network = ?", network)
				.executeSingle();
	}

	public static SocialProfile searchByNetwork(Network network) {
		return searchByNetwork(network.value());
	}

	public static Boolean expired(Network network) {
		SocialProfile socialProfile = searchByNetwork(network);
		return socialProfile == null || socialProfile.expired();
	}

	/**
	 * True when any profile row exists, whichever network it belongs to.
	 */
	public static Boolean exists() {
		return new Select()
				.from(SocialProfile.class)
				.executeSingle() != null;
	}

	public static boolean isConnectedToFacebook() {
		return searchByNetwork(SocialProfile.Network.facebook) != null;
	}

	/**
	 * Returns true when no Facebook profile is stored and false when its expiry has passed.
	 * Otherwise it checks the live token.
	 */
	public static Boolean isFacebookTokenValid() {
		Boolean valid = true;
		SocialProfile socialProfile = searchByNetwork(SocialProfile.Network.facebook);
		if (socialProfile != null) {
			if (socialProfile.expired()) {
				valid = false;
			}
			else {
				// Set to false by the callback only when Facebook reports an OAuth error
				final Boolean[] tokenValid = new Boolean[1];

				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				LogUtil.controlledLog("NOX", "accessToken = " + accessToken);
				GraphRequest request = GraphRequest.newMeRequest(
				  accessToken,
				  new GraphRequest.GraphJSONObjectCallback() {
					  @Override
					  public void onCompleted(
						JSONObject object,
						GraphResponse response) {
						if (response != null && response.getError() != null && "OAuthException".equals(response.getError().getErrorType()))
							tokenValid[0] = false;
					  }
				  });
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id, name, link");
				request.setParameters(parameters);
				// executeAndWait runs the request on the calling thread and blocks until the
				// callback has run, so tokenValid is set before it is read.
				request.executeAndWait();

				if (tokenValid[0] != null)
					valid = tokenValid[0];
			}
		}
		return valid;
	}

	/**
	 * expiry is in epoch milliseconds, and a token counts as expired from 30 s before that time.
	 * With expiry at now+20000, now-expiry is -20000 > -30000, so it is expired; at now+60000 it
	 * is not.
	 */
	public Boolean expired() {
		return System.currentTimeMillis() - expiry > -30000;
	}

}
