package lib.review.prompt.callbacks;

/**
 * Stand-in for the maker's review prompt library: what the rating prompt tells the screen that
 * hosts it, the rating given (1 to 5, with a text), or the screen's next or retry chosen from it.
 */
public interface ReviewListener {

	void onReviewResult(int rating, String reviewText);

	void onNextAction();

	void onRetryAction();
}
