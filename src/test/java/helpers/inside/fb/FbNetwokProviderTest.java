/*
 * Integration tests that start GraphStandIn on a free loopback port and load it with the sample
 * data file. They point FbNetwokProvider at that server through the facebook.* system properties
 * and check each blocking job against the data. All tests share one server and one provider, and
 * tok-ann is the token of user 1001, whose profile, likes, friends and posts the assertions
 * expect. The wrong-secret test changes a property while the run is going and restores it
 * afterwards, so the order in which tests run does not matter.
 */
package helpers.inside.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import akka.actor.ActorSystem;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.exceptions.SocialNetworkException;
import dna.play.util.exceptions.internal.SessionHasExpiredException;
import dna.play.util.identity.Token;

import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import facebook.GraphStandIn;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.FbPermissions;

/**
 * Runs each job against the Graph stand-in loaded with stubs/facebook/sample-data.json.
 */
public class FbNetwokProviderTest {

	private static final String ANN = "tok-ann";

	private static final Token TOKEN = new Token("account-1");

	private static HttpServer graph;

	private static ActorSystem system;

	private static FbNetwokProvider provider;

	@BeforeClass
	public static void startProviderAgainstGraphStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// for facebook.graph.host.
		graph = GraphStandIn.start("stubs/facebook/sample-data.json", 0);
		// Plain http, because the server is a com.sun HttpServer without TLS.
		System.setProperty("facebook.schema", "http");
		System.setProperty("facebook.graph.host", "127.0.0.1:" + graph.getAddress().getPort());
		// These must equal the application id and secret in the data file, or the server refuses
		// the token exchange.
		System.setProperty("facebook.application.id", "app-1");
		System.setProperty("facebook.application.secret", "s3cret");
		system = ActorSystem.create("test");
		provider = FbNetwokProvider.getInstance(system.dispatchers().lookup("akka.actor.default-dispatcher"));
	}

	@AfterClass
	public static void stop() {
		system.shutdown();
		graph.stop(0);
	}

	@Test
	public void permissionsAreTrueOnlyWhenGranted() throws Exception {
		assertEquals(ImmutableMap.of("user_subscriptions", false, "friends_subscriptions", false, "user_likes", true,
				"friends_likes", false, "read_stream", true),
				provider.checkPermissionsStatusByAccessTokenSync(ANN, FbPermissions.requiredPermissionListOfString(), TOKEN));
	}

	@Test
	public void likes() throws Exception {
		assertEquals(ImmutableSet.of("5001", "5002"), provider.fetchUserAllUserLikesByAccessTokenSync(ANN, TOKEN));
	}

	@Test
	public void ownProfile() throws Exception {
		UserProfile profile = provider.fetchUserProfileByAccessTokenSync(ANN, TOKEN);
		// The trailing 2 is the friend count, which the server derives from the length of the
		// user's friends list; it matches the two friends, 1002 and 1003, in the friends test.
		assertEquals("1001 Ann en_US ann@example.org http://img/1001.jpg female 2", describe(profile)
				+ " " + profile.getFriendCount());
	}

	@Test
	public void profileByUserId() throws Exception {
		UserProfile profile = provider.fetchUserProfileByUserIdSync("1002", ANN, TOKEN);
		assertEquals("1002 Bob de_DE bob@example.org http://img/1002.jpg male 1", describe(profile)
				+ " " + profile.getFriendCount());
	}

	@Test
	public void friends() throws Exception {
		assertEquals(ImmutableSet.of("1002", "1003"), ids(provider.fetchUserFriendsByAccessTokenSync(ANN, TOKEN)));
	}

	@Test
	public void ownSubscribersComeFromGraphObjects() throws Exception {
		// The subscriber objects omit a field the user lacks, so Cid's email stays null and
		// describe prints it as null.
		Set<String> subscribers = new HashSet<>();
		for (UserProfile profile : provider.fetchUserSubscribersByAccessTokenSync(ANN, TOKEN)) {
			subscribers.add(describe(profile));
		}
		assertEquals(ImmutableSet.of("1002 Bob de_DE bob@example.org http://img/1002.jpg male",
				"1003 Cid fr_FR null http://img/1003.jpg male"), subscribers);
	}

	@Test
	public void subscribersByUserId() throws Exception {
		assertEquals(ImmutableSet.of("1001"), ids(provider.fetchUserSubscribersByUserIdSync("1002", ANN, TOKEN)));
	}

	@Test
	public void ownWallPostsOfTheLast90DaysWrittenByTheUser() throws Exception {
		Set<String> posts = new HashSet<>();
		for (Post post : provider.fetchUserPostsFromOwnWallByAccessTokenSync(ANN, TOKEN)) {
			posts.add(post.getId() + " " + post.getMessage() + " " + post.getLikesCount() + " "
					+ post.getCommentsCount() + " " + post.getComments());
		}
		// Likes and comments arrive nested as likes.count and comments.comment_list; a post
		// without them gets counts of 0 and an empty list.
		assertEquals(ImmutableSet.of("1001_1 hello 2 2 [nice, yes]", "1001_2 weekend 0 0 []"), posts);
	}

	@Test
	public void friendWallPosts() throws Exception {
		Set<String> ids = new HashSet<>();
		for (Post post : provider.fetchUserPostsFromFriendWallByUserIdSync("1002", ANN, TOKEN)) {
			ids.add(post.getId());
		}
		assertEquals(ImmutableSet.of("1002_1"), ids);
	}

	@Test
	public void exchangedTokenReadsTheSameUser() throws Exception {
		// The exchanged token is new and the server registers it for the same user, so reading the
		// profile with it must give 1001; 5184000 is 60 days in seconds, 60 × 24 × 3600.
		Map<String, String> exchanged = provider.extendSocialNetworkAccessTokenSync(ANN, TOKEN);
		assertEquals("5184000", exchanged.get("expires"));
		assertEquals("1001", provider.fetchUserProfileByAccessTokenSync(exchanged.get("access_token"), TOKEN).getId());
	}

	@Test
	public void errorCodesBecomeTheirExceptions() {
		// The server answers an expired token with code 190 and subcode 463, an unknown token with
		// 190 alone and a missing user with 803; each case expects its own exception type.
		assertThrows(SessionHasExpiredException.class, () -> provider.fetchUserAllUserLikesByAccessTokenSync("tok-old", TOKEN));
		assertThrows(ForbiddenException.class, () -> provider.fetchUserFriendsByAccessTokenSync("tok-unknown", TOKEN));
		assertThrows(SocialNetworkException.class, () -> provider.fetchUserSubscribersByUserIdSync("999", ANN, TOKEN));
	}

	@Test
	public void missingProfileAndWrongSecretGiveSocialNetworkException() {
		assertThrows(SocialNetworkException.class, () -> provider.fetchUserProfileByUserIdSync("999", ANN, TOKEN));
		// The test relies on the secret being read again at call time; the finally puts it back so
		// tests that run later can still exchange tokens.
		System.setProperty("facebook.application.secret", "wrong");
		try {
			assertThrows(SocialNetworkException.class, () -> provider.extendSocialNetworkAccessTokenSync(ANN, TOKEN));
		} finally {
			System.setProperty("facebook.application.secret", "s3cret");
		}
	}

	/**
	 * Joins the profile fields with spaces; a missing field prints as null.
	 */
	private static String describe(UserProfile profile) {
		return profile.getId() + " " + profile.getName() + " " + profile.getLocale() + " " + profile.getEmail() + " "
				+ profile.getPictureUrl() + " " + profile.getGender();
	}

	private static Set<String> ids(Set<UserProfile> profiles) {
		Set<String> ids = new HashSet<>();
		for (UserProfile profile : profiles) {
			ids.add(profile.getId());
		}
		return ids;
	}
}
