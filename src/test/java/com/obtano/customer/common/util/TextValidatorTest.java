/*
 * Plain JUnit tests of TextValidator, whose checks return a result holding a validity flag and a
 * reason text. They cover flight numbers, prefer codes and map addresses.
 */
package com.obtano.customer.common.util;

import static org.junit.Assert.*;

import ac.mm.android.map.SerializablePoiItem;

import org.junit.Test;

public class TextValidatorTest {

	@Test
	public void flightNumberIsRequiredOnlyForPickUp() {
		// An empty flight number fails only when the second argument is true, and null passes when
		// it is false. The length limit is six: MU51012, with seven characters, is rejected.
		assertFalse(TextValidator.checkFlightNo("", true).validity);
		assertTrue(TextValidator.checkFlightNo("", false).validity);
		assertTrue(TextValidator.checkFlightNo(null, false).validity);
		assertTrue(TextValidator.checkFlightNo("MU5101", true).validity);
		assertTrue(TextValidator.checkFlightNo("MU-51", false).reason.contains("字母和数字"));
		assertTrue(TextValidator.checkFlightNo("MU51012", true).reason.contains("不能超过6位"));
	}

	@Test
	public void preferCodeIsOptionalElseSixOrEightLettersAndDigits() {
		assertTrue(TextValidator.checkPreferCode(null).validity);
		assertTrue(TextValidator.checkPreferCode("WINTER").validity);
		assertTrue(TextValidator.checkPreferCode("WINTER12").validity);
		// Seven characters fail between the accepted lengths of 6 and 8, and non-Latin characters
		// fail at any length.
		assertFalse(TextValidator.checkPreferCode("WINTER1").validity);
		assertFalse(TextValidator.checkPreferCode("冬季特惠").validity);
	}

	@Test
	public void mapAddressMustBeTheTitleOfItsPoint() {
		// The address is valid only when it equals the point's title. An empty address gets its
		// own reason text, and a null point always fails.
		SerializablePoiItem point = new SerializablePoiItem("人民广场", 121473700, 31230400);
		assertTrue(TextValidator.checkMapAddress("人民广场", point).validity);
		assertEquals("地址不能为空", TextValidator.checkMapAddress("", point).reason);
		assertFalse(TextValidator.checkMapAddress("人民广场", null).validity);
		assertFalse(TextValidator.checkMapAddress("人民广场东", point).validity);
	}
}
