/*
 * Builds account identifiers by hashing a user id between two fixed salts with SHA-256 and
 * hex-encoding the digest, then wrapping it with the social network's enum name and the current
 * timestamp. It also derives holder ids from calendar dates.
 */
package util;

import constants.SocialNetworks;

import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.codec.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AccountIdGenerator {

    private static final String firstSalt = "FIRST_SALT_PLACEHOLDER";
    private static final String secondSalt = "SECOND_SALT_PLACEHOLDER";

    /**
     * Creates an account id from the social network user id and the social
     * network name, suffixed with the current date and time.
     *
     * @return account id
     */
    public static String createIdOnSocialNetworkWithDate(String socialNetworkUserId, SocialNetworks socialNetwork) {
        // The salted hash is deterministic for a given user id, so only the timestamp suffix makes
        // repeated calls for the same user differ.
        String id = createId(socialNetworkUserId);
        String dateTime = DateTime.now().toString();
        // Result is enum name, hex digest, a hyphen, then the ISO-8601 date-time with zone offset;
        // the 32-byte digest becomes 64 hex characters.
        return socialNetwork.name().concat(id).concat("-").concat(dateTime);
    }


    /**
     * Changing either salt, or their order around the base, changes every id this produces.
     */
    private static String createId(String base) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(firstSalt);
        buffer.append(base);
        buffer.append(secondSalt);
        try {
            final byte[] guid = buffer.toString().getBytes("UTF-8");
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(guid);
            return Base16Coder.encodeBytes(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        }
    }
    public static String createHolderId(){
        // Uses today's date in the default time zone as yyyy-MM-dd, so every call on the same day
        // returns the same id.
        return LocalDate.now().toString();
    }
    public static String createHolderIdFromDate(LocalDate localDate){
        return localDate.toString();
    }
}
