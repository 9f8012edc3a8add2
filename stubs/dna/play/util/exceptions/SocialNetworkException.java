// Stand-in for the maker's dna.play.util library, which no registry serves: the social network
// answered with an error or in a wrong format.
package dna.play.util.exceptions;

public class SocialNetworkException extends ServiceException {

	public SocialNetworkException(String message, String accountId) {
		super(message, accountId);
	}
}
