/*
 * A random UUID as 32 hex characters, with its four dashes removed.
 */
package quararix.util;

import java.util.UUID;

public class UUIDGenerator {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
