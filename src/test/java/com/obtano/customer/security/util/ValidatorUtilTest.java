/*
 * Checks ValidatorUtil.validateEmail on a plain EditText. valid puts the string in a new field and
 * validates it with a fresh Validator. The address with dot, plus, underscore, percent and hyphen
 * in the local part and a two-level domain is accepted. Blank input is rejected and toasts the
 * email hint. A missing top-level part, a space, a non-ASCII character and a one-letter top-level
 * part are also rejected.
 */
package com.obtano.customer.security.util;

import static org.junit.Assert.*;

import ac.mm.android.util.security.Validator;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-mail rule the account activation check uses. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorUtilTest {

	private static boolean valid(String email) {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setText(email);
		return ValidatorUtil.validateEmail(RuntimeEnvironment.getApplication(), field, new Validator());
	}

	@Test
	public void emailNeedsALocalPartADomainAndATopLevelPart() {
		assertTrue(valid("a.b+c_d%e-f@mail.example.cn"));
		assertFalse(valid("   "));
		// Only the blank case checks the toast, so the assertion must come straight after that
		// call.
		assertEquals(RuntimeEnvironment.getApplication().getString(com.obtano.customer.R.string.email_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(valid("ab@example"));
		assertFalse(valid("a b@example.com"));
		assertFalse(valid("张@example.com"));
		assertFalse(valid("ab@example.c"));
	}
}
