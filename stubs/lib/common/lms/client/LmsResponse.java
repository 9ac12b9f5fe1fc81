package lib.common.lms.client;

/** Stand-in for the LMS client library (DESIGN.md): the answer of a sign-in. */
public interface LmsResponse {

	class LoginResult extends LmsResults.LmsResult {
		/** The token of the session signed in. */
		public String token;
	}
}
