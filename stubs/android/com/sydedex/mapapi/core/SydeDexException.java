// Stand-in for the map SDK's checked exception.
package com.sydedex.mapapi.core;

public class SydeDexException extends Exception {
	public SydeDexException(String message) {
		super(message);
	}
}
