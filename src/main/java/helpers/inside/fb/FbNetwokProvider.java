/*
 * Talks to Facebook's Graph API for the app: it builds FQL or Graph request URLs that carry the
 * caller's access token, sends them with Play's WS client, and turns the JSON replies into
 * permission maps, liked object ids, user profiles and posts. Each async method passes the
 * WS.get() future through flatMap into a Callable run on the shared static dispatcher, which
 * checks the status, parses the body and either returns the result or throws, so the returned
 * Future fails. Non-200 JSON replies go to throwExceptionDependsOnError, which maps Facebook error
 * codes to the app's exceptions. Each ...Sync method blocks on its async twin for at most 15
 * seconds. The dispatcher is fixed by the first getInstance call.
 */
package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.MessageDispatcher;

import constants.FbConstants;
import constants.SocialNetworks;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.exceptions.SocialNetworkException;
import dna.play.util.exceptions.internal.SessionHasExpiredException;
import dna.play.util.identity.Token;

import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import play.api.libs.ws.Response;
import play.api.libs.ws.WS;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Implements NetworkProvider for Facebook as a lazily built single instance; two of its by-user-id
 * operations are unsupported and always throw IllegalStateException.
 */
public class FbNetwokProvider implements NetworkProvider {

	/**
	 * Prefix for every FQL request: scheme, "://", Graph host and the /fql endpoint, ending in "?"
	 * so createFullRequestWithFql can append the query parameters directly.
	 */
	private static final String BASE_REQUEST = FbConstants.HTTPS_SCHEMA.asString() +
			"://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql?";
	
	/**
	 * Holds the one instance that getInstance creates and returns on every call.
	 */
	private static FbNetwokProvider INSTANCE;
	
	/**
	 * Static and shared by all requests: it is the execution context for both the flatMap step and
	 * the Futures.future parsing step in every async method, and it is assigned only in the
	 * constructor.
	 */
	private static MessageDispatcher dispatcher;

	/**
	 * Graph API field list requested for subscribers, so each returned user object carries these
	 * keys for UserProfileHelper to read.
	 */
	private static final String FACEBOOK_USER_PROFILE_FIELDS = "id,name,locale,gender,email,picture";
	
	/**
	 * Builds a SELECT over the permissions table for the current user, with one column per
	 * requested permission; "+" stands for a space in the URL query string.
	 */
	private static String fqlQueryFetchPermissionsStatus(List<String> permissions) {
		StringBuilder permissionStringBuilder = new StringBuilder();
		for (String eachPermission : permissions) {
			permissionStringBuilder.append(eachPermission).append(",");
		}
		// Removes the trailing comma, so ["x","y"] gives "x,y". The list must not be empty: with
		// no comma, lastIndexOf returns -1 and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");
		String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();
		return "SELECT+"+permissionString+"+from+permissions+where+uid=me()";
	}
	
	/**
	 * Selects the ids of objects the token's user liked, capped at 500 rows by LIMIT.
	 */
	private static String fqlQueryFetchAllLikesByAccessToken() {
		return "SELECT+object_id+FROM+like+WHERE+user_id=me()+LIMIT+500";
	}
	
	/**
	 * Same column list as the user-id and friends queries, so UserProfileHelper sees one row shape
	 * for all three; me() resolves to the token's owner.
	 */
	private static String fqlQueryFetchUserProfileByAccessToken() {
		return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid=me()";
	}
	
	/**
	 * The userId is concatenated unquoted into the WHERE clause, so it must be a plain numeric id
	 * for the query to stay valid.
	 */
	private static String fqlQueryFetchUserProfileByUserId(String userId) {
		return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid="+userId;
	}
	
	/**
	 * The subquery collects uid2 for every friend row whose uid1 is the current user, and the
	 * outer query loads each friend's profile columns.
	 */
	private static String fqlQueryFetchAllFriendsByAccessToken() {
		return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid+IN+(SELECT+uid2+FROM+friend+WHERE+uid1=me())";
	}
	
	/**
	 * @param allAfterDaysAgo number of days back from now.
	 * @return Facebook query string.
	 */
	private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo) {
		// The cutoff is measured from the current clock at build time, so a query built for 90
		// days covers posts newer than now minus 90 days.
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		// FQL compares created_time in Unix seconds, so milliseconds are divided by 1000 with
		// truncation: 5999 ms becomes 5 s.
		long unixTimeInSeconds = cutoff.getMillis()/1000L;
		// Keeps only posts on the user's own wall written by the user; "%3E" is the URL-encoded
		// ">" of the created_time filter, and LIMIT caps the result at 500 rows.
		String finalQuery = 
				"SELECT+post_id,+message,+likes.count,+comments.count,+comments.comment_list+" +
				"FROM+stream+WHERE+source_id=me()+AND+actor_id=me()+"+"AND+created_time+%3E+"+
				unixTimeInSeconds+"+LIMIT+500";
		return finalQuery;
	}
	
	/**
	 * @return Facebook query string.
	 */
	private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int allAfterDaysAgo) {
		// Same cutoff computation as the own-wall query: current time minus the given days,
		// truncated to whole Unix seconds.
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = cutoff.getMillis()/1000L;
		String finalQuery = 
				"SELECT+post_id,+message,+likes.count,+comments.count,+comments.comment_list+FROM+stream+" +
				"WHERE+source_id="+friendFacebookId+"+AND+actor_id="+friendFacebookId +
				"+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
		return finalQuery;
	}
	
	/**
	 * Appends q=<fql>&access_token=<token> to BASE_REQUEST. Neither value is encoded here, so the
	 * FQL builders must already supply URL-safe text ("+" for spaces, "%3E" for ">").
	 */
	private static String createFullRequestWithFql(String accessToken, String fqlRequest) {
		StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
		queryBuilder.append("q=").append(fqlRequest)
			.append("&access_token=").append(accessToken);
		return queryBuilder.toString();
	}
	
	/**
	 * The first call creates the instance and stores its dispatcher in the static field; later
	 * calls return that same instance and ignore their argument.
	 */
	public static FbNetwokProvider getInstance(MessageDispatcher messageDispatcher) {
		if (INSTANCE == null) {
			INSTANCE = new FbNetwokProvider(messageDispatcher);
			return INSTANCE;
		} else {
			return INSTANCE;
		}
	}
	
	/**
	 * Writes the static dispatcher field, so it takes effect for every async method of the single
	 * instance.
	 */
	private FbNetwokProvider(MessageDispatcher messageDispatcher) {
		dispatcher = messageDispatcher;
	}
	
	@Override
	public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(
			String socialNetworkAccessToken, final List<String> permissions,
			final Token token) {
		// With permissions ["x","y"] the FQL is "SELECT+x,y+from+permissions+where+uid=me()".
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPermissionsStatus(permissions));
		// flatMap hands the finished HTTP response to a second future, so JSON parsing and error
		// mapping run on the dispatcher instead of the WS callback thread.
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {
			@Override
			public Future<Map<String, Boolean>> apply(final Response responseWS) {
				return Futures.future(new Callable<Map<String,Boolean>>() {
					@Override
					public Map<String, Boolean> call() throws Exception {
						try {
							// On a non-200 status the body is read as a Facebook error object and
							// throwExceptionDependsOnError always throws, so the success parsing
							// below runs only for status 200. A non-JSON error body makes the
							// JSONObject constructor throw, which the catch turns into
							// ServiceException.
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Map<String, Boolean> resultMap = new HashMap<>();
							// FQL returns one row per user, and me() matches a single user, so
							// more than one row cannot be mapped to one answer and is rejected.
							if (jsonMainArr.length() > 1) {
								throw new ServiceException("Cannot parse Facebook fql response : "+object.toString(),
										token.getAccountId());
							}
							// An empty data array makes getJSONObject(0) throw JSONException,
							// reported as ServiceException by the catch below.
							JSONObject childJSONObject = jsonMainArr.getJSONObject(0);
							// Each requested permission gets an entry: 0 gives false, any other
							// integer gives true, and a missing column gives false. For ["x","y"]
							// and the row {"x":1} the result is {x=true, y=false}.
							for (String eachPermission : permissions) {
								if (childJSONObject.has(eachPermission)) {
									int perm = childJSONObject.getInt(eachPermission);
									if (perm == 0) {
										resultMap.put(eachPermission, Boolean.FALSE);
									} else {
										resultMap.put(eachPermission, Boolean.TRUE);
									}
								} else {
									resultMap.put(eachPermission, Boolean.FALSE);
								}
							}
							return resultMap;
						} catch (JSONException e) {
							// Wraps any JSON parse failure, including a missing "data" key or a
							// non-integer permission value, into ServiceException tagged with the
							// caller's account id.
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}
	
	/**
	 * Blocks the calling thread on the async version; Await.result rethrows the future's failure
	 * or throws TimeoutException after 15 seconds.
	 */
	@Override
	public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(
			String socialNetworkAccessToken, final List<String> permissions,
			final Token token) throws Exception {
		final Future<Map<String, Boolean>> awaitable = 
				checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Returns the set of liked object ids, at most 500 because of the query's LIMIT.
	 */
	@Override
	public Future<Set<String>> fetchUserAllUserLikesByAccessToken(
			String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllLikesByAccessToken());
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<String> allLikes = new HashSet<>();
							// An empty data array gives an empty set rather than an error.
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								// Rows without an object_id or with an empty one are skipped, and
								// repeated ids collapse in the HashSet.
								if (childJSONObject.has("object_id") && !childJSONObject.getString("object_id").isEmpty()) {
									allLikes.add(childJSONObject.getString("object_id"));
								}
							}
							return allLikes;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Waits up to 15 seconds for the likes set; failures of the async call are rethrown here.
	 */
	@Override
	public Set<String> fetchUserAllUserLikesByAccessTokenSync(
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<String>> awaitable = 
				fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Always throws IllegalStateException without contacting Facebook; callers must use the
	 * by-access-token variant.
	 */
	@Override
	public Set<String> fetchUserAllUserLikesByUserId(String userId,
			String socialNetworkAccessToken, final Token token) {
		throw new IllegalStateException("Unsupported operation");
	}

	/**
	 * Loads the token owner's profile via FQL and requires exactly one row in the reply.
	 */
	@Override
	public Future<UserProfile> fetchUserProfileByAccessToken(
			String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByAccessToken());
		return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
			@Override
			public Future<UserProfile> apply(final Response responseWS) {
				return Futures.future(new Callable<UserProfile>() {
					@Override
					public UserProfile call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							// Every row is converted before the count is checked, so a reply with
							// several rows still runs UserProfileHelper on each before being
							// rejected.
							List<UserProfile> profileList = new ArrayList<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								UserProfile userProfile = UserProfileHelper.constructUserProfile(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								profileList.add(userProfile);
							}
							// Any count other than one, including zero rows, raises
							// SocialNetworkException carrying the raw body; exactly one row
							// returns that profile.
							if (profileList.isEmpty() || profileList.size() != 1) {
								throw new SocialNetworkException("Can not parse user profile : response : " + responseWS.body(),
										token.getAccountId());
							}
							return profileList.get(0);
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the token owner's profile.
	 */
	@Override
	public UserProfile fetchUserProfileByAccessTokenSync(
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<UserProfile> awaitable =
				fetchUserProfileByAccessToken(socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Same flow as fetchUserProfileByAccessToken, but the FQL filters on the given uid instead of
	 * me(), so the token only authorises the call.
	 */
	@Override
	public Future<UserProfile> fetchUserProfileByUserId(String userId,
			String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByUserId(userId));
		return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
			@Override
			public Future<UserProfile> apply(final Response responseWS) {
				return Futures.future(new Callable<UserProfile>() {
					@Override
					public UserProfile call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							List<UserProfile> profileList = new ArrayList<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								UserProfile userProfile = UserProfileHelper.constructUserProfile(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								profileList.add(userProfile);
							}
							if (profileList.isEmpty() || profileList.size() != 1) {
								throw new SocialNetworkException("Can not parse user profile : response : " + responseWS.body(),
										token.getAccountId());
							}
							return profileList.get(0);
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the profile of the given user id.
	 */
	@Override
	public UserProfile fetchUserProfileByUserIdSync(String userId,
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<UserProfile> awaitable =
				fetchUserProfileByUserId(userId, socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}
	
	/**
	 * Fetches the token owner's own posts from the last 90 days, at most 500 rows, each built by
	 * PostHelper.
	 */
	@Override
	public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(
			String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromOwnWall(90));
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<Post>>() {
					@Override
					public Set<Post> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							// Posts are gathered in a HashSet, so the result has no defined order.
							Set<Post> postSet = new HashSet<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								Post postVO = PostHelper.constructPost(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								postSet.add(postVO);
							}
							return postSet;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the own-wall posts.
	 */
	@Override
	public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<Post>> awaitable =
				fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Same parsing as the own-wall fetch; the query keeps posts on the given user's wall that the
	 * same user wrote within the last 90 days.
	 */
	@Override
	public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(
			String userId, String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromFriendWall(userId, 90));
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<Post>>() {
					@Override
					public Set<Post> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<Post> postSet = new HashSet<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								Post postVO = PostHelper.constructPost(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								postSet.add(postVO);
							}
							return postSet;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the friend-wall posts.
	 */
	@Override
	public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId,
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<Post>> awaitable =
				fetchUserPostsFromFriendWallByUserId(userId, socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Uses the Graph API /me/subscribers edge rather than FQL, but the reply has the same "data"
	 * array shape, so parsing matches the FQL methods.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(
			String socialNetworkAccessToken, final Token token) {
		String url = FbConstants.HTTPS_SCHEMA.asString()+"://"+FbConstants.FACEBOOK_GRAPH_HOST.asString()+
				"/me/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS;
		// The access token goes after the fields parameter, so this URL does not use
		// createFullRequestWithFql.
		url += "&access_token="+socialNetworkAccessToken;
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<UserProfile> subscriberSet = new HashSet<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								UserProfile userProfile = UserProfileHelper.constructUserProfile(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								subscriberSet.add(userProfile);
							}
							return subscriberSet;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the token owner's subscribers.
	 */
	@Override
	public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<UserProfile>> awaitable =
				fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Targets the given user's /subscribers edge; the fields parameter is appended again below,
	 * after the token.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId,
			String socialNetworkAccessToken, final Token token) {
		String url = FbConstants.HTTPS_SCHEMA.asString()+"://"+FbConstants.FACEBOOK_GRAPH_HOST.asString()+
				"/"+userId+"/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS;
		url += "&access_token="+socialNetworkAccessToken;
		url += "&fields="+FACEBOOK_USER_PROFILE_FIELDS;
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<UserProfile> subscriberSet = new HashSet<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								UserProfile userProfile = UserProfileHelper.constructUserProfile(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								subscriberSet.add(userProfile);
							}
							return subscriberSet;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the given user's subscribers.
	 */
	@Override
	public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId,
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<UserProfile>> awaitable =
				fetchUserSubscribersByUserId(userId, socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Fetches profiles of all of the token owner's friends through the nested FQL query; an empty
	 * data array yields an empty set.
	 */
	@Override
	public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(
			String socialNetworkAccessToken, final Token token) {
		String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllFriendsByAccessToken());
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Response responseWS) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
						try {
							int statusCode = responseWS.status();
							if (statusCode != 200) {
								JSONObject object = new JSONObject(responseWS.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(responseWS.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<UserProfile> friendSet = new HashSet<>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								UserProfile userProfile = UserProfileHelper.constructUserProfile(
										childJSONObject.toString(), SocialNetworks.Facebook, token);
								friendSet.add(userProfile);
							}
							return friendSet;
						} catch (JSONException e) {
							throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the friend set.
	 */
	@Override
	public Set<UserProfile> fetchUserFriendsByAccessTokenSync(
			String socialNetworkAccessToken, final Token token) throws Exception {
		final Future<Set<UserProfile>> awaitable =
				fetchUserFriendsByAccessToken(socialNetworkAccessToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}

	/**
	 * Always throws IllegalStateException; only the access-token variant of the friends lookup is
	 * implemented.
	 */
	@Override
	public Set<UserProfile> fetchUserFriendsByUserId(String userId,
			String socialNetworkAccessToken, final Token token) {
		throw new IllegalStateException("Unsupported operation");
	}
	
	/**
	 * Exchanges a short-lived token for a longer-lived one through the token endpoint and returns
	 * a map with exactly the keys access_token and expires.
	 */
	@Override
	public Future<Map<String, String>> extendSocialNetworkAccessToken(
			String sourceShortLivedToken, final Token token) {
		// The query carries the grant type, the app id, the app secret and the short-lived token,
		// each as a name=value pair drawn from FbConstants.
		StringBuilder queryBuilder = new StringBuilder(FbConstants.HTTPS_SCHEMA.asString()+"://"+
				FbConstants.FACEBOOK_GRAPH_HOST.asString()+FbConstants.FACEBOOK_TOCKEN_PATH.asString());
		queryBuilder.append("?");
		queryBuilder.append(FbConstants.PARAM_GRANT_TYPE.asString()).append("=");
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString()).append("&");
		queryBuilder.append(FbConstants.PARAM_CLIENT_ID.asString()).append("=");
		queryBuilder.append(FbConstants.APPLICATION_ID.asString()).append("&");
		queryBuilder.append(FbConstants.PARAM_CLIENT_SECRET.asString()).append("=");
		queryBuilder.append(FbConstants.APPLICATION_SECRET.asString()).append("&");
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString()).append("=");
		queryBuilder.append(sourceShortLivedToken);
		String url = queryBuilder.toString();
		
		return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, String>>>() {
			@Override
			public Future<Map<String, String>> apply(final Response response) {
				return Futures.future(new Callable<Map<String, String>>() {
					@Override
					public Map<String, String> call() throws Exception {
						// Unlike the JSON methods, a non-200 reply is not passed to
						// throwExceptionDependsOnError; it always becomes SocialNetworkException
						// with the status and body.
						int statusCode = response.status();
						if (statusCode != 200) {
							throw new SocialNetworkException("Facebook request returned error status code : "+statusCode +
									" response : "+response.body(), token.getAccountId());
						}
						
						String responseBody = response.body();
						// The reply is read as form-encoded text, not JSON:
						// "access_token=abc&expires=60" splits into two parts.
						String[] responseArray = responseBody.split("&");
						// Fewer than two parts cannot hold both required values, so the reply is
						// rejected before any parsing.
						if (responseArray.length < 2) {
							throw new SocialNetworkException("Facebook request returned response in wrong format : "+responseBody,
									token.getAccountId());
						}
						Map<String, String> result = new HashMap<String, String>();
						// Only the access_token and expires parts are kept, with the name prefix
						// removed, so the example gives {access_token=abc, expires=60}; other
						// parts are ignored.
						for (String eachString : responseArray) {
							if (eachString.startsWith("access_token=")) {
								result.put("access_token", eachString.replaceFirst("access_token=", ""));
							} else if (eachString.startsWith("expires=")) {
								result.put("expires", eachString.replaceFirst("expires=", ""));
							}
						}
						// Both keys must have been found; a reply with two parts but one of them
						// missing is rejected here.
						if (result.get("access_token") == null || result.get("expires") == null) {
							throw new SocialNetworkException("Facebook request returned response in wrong format : "+responseBody,
									token.getAccountId());
						}
						return result;
					}
				}, dispatcher);
			}
		}, dispatcher);
	}

	/**
	 * Blocks up to 15 seconds for the exchanged token map.
	 */
	@Override
	public Map<String, String> extendSocialNetworkAccessTokenSync(
			String sourceShortLivedToken, final Token token) throws Exception {
		final Future<Map<String, String>> awaitable =
				extendSocialNetworkAccessToken(sourceShortLivedToken, token);
		return Await.result(awaitable, Duration.create(15L, TimeUnit.SECONDS));
	}
	
	// Always throws: maps a Facebook error response to the matching exception.
	private void throwExceptionDependsOnError(JSONObject object, Token token) {
		// Only error code 190 gets a specific exception: with subcode 463 it is
		// SessionHasExpiredException, and with any other or no subcode it is ForbiddenException.
		// Since this method declares no throws clause, the exception types it throws must be
		// unchecked.
		try {
			if (object.has("error")) {
				JSONObject errorObject = object.getJSONObject("error");
				if (errorObject.has("code")) {
					int code = errorObject.getInt("code");
					// Any other code, a missing code or a missing "error" object falls through to
					// the final SocialNetworkException.
					if (code == 190) {
						if (errorObject.has("error_subcode")) {
							int subcode = errorObject.getInt("error_subcode");
							if (subcode == 463) {
								throw new SessionHasExpiredException("Session has expired", token.getAccountId());
							} else {
								throw new ForbiddenException("Facebook communication failed."+errorObject.toString(),
										token.getAccountId());
							}
						} else {
							throw new ForbiddenException("Facebook communication failed."+errorObject.toString(),
									token.getAccountId());
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed error object, such as a non-integer code, is reported as
			// ServiceException instead.
			throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
		}
		// Reached for every error that is not code 190, so every call ends in an exception and the
		// callers never continue to parse a failed reply.
		throw new SocialNetworkException("Facebook request returned response in wrong format : "+object.toString(),
				token.getAccountId());
	}
}
