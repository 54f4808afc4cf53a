/*
 * Round-trips text through encryption, once with the built-in password and once with a given one.
 */
package cz.quararia.platform.security.authn.internal;

import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleEncryptionToolTest {

	@Test
	public void encryptsWithBuiltInOrGivenPassword() {
		String encrypted = SimpleEncryptionTool.encrypt("secret data");
		assertTrue(SimpleEncryptionTool.isEncrypted(encrypted));
		assertFalse(SimpleEncryptionTool.isEncrypted("secret data"));
		assertEquals("secret data", SimpleEncryptionTool.decrypt(encrypted));

		String withPassword = SimpleEncryptionTool.encrypt("secret data", "password");
		assertEquals("secret data", SimpleEncryptionTool.decrypt(withPassword, "password"));
		// Decrypting with the built-in password a text encrypted under another password may throw
		// or give other text; both pass.
		try {
			assertNotEquals("secret data", SimpleEncryptionTool.decrypt(withPassword));
		} catch(RuntimeException e) {
			// wrong password
		}
	}
}
