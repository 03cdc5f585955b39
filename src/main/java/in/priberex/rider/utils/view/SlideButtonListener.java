package in.priberex.rider.utils.view;

/**
 * Called when a SlideButton has been slid all the way to its end.
 */
public interface SlideButtonListener {
	void handleSlide();
}
