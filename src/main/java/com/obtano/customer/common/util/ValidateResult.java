/*
 * Defaults to valid with an empty reason; failing checks overwrite both fields.
 */
package com.obtano.customer.common.util;

public class ValidateResult {
	public boolean validity;
	public String reason;

	public ValidateResult() {
		this.validity = true;
		this.reason = "";
	}
}
