/*
 * Holds one user's profile on a social network; UserProfileHelper fills it from either an FQL user
 * row or a Graph object. Any field the source lacked is null, and friendCount is an Integer so
 * that a missing count stays null rather than reading as 0. Equality and hash depend only on the
 * network and the id, so sets of profiles collapse several copies of the same user into one.
 */
package entities;

import constants.SocialNetworks;

import entities.interfaces.UserProfile;

import java.util.Objects;

public class UserProfileVO implements UserProfile {

	private final SocialNetworks socialNetwork;
	private final String id;
	private final String name;
	private final String locale;
	private final String email;
	private final String pictureUrl;
	private final String gender;
	/**
	 * Null when the source row had no friend_count key.
	 */
	private final Integer friendCount;

	public UserProfileVO(SocialNetworks socialNetwork, String id, String name, String locale, String email,
			String pictureUrl, String gender, Integer friendCount) {
		this.socialNetwork = socialNetwork;
		this.id = id;
		this.name = name;
		this.locale = locale;
		this.email = email;
		this.pictureUrl = pictureUrl;
		this.gender = gender;
		this.friendCount = friendCount;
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
	public String getName() {
		return name;
	}

	@Override
	public String getLocale() {
		return locale;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPictureUrl() {
		return pictureUrl;
	}

	@Override
	public String getGender() {
		return gender;
	}

	@Override
	public Integer getFriendCount() {
		return friendCount;
	}

	/**
	 * Two profiles are equal when they are the same user on the same social network.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UserProfileVO)) {
			return false;
		}
		UserProfileVO profile = (UserProfileVO) other;
		// A profile with the same network and id but another name or email counts as equal, so a
		// HashSet keeps whichever copy was added first.
		return socialNetwork == profile.socialNetwork && Objects.equals(id, profile.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(socialNetwork, id);
	}

	@Override
	public String toString() {
		return socialNetwork + " user " + id + " (" + name + ", " + locale + ", " + email + ", " + gender
				+ ", " + pictureUrl + ", friends: " + friendCount + ")";
	}
}
