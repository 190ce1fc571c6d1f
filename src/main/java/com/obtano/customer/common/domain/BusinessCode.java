/*
 * Maps the 16-bit command field of a frame to named constants; in the listed codes, a set 0x8000
 * bit marks the response form.
 */
package com.obtano.customer.common.domain;

/**
 * Command codes of the TCP frames (AppMessage). MO = sent first by the phone, MT = pushed by the
 * server; a push arrives as *_RESP and the phone acknowledges it with the matching *_REQ.
 */
public enum BusinessCode {
	MO_CONNECT_CUSTOMER_REQ(0x0101),
	MO_CONNECT_CUSTOMER_RESP(0x8101),
	MO_PULSE_CUSTOMER_REQ(0x0102),
	MO_PULSE_CUSTOMER_RESP(0x8102),
	MT_UPDATE_ROUTE_RESP(0x8201),
	MT_NOTIFY_DISPATCH_REQ(0x0202),
	MT_NOTIFY_DISPATCH_RESP(0x8202),
	MT_NOTIFY_RIDE_REQ(0x0203),
	MT_NOTIFY_RIDE_RESP(0x8203),
	MT_LOAD_CUSTOMER_REQ(0x0204),
	MT_LOAD_CUSTOMER_RESP(0x8204),
	MT_UNLOAD_CUSTOMER_REQ(0x0205),
	MT_UNLOAD_CUSTOMER_RESP(0x8205),
	/**
	 * -1 can never match a parsed command, because AppMessage reads the field as 0 to 65535.
	 */
	UNKNOWN(-1);

	private final int code;

	private BusinessCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * UNKNOWN for a code not listed, never null.
	 */
	public static BusinessCode codeOf(int code) {
		// Linear scan over all constants; the first match wins.
		for (BusinessCode businessCode : values()) {
			if (businessCode.code == code) {
				return businessCode;
			}
		}
		return UNKNOWN;
	}
}
