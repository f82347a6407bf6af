/*
 * Computes a version 5 name-based UUID: SHA-1 over the namespace's 16 big-endian bytes then the
 * name's UTF-8 bytes, keeping the first 16 hash bytes with version and variant bits overwritten.
 */
package fi.brinotra.bbark.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Name-based UUIDs of version 5 (RFC 4122, SHA-1); java.util.UUID only makes version 3 (MD5).
 */
public class Type5UUID {
	public static UUID nameUUIDFromNamespaceAndString(UUID namespace, String name) {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		sha1.update(ByteBuffer.allocate(16).putLong(namespace.getMostSignificantBits())
				.putLong(namespace.getLeastSignificantBits()).array());
		// digest adds the name, then hashes; the last four of the twenty bytes go unused.
		ByteBuffer hash = ByteBuffer.wrap(sha1.digest(name.getBytes(StandardCharsets.UTF_8)));
		long msb = (hash.getLong() & ~0xF000L) | 0x5000L;       // version 5
		long lsb = (hash.getLong() & ~(3L << 62)) | (1L << 63); // IETF variant
		return new UUID(msb, lsb);
	}
}
