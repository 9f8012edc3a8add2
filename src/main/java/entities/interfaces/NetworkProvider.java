/*
 * Contract for reading one user's permissions, likes, profile, friends, subscribers and wall posts
 * from a social network, and for exchanging a short-lived access token for a longer-lived one.
 * Most reads come in pairs: one returns a Scala Future and a Sync twin returns the value directly
 * and may throw. Only two reads, likes by user id and friends by user id, have a blocking form
 * alone and declare no checked exception. ByAccessToken forms read the token's own user and
 * ByUserId forms read another user through the same token; every method also takes the caller's
 * Token.
 */
package entities.interfaces;

import dna.play.util.identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 * Reads a user's data from a social network. Each async call has a Sync variant that waits for it.
 */
public interface NetworkProvider {

	/**
	 * The map is keyed by each asked permission; in the tests a value is true only for a
	 * permission the user granted.
	 */
	Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(
			String socialNetworkAccessToken, List<String> permissions, Token token);

	Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(
			String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception;

	/**
	 * The set holds the ids of the liked objects as strings, such as 5001 and 5002 in the test
	 * data.
	 */
	Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, Token token);

	Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

	/**
	 * Blocking only, with no Future twin and no checked exception in its signature.
	 */
	Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token);

	Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, Token token);

	UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

	Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, Token token);

	UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token)
			throws Exception;

	Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, Token token);

	Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token)
			throws Exception;

	Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken,
			Token token);

	Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token)
			throws Exception;

	Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, Token token);

	Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token)
			throws Exception;

	Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken,
			Token token);

	Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token)
			throws Exception;

	Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, Token token);

	Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token)
			throws Exception;

	Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token);

	/**
	 * The map holds the fields of the exchange answer; the tests read access_token and expires
	 * from it.
	 */
	Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, Token token);

	Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token)
			throws Exception;
}
