package lib.common.lms.client;

/** Stand-in for the LMS client library (DESIGN.md): the plain answer of an LMS call. */
public interface LmsResults {

	/** 0 when the call did its work; otherwise the LMS's code (see LmsServer). */
	class LmsResult {
		public int status;
	}
}
