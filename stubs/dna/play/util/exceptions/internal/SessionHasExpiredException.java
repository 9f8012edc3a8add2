// Stand-in for the maker's dna.play.util library, which no registry serves: the social network's
// access token has expired.
package dna.play.util.exceptions.internal;

import dna.play.util.exceptions.ServiceException;

public class SessionHasExpiredException extends ServiceException {

	public SessionHasExpiredException(String message, String accountId) {
		super(message, accountId);
	}
}
