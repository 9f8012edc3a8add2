// Stand-in for Play 2.2's WS response, which Maven Central does not serve: status and body.
package play.api.libs.ws;

public class Response {

	private final int status;

	private final String body;

	public Response(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public int status() {
		return status;
	}

	public String body() {
		return body;
	}
}
