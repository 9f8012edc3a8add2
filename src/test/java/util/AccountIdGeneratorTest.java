/*
 * Checks AccountIdGenerator's id format: the network name, then 64 lowercase hex characters that
 * repeat for one user id and differ between user ids, then a hyphen. It also checks that a holder
 * id is the date written as year-month-day.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import org.joda.time.LocalDate;
import org.junit.Test;

public class AccountIdGeneratorTest {

	@Test
	public void idHashesTheUserIdBeforeTheDate() {
		String hash = hashOf(AccountIdGenerator.createIdOnSocialNetworkWithDate("1001", SocialNetworks.Facebook));
		assertTrue(hash, hash.matches("[0-9a-f]{64}"));
		assertEquals(hash, hashOf(AccountIdGenerator.createIdOnSocialNetworkWithDate("1001", SocialNetworks.Facebook)));
		assertNotEquals(hash, hashOf(AccountIdGenerator.createIdOnSocialNetworkWithDate("1002", SocialNetworks.Facebook)));
	}

	@Test
	public void holderIdIsTheDate() {
		assertEquals("2026-03-05", AccountIdGenerator.createHolderIdFromDate(new LocalDate(2026, 3, 5)));
	}

	private static String hashOf(String id) {
		assertTrue(id, id.startsWith("Facebook"));
		// Takes the text between the network name and the first hyphen, which lowercase hex never
		// contains.
		return id.substring("Facebook".length(), id.indexOf('-'));
	}
}
