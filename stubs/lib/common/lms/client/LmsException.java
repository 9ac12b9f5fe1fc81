package lib.common.lms.client;

/** Stand-in for the LMS client library (DESIGN.md): an error the LMS answered with, its code and message. */
public class LmsException extends Exception {

	private final int errorCode;

	public LmsException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getCode() {
		return errorCode;
	}
}
