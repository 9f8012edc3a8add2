package entities.interfaces;

import constants.SocialNetworks;

/**
 * A user's profile on a social network. A value that the network did not send is null.
 */
public interface UserProfile {

	SocialNetworks getSocialNetwork();

	String getId();

	String getName();

	String getLocale();

	String getEmail();

	String getPictureUrl();

	String getGender();

	Integer getFriendCount();
}
