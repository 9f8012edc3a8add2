package entities.interfaces;

import constants.SocialNetworks;

import java.util.List;

/**
 * A post on a social network wall, with its likes and comments.
 */
public interface Post {

	SocialNetworks getSocialNetwork();

	String getId();

	String getMessage();

	int getLikesCount();

	int getCommentsCount();

	List<String> getComments();
}
