/*
 * Round-trips a nested map through XmlCoder and checks how values come back.
 */
package ac.mm.android.util.coder.impl;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlCoderTest {

	@Test
	public void mapBecomesElementsAndBack() {
		Map<String, Object> car = new HashMap<String, Object>();
		// <, & and > in a value must be escaped on encode and return intact on decode.
		car.put("licenseNo", "沪A<12&34>");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("orderNo", 1001);
		data.put("car", car);
		// Null values are left out of the XML, which is why only two keys come back.
		data.put("comment", null);
		XmlCoder<Object> coder = new XmlCoder<Object>();
		String xml = coder.encode(data, null);
		assertTrue(xml, xml.contains("<orderNo>1001</orderNo>") && !xml.contains("comment"));

		Map<String, Object> back = coder.decode(xml, null);
		// Numbers come back as their text.
		assertEquals("1001", back.get("orderNo"));
		assertEquals(car, back.get("car"));
		assertEquals(2, back.size());
		// Malformed XML decodes to null instead of throwing.
		assertNull(coder.decode("<map><orderNo>1</map>", null));
	}
}
