package constants;

/**
 * The social networks that accounts come from.
 */
public enum SocialNetworks {
	Facebook
}
