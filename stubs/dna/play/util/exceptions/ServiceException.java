// Stand-in for the maker's dna.play.util library, which no registry serves: an unchecked service
// failure that keeps the account id it happened for.
package dna.play.util.exceptions;

public class ServiceException extends RuntimeException {

	private final String accountId;

	public ServiceException(String message, String accountId) {
		super(message);
		this.accountId = accountId;
	}

	public ServiceException(String message, Throwable cause, String accountId) {
		super(message, cause);
		this.accountId = accountId;
	}

	public String getAccountId() {
		return accountId;
	}
}
