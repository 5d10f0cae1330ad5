package app.billing;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KeyEncoder {

	private KeyEncoder() {
	}

	/**
	 * The lowercase hex SHA-1 of the UTF-8 text: always 40 characters of [0-9a-f], the same for
	 * the same input, so it is a valid cache key and file name.
	 */
	public static String encode(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(Charset.forName("UTF-8")));
			StringBuilder key = new StringBuilder(40);
			for (byte b : digest) {
				key.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
