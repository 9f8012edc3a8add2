// Stand-in for Play 2.2's WS client, which Maven Central does not serve: only what the provider
// calls. get() sends a real HTTP GET through the JDK's HttpClient.
package play.api.libs.ws;

import akka.dispatch.Futures;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import scala.concurrent.Future;
import scala.concurrent.Promise;

public class WS {

	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public static WSRequestHolder url(String url) {
		return new WSRequestHolder(url);
	}

	public static class WSRequestHolder {

		private final String url;

		private WSRequestHolder(String url) {
			this.url = url;
		}

		/**
		 * The future completes with the status and body, or fails when the request fails.
		 */
		public Future<Response> get() {
			final Promise<Response> promise = Futures.promise();
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
				CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, failure) -> {
					if (failure != null) {
						promise.failure(failure);
					} else {
						promise.success(new Response(response.statusCode(), response.body()));
					}
				});
			} catch (IllegalArgumentException e) {
				promise.failure(e);
			}
			return promise.future();
		}
	}
}
