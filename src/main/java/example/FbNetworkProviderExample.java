/*
 * Command-line run that builds one Akka ActorSystem, hands its default dispatcher to
 * FbNetwokProvider, and calls each blocking job in turn with the access token and friend id from
 * the arguments, printing every result. A job that throws does not stop the run: print records the
 * failure and the next job goes ahead. After the actor system has shut down the process exits with
 * status 1 if any job failed. The account id is generated last and only when the own profile was
 * read.
 */
package example;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.interfaces.UserProfile;

import helpers.inside.fb.FbNetwokProvider;

import java.util.concurrent.Callable;

import util.AccountIdGenerator;
import util.FbPermissions;

/**
 * Runs every job of FbNetwokProvider and prints its result. args[0] is the access token and args[1]
 * a friend's user id. The facebook.* system properties point the provider at the Graph API.
 */
public class FbNetworkProviderExample {

	/**
	 * Set by print on any failure and read only after shutdown; all jobs run on the main thread,
	 * so no other thread touches it.
	 */
	private static boolean failed;

	public static void main(String[] args) throws Exception {
		final String accessToken = args[0];
		final String friendId = args[1];
		ActorSystem system = ActorSystem.create("example");
		MessageDispatcher dispatcher = system.dispatchers().lookup("akka.actor.default-dispatcher");
		final FbNetwokProvider provider = FbNetwokProvider.getInstance(dispatcher);
		final Token token = new Token("example-account");

		print("permissions", () -> provider.checkPermissionsStatusByAccessTokenSync(accessToken,
				FbPermissions.requiredPermissionListOfString(), token));
		print("likes", () -> provider.fetchUserAllUserLikesByAccessTokenSync(accessToken, token));
		final UserProfile profile = print("own profile",
				() -> provider.fetchUserProfileByAccessTokenSync(accessToken, token));
		print("friend's profile", () -> provider.fetchUserProfileByUserIdSync(friendId, accessToken, token));
		print("friends", () -> provider.fetchUserFriendsByAccessTokenSync(accessToken, token));
		print("own subscribers", () -> provider.fetchUserSubscribersByAccessTokenSync(accessToken, token));
		print("friend's subscribers", () -> provider.fetchUserSubscribersByUserIdSync(friendId, accessToken, token));
		print("own wall posts", () -> provider.fetchUserPostsFromOwnWallByAccessTokenSync(accessToken, token));
		print("friend's wall posts",
				() -> provider.fetchUserPostsFromFriendWallByUserIdSync(friendId, accessToken, token));
		print("extended token", () -> provider.extendSocialNetworkAccessTokenSync(accessToken, token));
		// print returns null when the profile job failed, and this check keeps getId from throwing
		// a NullPointerException on it.
		if (profile != null) {
			print("account id", () -> AccountIdGenerator.createIdOnSocialNetworkWithDate(profile.getId(),
					SocialNetworks.Facebook));
		}

		// Shutdown and the wait for termination come before System.exit, so the dispatcher stops
		// in order whether or not a job failed.
		system.shutdown();
		system.awaitTermination();
		if (failed) {
			System.exit(1);
		}
	}

	/**
	 * Prints the job's result, or its exception, and returns the result or null.
	 */
	private static <T> T print(String job, Callable<T> call) {
		try {
			T result = call.call();
			System.out.println(job + ": " + result);
			return result;
		} catch (Exception e) {
			failed = true;
			System.out.println(job + " failed: " + e);
			return null;
		}
	}
}
