package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): a failed Facebook call. */
public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
