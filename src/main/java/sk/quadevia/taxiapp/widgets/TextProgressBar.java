/*
 * Counts down whole seconds on the main thread and paints the remaining number over the bar. start
 * sets the maximum and posts tickTask. Each tick shows remaining as both progress and text, then
 * decrements it and reposts itself a second later. At zero it calls the listener once and stops.
 * hide cancels the pending tick.
 */
package sk.quadevia.taxiapp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Progress bar s textom: odpocitava sekundy od start(seconds) do nuly,
 * zobrazuje zostavajuci cas a pri nule zavola ITimeoutListener.
 */
public class TextProgressBar extends ProgressBar {

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ITimeoutListener timeoutListener;
	private String text = "";
	private int remaining;
	private Paint textPaint;

	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			setProgress(remaining);
			setText(String.valueOf(remaining));
			if (remaining <= 0) {
				// Cas vyprsal
				if (timeoutListener != null) timeoutListener.timeout();
			} else {
				remaining--;
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setTextSize(20f);
	}

	/**
	 * Zobrazi progress a spusti odpocitavanie
	 *
	 * @param seconds
	 */
	public void start(int seconds) {
		// Removing any pending tick first keeps a repeated start from running two countdowns. For
		// start(3), the bar shows 3 at once, then 2, 1 and 0 a second apart, and timeout fires
		// after about three seconds.
		mHandler.removeCallbacks(tickTask);
		remaining = seconds;
		setMax(seconds);
		setVisibility(View.VISIBLE);
		mHandler.post(tickTask);
	}

	/**
	 * Zastavi odpocitavanie a skryje progress
	 */
	public void hide() {
		mHandler.removeCallbacks(tickTask);
		setVisibility(View.GONE);
	}

	public void setTimeoutListener(ITimeoutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	/**
	 * @param size velkost textu v sp
	 */
	public void setTextSize(float size) {
		// Converts sp to pixels using the display metrics.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
		invalidate();
	}

	private void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// text v strede
		float y = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2, y, textPaint);
	}
}
