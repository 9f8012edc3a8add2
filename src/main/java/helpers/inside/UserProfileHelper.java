package helpers.inside;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.UserProfileVO;
import entities.interfaces.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHelper {

	/**
	 * Builds a profile from an FQL user row (uid, sex, pic, friend_count) or from a Graph object (id,
	 * gender, picture as {"data":{"url":...}}). A field that the row lacks stays null.
	 *
	 * @throws JSONException when json is malformed.
	 */
	public static UserProfile constructUserProfile(String json, SocialNetworks socialNetwork, Token token)
			throws JSONException {
		JSONObject row = new JSONObject(json);
		String pictureUrl = row.optString("pic", null);
		JSONObject picture = row.optJSONObject("picture");
		if (picture != null && picture.optJSONObject("data") != null) {
			pictureUrl = picture.getJSONObject("data").optString("url", null);
		}
		Integer friendCount = row.has("friend_count") ? row.getInt("friend_count") : null;
		return new UserProfileVO(socialNetwork, row.optString("uid", row.optString("id", null)),
				row.optString("name", null), row.optString("locale", null), row.optString("email", null),
				pictureUrl, row.optString("sex", row.optString("gender", null)), friendCount);
	}
}
