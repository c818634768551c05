/*
 * Checks Utils.ValidationEngine's rules for email, password, user name and password confirmation,
 * and Utils.sha1Hash. Every refused check must carry a non-empty message for its form field.
 */
package com.synerel.ableroad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synerel.ableroad.AbleRoadTestRunner;
import com.synerel.ableroad.utils.Utils.ValidationEngine.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The form checks of the login, sign-up and password screens, and the password hash they send. */
@RunWith(AbleRoadTestRunner.class)
public class UtilsTest {

	private final Utils.ValidationEngine ve = new Utils().validationEngine;

	@Test
	public void validationEngineChecksEmailPasswordUserNameAndConfirmation() {
		// The refusals cover a blank or @-less email, nothing after the @, an empty password, user
		// names of 2 or 16 characters or with a space, and a confirmation that differs only in
		// case.
		for (ValidationResult refused : new ValidationResult[] { ve.emailIsValid("  "), ve.emailIsValid("alice.example.com"),
				ve.emailIsValid("alice@"), ve.passwordIsValid(""), ve.userNameIsValid("ab"),
				ve.userNameIsValid("a234567890123456"), ve.userNameIsValid("al ice"), ve.confirmIsValid("Secret1", "secret1") }) {
			assertFalse(refused.getValid());
			assertFalse("a message for the field", refused.getMessage().isEmpty());
		}
		// User names of 3 and 15 characters with _ and - pass, so the allowed length is 3 to 15.
		// Any non-empty password passes.
		for (ValidationResult passed : new ValidationResult[] { ve.emailIsValid("alice.w-1@example.com"), ve.passwordIsValid("1"),
				ve.userNameIsValid("abc"), ve.userNameIsValid("alice_w-2345678"), ve.confirmIsValid("Secret1", "Secret1") })
			assertTrue(passed.getValid());
	}

	@Test
	public void sha1HashIsTheLowerCaseHexTheServiceStores() {
		// The hash is the SHA-1 digest as 40 lower-case hex digits, here of empty input.
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Utils.sha1Hash(""));
		// alice's stored hash in the service's data
		assertEquals("15a10b32e0d2a9b7afc65eb3244f2ed35cab21ee", Utils.sha1Hash("Secret123"));
	}
}
