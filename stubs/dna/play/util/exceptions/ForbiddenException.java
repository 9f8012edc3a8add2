// Stand-in for the maker's dna.play.util library, which no registry serves: the social network
// refused the access token.
package dna.play.util.exceptions;

public class ForbiddenException extends ServiceException {

	public ForbiddenException(String message, String accountId) {
		super(message, accountId);
	}
}
