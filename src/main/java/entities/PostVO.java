/*
 * Holds one wall post's network, id, text, like and comment counts and comment texts in final
 * fields; PostHelper builds it from an FQL stream row. Equality and hash use only the network and
 * the id, so a set of PostVO values keeps one entry per post even when two copies differ in
 * message or counts.
 */
package entities;

import constants.SocialNetworks;

import entities.interfaces.Post;

import java.util.List;
import java.util.Objects;

public class PostVO implements Post {

	private final SocialNetworks socialNetwork;
	private final String id;
	private final String message;
	private final int likesCount;
	private final int commentsCount;
	/**
	 * Kept by reference as the constructor received it, so later changes the caller makes to that
	 * list show through getComments.
	 */
	private final List<String> comments;

	public PostVO(SocialNetworks socialNetwork, String id, String message, int likesCount, int commentsCount,
			List<String> comments) {
		this.socialNetwork = socialNetwork;
		this.id = id;
		this.message = message;
		this.likesCount = likesCount;
		this.commentsCount = commentsCount;
		this.comments = comments;
	}

	@Override
	public SocialNetworks getSocialNetwork() {
		return socialNetwork;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getLikesCount() {
		return likesCount;
	}

	@Override
	public int getCommentsCount() {
		return commentsCount;
	}

	@Override
	public List<String> getComments() {
		return comments;
	}

	/**
	 * Two posts are equal when they are the same post on the same social network.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PostVO)) {
			return false;
		}
		PostVO post = (PostVO) other;
		// The enum is compared with == and the id with Objects.equals, so two posts with null ids
		// on the same network are equal, and message and counts never matter.
		return socialNetwork == post.socialNetwork && Objects.equals(id, post.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(socialNetwork, id);
	}

	@Override
	public String toString() {
		return socialNetwork + " post " + id + " \"" + message + "\" (likes: " + likesCount + ", comments: "
				+ commentsCount + " " + comments + ")";
	}
}
