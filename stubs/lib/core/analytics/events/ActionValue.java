package lib.core.analytics.events;

/** Stand-in for the maker's analytics action labels. */
public enum ActionValue {
	ExceptionIO, ExceptionSAX, Fail, LoginAttemptEmail, LoginAttemptFB, NoLoginGUest, Null, Success,
	ValidEmailFalse, ValidEmailTrue;
}
