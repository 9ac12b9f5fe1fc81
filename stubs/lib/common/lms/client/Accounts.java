package lib.common.lms.client;

import java.util.ArrayList;

/** Stand-in for the LMS client library (DESIGN.md): the account an LMS sign-in answers with. */
public interface Accounts {

	/** A signed-in account: its session, its languages and where its units' metadata lies. */
	class AccountInfo {
		/** 0 ok, 1 accepted, 3 licence expired, 20 subscription licence expired. */
		public int status;
		public long userId;
		public String userName;
		public String sessionId;
		public String credentialKey;
		public String credentialSecret;
		/** The session's expiry on the server's clock, and the server's time when it answered. */
		public String serverTime;
		public String clientTime;
		public ArrayList<String> languages = new ArrayList<String>();
		public String licenseSignature;
		/** Where the account's units metadata lies (metadataUrl, under the name the connector reads). */
		public String units;
		public String metadataUrl;
		/** The version of that metadata; null when the metadata names it itself. */
		public String metadataVersion;
		/** The vendor whose account this is; 0, the LMS's own, for every account here. */
		public int vendorId;

		/** Whether the sign-in opened a session. */
		public boolean isValid() {
			return sessionId != null && !sessionId.isEmpty();
		}
	}
}
