package constants;

/**
 * Facebook request parts. The scheme, the Graph host and the application's id and secret are
 * settings: the system properties facebook.schema, facebook.graph.host, facebook.application.id
 * and facebook.application.secret override them when this class loads.
 */
public enum FbConstants {
	HTTPS_SCHEMA(System.getProperty("facebook.schema", "https")),
	FACEBOOK_GRAPH_HOST(System.getProperty("facebook.graph.host", "graph.facebook.com")),
	FACEBOOK_TOCKEN_PATH("/oauth/access_token"),
	PARAM_GRANT_TYPE("grant_type"),
	PARAM_FB_EXCHANGE_TOKEN("fb_exchange_token"),
	PARAM_CLIENT_ID("client_id"),
	PARAM_CLIENT_SECRET("client_secret"),
	APPLICATION_ID(System.getProperty("facebook.application.id", "")),
	APPLICATION_SECRET(System.getProperty("facebook.application.secret", ""));

	private String value;

	private FbConstants(String value) {
		this.value = value;
	}

	public String asString() {
		return value;
	}
}
