/*
 * The byte-array constructor parses a received frame, and the other constructor builds an outgoing
 * one and keeps its bytes for toByteArray. The session id is a static shared by every outgoing
 * message, so setSESSION_ID must run before frames that need it are built.
 */
package com.obtano.customer.common.domain;

import ac.mm.android.util.coder.impl.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One TCP frame, all numbers unsigned big-endian:
 * [0,2) total length including these 2 bytes; [2,4) command code (BusinessCode);
 * [4,8) status, 4 ASCII chars ("0000" ok); [8,12) seqNo; [12,44) session id, ASCII padded with
 * spaces; [44,length) body.
 */
public class AppMessage {
	private static final int HEADER_LENGTH = 44;
	private static final int SESSION_ID_LENGTH = 32;

	private static String SESSION_ID = "";

	private int cmdCode;
	private String statusCode;
	private int seqNo;
	private byte[] body;
	private byte[] frame;

	/**
	 * Reads a whole received frame, length bytes included.
	 */
	public AppMessage(byte[] frame) {
		this.frame = frame;
		ByteBuffer buffer = ByteBuffer.wrap(frame);
		buffer.position(2);
		// Masked to stay unsigned: the bytes 0x81 0x01 give 33025, not a negative short.
		cmdCode = buffer.getShort() & 0xFFFF;
		statusCode = new String(frame, 4, 4, StandardCharsets.US_ASCII);
		buffer.position(8);
		seqNo = buffer.getInt();
		// The body is a copy of everything after the 44-byte header; a header-only frame gives an
		// empty array.
		body = Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length);
	}

	/**
	 * An outgoing frame with status "0000" and the current session id.
	 */
	public AppMessage(BusinessCode businessCode, int seqNo, byte[] body) {
		this.cmdCode = businessCode.getCode();
		this.statusCode = StatusCode.SUCCESS;
		this.seqNo = seqNo;
		this.body = body;
		// copyOf cuts an id longer than 32 bytes and pads a shorter one with zeros, which the loop
		// then overwrites with spaces.
		byte[] sessionId = Arrays.copyOf(SESSION_ID.getBytes(StandardCharsets.US_ASCII), SESSION_ID_LENGTH);
		for (int i = SESSION_ID.length(); i < SESSION_ID_LENGTH; i++) {
			sessionId[i] = ' ';
		}
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + body.length);
		// Example: a 10-byte body gives a length field of 44 + 10 = 54 (0x0036).
		buffer.putShort((short) (HEADER_LENGTH + body.length)).putShort((short) cmdCode);
		buffer.put(statusCode.getBytes(StandardCharsets.US_ASCII)).putInt(seqNo);
		buffer.put(sessionId).put(body);
		frame = buffer.array();
	}

	public static void setSESSION_ID(String sessionId) {
		SESSION_ID = sessionId;
	}

	public int getCmdCode() {
		return cmdCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public int getSeqNo() {
		return seqNo;
	}

	/**
	 * The body as hex text, 2 characters per byte.
	 */
	public String getBody() {
		return ByteUtils.toHexString(body);
	}

	public String getRawHex() {
		return ByteUtils.toHexString(frame);
	}

	public byte[] toByteArray() {
		return frame;
	}
}
