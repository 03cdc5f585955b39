package in.priberex.rider.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-confirm control. Releasing the thumb at the end of the track calls the listener;
 * releasing it anywhere else does nothing. Either way the thumb springs back to the start.
 */
public class SlideButton extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	private SlideButtonListener listener;

	public SlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(this);
	}

	public void setSlideButtonListener(SlideButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		boolean slid = getProgress() >= getMax();
		setProgress(0);
		if (slid && listener != null) {
			listener.handleSlide();
		}
	}
}
