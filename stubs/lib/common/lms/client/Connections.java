package lib.common.lms.client;

/** Stand-in for the LMS client library (DESIGN.md): the answer of a licence check. */
public interface Connections {

	/** 0 when a licence was granted; 3 or 20 when it has expired. */
	class ConnectionInfo {
		public int status;
	}
}
