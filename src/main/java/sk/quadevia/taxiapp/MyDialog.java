/*
 * Builds an alert dialog whose HTML message sits in a scrolling white text view, with an optional
 * title and icon, upper-cased button labels, per-button icons and an optional auto-close
 * countdown. The constructors lead into initialize, which stores the timeout and default button
 * before any button is added, so the button setters can capture the default button's title and
 * listener. onStart finds the default button, applies icons and font sizes, and starts TimerTask
 * on a shared handler; the task relabels that button every second and, at zero, calls its listener
 * and dismisses. onStop halts the task.
 */
package sk.quadevia.taxiapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import sk.quadevia.taxiapp.MyApp.MyMessage;

public class MyDialog extends AlertDialog {

	/**
	 * Static, so every dialog posts to the same handler, which is bound to the looper of the
	 * thread that first loads this class; each dialog removes only its own task from it.
	 */
	private static Handler handler = new Handler();

	private DialogInterface.OnClickListener defaultButtonListener;
	private HashMap<Integer, Integer> buttonsIcon = new HashMap<Integer, Integer>();

	private TimerTask timerTask = new TimerTask();

	private Button btnDefault;

	private String defaultButtonTitle;
	private int timeout;
	private int countdown;
	/**
	 * A DialogInterface button id (BUTTON_POSITIVE is -1, the constructors' default) or NO_BUTTON.
	 */
	private int defaultButton;
	
	private TextView txtMessage;

	/**
	 * As defaultButton it leaves out the OK button; getButton finds nothing for it, so a countdown
	 * then only dismisses the dialog.
	 */
	public final static int NO_BUTTON = -100;

	public final static int TYPE_INFO = 0;
	public final static int TYPE_WARNING = 1;
	public final static int TYPE_QUESTION = 2;
	public final static int TYPE_NO_TITLE = 3;
	
	/**
	 * TYPE_NO_TITLE removes the title feature here, before any content is set up, as
	 * requestWindowFeature requires.
	 */
	public MyDialog(Context context, String message, int type, int timeout, int defaultButton) {
		super(context);
		switch (type) {
		case TYPE_INFO:
			initialize(context, message, R.string.info, R.drawable.ic_info, timeout, defaultButton);
			break;
		case TYPE_WARNING:
			initialize(context, message, R.string.warning, R.drawable.ic_warning, timeout, defaultButton);
			break;
		case TYPE_QUESTION:
			initialize(context, message, R.string.question, R.drawable.ic_ask, timeout, defaultButton);
			break;
		case TYPE_NO_TITLE:
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			initialize(context, message, -1, -1, timeout, defaultButton);
			break;
		default:
			break;
		}
	}

	public MyDialog(Context context, String message, int resTitle, int resImage, int timeout, int defaultButton) {
		super(context);
		initialize(context, message, resTitle, resImage, timeout, defaultButton);
	}
	
	public MyDialog(Context context, int type) {
		this(context, null, type, 0, -1);
	}

	public MyDialog(Context context, String message, int type) {
		this(context, message, type, 0, -1);
	}

	public MyDialog(Context context, String message, int type, int timeout) {
		this(context, message, type, timeout, -1);
	}
	
	public MyDialog(Context context, MyMessage message, int type, int timeout) {
		this(context, message.getMessage(), type, timeout, -1);
	}

	/**
	 * Order matters: createView must run before setMessage because the overridden setMessage
	 * writes into txtMessage, and defaultButton must be stored before setPositiveButton so the OK
	 * button is captured as the default. A null message becomes an empty string for Html.fromHtml.
	 */
	private void initialize(Context context, String message, int resTitle, int resImage, Integer timeout, int defaultButton) {

		this.timeout = timeout;
		this.defaultButton = defaultButton;
		
		if (message == null) {
			message = "";
		}

		if (resTitle != -1) {
			setTitle(context.getText(resTitle));
		}

		if (resImage != -1) {
			setIcon(resImage);
		}

		setView(createView(context));
		setMessage(message);

		if (defaultButton != NO_BUTTON) {
			// The OK listener does nothing, because AlertDialog already dismisses on a button
			// click; a later setPositiveButton call replaces both label and listener.
			setPositiveButton(context.getText(R.string.ok), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Buttons exist only after the dialog is created, so the lookup happens here; it yields
		// null for NO_BUTTON or an unset button, and then no countdown label is shown.
		btnDefault = getButton(defaultButton);

		for (Map.Entry<Integer, Integer> button : buttonsIcon.entrySet()) {
			Drawable icon = getContext().getResources().getDrawable(button.getValue());
			getButton(button.getKey()).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}

		if (getButton(BUTTON_POSITIVE) != null) {
			getButton(BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogButtonFontSize());
		}

		if (getButton(BUTTON_NEUTRAL) != null) {
			getButton(BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogButtonFontSize());
		}

		if (getButton(BUTTON_NEGATIVE) != null) {
			getButton(BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogButtonFontSize());
		}

		// Drops a run still pending from an earlier showing so two chains never tick together.
		// Example: timeout 3 shows "OK (3)", "OK (2)", "OK (1)" a second apart, then fires the
		// default listener and dismisses about three seconds after start.
		handler.removeCallbacks(timerTask);

		if (timeout > 0) {
			countdown = timeout;
			timerTask.isStop = false;
			handler.post(timerTask);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only sets a flag; an already posted callback still runs but then does nothing, until
		// onStart shows the dialog again and restarts the countdown.
		timerTask.stop();
	}

	private View createView(Context context) {

		txtMessage = new TextView(context);
		txtMessage.setPadding(5, 0, 0, 0);
		txtMessage.setTextColor(Color.WHITE);
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogTextFontSize());

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(txtMessage);

		return scrollView;

	}

	/**
	 * The default button's upper-cased label and listener are kept for the countdown, which
	 * appends the seconds left to that label; the other two setters follow the same rule.
	 */
	public MyDialog setPositiveButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text.toString().toUpperCase(), listener);

		if (this.defaultButton == DialogInterface.BUTTON_POSITIVE) {
			this.defaultButtonTitle = text.toString().toUpperCase();
			this.defaultButtonListener = listener;
		}

		return this;
	}

	public MyDialog setNegativeButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text.toString().toUpperCase(), listener);

		if (this.defaultButton == DialogInterface.BUTTON_NEGATIVE) {
			this.defaultButtonTitle = text.toString().toUpperCase();
			this.defaultButtonListener = listener;
		}

		return this;
	}

	public MyDialog setNeutralButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text.toString().toUpperCase(), listener);

		if (this.defaultButton == DialogInterface.BUTTON_NEUTRAL) {
			this.defaultButtonTitle = text.toString().toUpperCase();
			this.defaultButtonListener = listener;
		}

		return this;
	}
	
	@Override
	public void setMessage(CharSequence message) {
		// The text is parsed as HTML, so tags format it and a literal "<" starts a tag.
		txtMessage.setText(Html.fromHtml(message.toString()));
	}

	/**
	 * Only recorded here; icons are drawn in onStart, so a call made while the dialog is showing
	 * takes effect the next time it starts.
	 */
	public void setButtonIcon(int whichButton, int resDrawableId) {
		buttonsIcon.put(whichButton, resDrawableId);
	}

	// Counts down once per second, then fires the default button and closes the dialog
	private class TimerTask implements Runnable {

		private boolean isStop = false;

		public void run() {
			if (!isStop) {
				// Zero is checked before relabel and decrement, so the label reads 0 only on the
				// final run, after which countdown is -1 and nothing is posted.
				if (countdown == 0) {
					handler.removeCallbacks(this);
					if (defaultButtonListener != null) {
						defaultButtonListener.onClick(MyDialog.this, defaultButton);
					}
					dismiss();
				} else {
					handler.postDelayed(this, 1000);
				}

				if (btnDefault != null) {
					btnDefault.setText(defaultButtonTitle + " (" + countdown + ")");
				}

				countdown--;
			}
		}

		public void stop() {
			this.isStop = true;
		}
	}
}
