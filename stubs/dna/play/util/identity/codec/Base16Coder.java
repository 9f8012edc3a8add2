// Stand-in for the maker's dna.play.util library, which no registry serves: hex encoding.
package dna.play.util.identity.codec;

public class Base16Coder {

	/**
	 * Returns the lowercase hex text of bytes, two characters a byte.
	 */
	public static String encodeBytes(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte eachByte : bytes) {
			hex.append(String.format("%02x", eachByte & 0xff));
		}
		return hex.toString();
	}
}
