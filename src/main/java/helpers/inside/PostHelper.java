package helpers.inside;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.PostVO;
import entities.interfaces.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostHelper {

	/**
	 * Builds a post from an FQL stream row: post_id, message, likes as {"count":n} and comments as
	 * {"count":n,"comment_list":[{"text":...},...]}. Missing counts are 0.
	 *
	 * @throws JSONException when json is malformed.
	 */
	public static Post constructPost(String json, SocialNetworks socialNetwork, Token token) throws JSONException {
		JSONObject row = new JSONObject(json);
		JSONObject likes = row.optJSONObject("likes");
		JSONObject comments = row.optJSONObject("comments");
		int commentsCount = 0;
		List<String> commentTexts = new ArrayList<>();
		if (comments != null) {
			commentsCount = comments.optInt("count");
			JSONArray commentList = comments.optJSONArray("comment_list");
			for (int i = 0; commentList != null && i < commentList.length(); i++) {
				commentTexts.add(commentList.getJSONObject(i).optString("text", null));
			}
		}
		return new PostVO(socialNetwork, row.optString("post_id", null), row.optString("message", null),
				likes == null ? 0 : likes.optInt("count"), commentsCount, commentTexts);
	}
}
