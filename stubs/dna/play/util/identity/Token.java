// Stand-in for the maker's dna.play.util library, which no registry serves: the caller's identity,
// of which the provider reads the account id.
package dna.play.util.identity;

public class Token {

	private final String accountId;

	public Token(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return accountId;
	}
}
