package lib.core.analytics.events;

/** Stand-in for the maker's analytics event names: the events this app reports. */
public enum AnalyticsEvent {
	ClickBack, ClickBackOrHomeToExitSpalshScreen, ClickEmail, ClickFacebook, ClickGuest, ClickLesson,
	ClickLesson_first, ClickLockedItem, ClickLogin, ClickMoreBanner, ClickStart, CloseFromBanner,
	DownloadStateFailed, DownloadStateFinished, DownloadStateStarted, ListeningActionListen,
	MiscClickToSelectTranslation, MiscSelectedLanguage, MiscSplashScreenLoaded,
	NavigationClickBackLesson, NavigationClickLesson, NavigationClickLockedItem,
	NavigationClickLockedSpeakItem, NavigationClickNextFromListen, NavigationClickNextFromReview,
	PurchaseActionClickBackFromShop, PurchaseActionClickSmallShop, PurchaseActionSelectContent,
	QuizContinueAfterQuiz, QuizGoToNext, QuizPause, QuizRestart, QuizResume, QuizShareLevelSuccess,
	QuizStart, Shop, SpeakingActionFailedToRecognize, SpeakingActionFinishedRecording,
	SpeakingActionPlayVideo, SpeakingActionRecognized, SpeakingActionReviewClickToHearYourself,
	SpeakingActionReviewClickToListen, SpeakingActionReviewClickToRecord, SpeakingActionScored,
	SpeakingActionSpeak, SpeakingActionStartRecording, SpeakingActionStarted, UserProfileLogin,
	UserProfileRegister, UserProfileRegisterLoginException, UserProfileResetPassword;
}
