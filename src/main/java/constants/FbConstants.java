package constants;

/**
 * Facebook request parts. The scheme, the Graph host and the application's id and secret are
 * settings: the system properties facebook.schema, facebook.graph.host, facebook.application.id
 * and facebook.application.secret override them.
 */
public enum FbConstants {
	HTTPS_SCHEMA("facebook.schema", "https"),
	FACEBOOK_GRAPH_HOST("facebook.graph.host", "graph.facebook.com"),
	FACEBOOK_TOCKEN_PATH(null, "/oauth/access_token"),
	PARAM_GRANT_TYPE(null, "grant_type"),
	PARAM_FB_EXCHANGE_TOKEN(null, "fb_exchange_token"),
	PARAM_CLIENT_ID(null, "client_id"),
	PARAM_CLIENT_SECRET(null, "client_secret"),
	APPLICATION_ID("facebook.application.id", ""),
	APPLICATION_SECRET("facebook.application.secret", "");

	private String property;

	private String value;

	private FbConstants(String property, String value) {
		this.property = property;
		this.value = value;
	}

	/**
	 * Returns the setting's system property when it is set, else the value.
	 */
	public String asString() {
		return property == null ? value : System.getProperty(property, value);
	}
}
