/*
 * Shows unread inbox messages one at a time from a list that is filled from the inbox table once
 * the bound service connects, and keeps ringing until the driver acts. nextMessage() takes the
 * message at the end of the list, fills the text views, speaks it and restarts soundTask on
 * mHandler. removeActiveMessage() stamps that message read, drops it and calls nextMessage()
 * again, which finishes the activity when nothing is left. The OK and reply buttons go through
 * sendNotification(), which reports the message read once and stops the ringing. The ViewSwitcher
 * flips between the message view (child 0) and the reply editor (child 1), and that choice
 * survives recreation through the "show_reply" flag.
 */
package sk.quadevia.taxiapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cz.talriria.bor3.CommLib;

import java.util.ArrayList;
import java.util.Date;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

public class MessagePreviewActivity extends BindServiceActivity {

	private static final String TTS_START_SOUND_TASK = "TTS_START_SOUND_TASK";
	/**
	 * Floor in milliseconds for the ringing interval; soundTask never shortens soundInterval below
	 * it.
	 */
	private static final long MINIMUM_INTERVAL = 3000;
	/**
	 * Starting delay in milliseconds between rings, restored by restartSoundNotification() for
	 * each new message.
	 */
	private static final long INTERVAL_SOUND = 10000;

	/**
	 * Unread messages waiting to be shown; the active one is the last element, and removal also
	 * takes the last element, so activeMessage and the list stay in step.
	 */
	private ArrayList<InboxMessage> messages = new ArrayList<InboxMessage>();
	private InboxMessage activeMessage;

	private TextView txtSender;
	private TextView txtDateSent;
	private TextView txtDateReceipt;
	private TextView txtMessage;
	private ViewSwitcher switcher;
	private EditText editAnswer;
	private Button btnOk;
	private Button btnSendMessage;
	private Button btnPlay;
	private Button btnReply;

	private String[] answers;
	private AlertDialog.Builder dialogAnswers;

	private long soundInterval = INTERVAL_SOUND;
	/**
	 * Repeating ring: each run reposts itself before anything else, so it keeps going until
	 * removeCallbacks() in sendNotification(), onStop() or restartSoundNotification() stops it.
	 */
	private Runnable soundTask = new Runnable() {

		// Counts rings down to the next spoken reminder; restartSoundNotification() does not reset
		// it, so it carries over between messages. Starting from 4, the text is spoken on the
		// fifth ring and then on every fourth ring after that (ninth, thirteenth and so on).
		private int iWarningCountdown = 4;

		@Override
		public void run() {
			mHandler.postDelayed(this, soundInterval);

			// While TTS is still speaking the ring is skipped and neither the interval nor the
			// countdown changes, but the next run is already scheduled.
			if (MyApp.mTTS != null && MyApp.mTTS.isSpeaking())
				return;

			MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.BELL);

			// Example: at 10000 ms one percent is 100, so the next interval is 9000, then 8100,
			// then 7290, and so on until it is clamped at 3000; the floor of 1 only matters for
			// intervals under 100 ms.
			int onePercent = (int) (soundInterval / 100);
			if (onePercent <= 0)
				onePercent = 1;

			Log.w("ring", "1% = " + onePercent);

			// each ring shortens the interval by 10 %, down to the minimum
			soundInterval = soundInterval - (onePercent * 10);
			if (soundInterval < MINIMUM_INTERVAL)
				soundInterval = MINIMUM_INTERVAL;

			// powiedz aj samotnu spravu, kazdu 4-tu notifikaciu
			if (iWarningCountdown == 0) {
				MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_MESSAGE);
				MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString());
				iWarningCountdown = 4;
			}

			iWarningCountdown--;
		}
	};

	/**
	 * In-memory copy of one inbox row; isUnread starts true and sendNotification() clears it, so
	 * the read report is sent at most once per message.
	 */
	protected class InboxMessage {
		private long id;
		private long dispatcherId;
		private String dispatcherName;
		private long serverId;
		private String content;
		private long dateSent;
		private long dateReceipt;
		private boolean isUnread;

		public InboxMessage(long id, long dispatcherId, String dispatcherName, long serverId, String content, long dateSent,
				long dateReceipt) {
			this.id = id;
			this.dispatcherId = dispatcherId;
			this.dispatcherName = dispatcherName;
			this.serverId = serverId;
			this.content = content;
			this.dateSent = dateSent;
			this.dateReceipt = dateReceipt;
			this.isUnread = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("MessagePreviewActivity", "onCreate");
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.message_preview);
		super.setBrightness(0.5f);
		super.lockScreenOrientation();

		switcher = (ViewSwitcher) findViewById(R.id.switcher);

		txtSender = (TextView) findViewById(R.id.txtSender);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtDateSent = (TextView) findViewById(R.id.txtDateSent);
		txtDateReceipt = (TextView) findViewById(R.id.txtDateReceipt);

		// btnPlay, btnReply, btnDispatchers
		btnPlay = (Button) findViewById(R.id.btnPlay);
		// Play is wired only when the permission check for 256L passes; otherwise the button is
		// removed from the layout.
		if (MyApp.mEncryption.hasPermission(256L)) {
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyAppSoundUtils.stopSpeak();
					MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString());
				}
			});
		} else {
			btnPlay.setVisibility(View.GONE);
		}

		btnReply = (Button) findViewById(R.id.btnReply);
		// Reply needs the 1024L permission; the same check decides below whether
		// initializeReplyLayout() runs.
		if (MyApp.mEncryption.hasPermission(1024L)) {
			btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// report the message as read
					sendNotification();

					// display layout for composing an answer
					switcher.showNext();

					// set the focus on writing the reply
					editAnswer.setHint(activeMessage.content);
					editAnswer.requestFocus();
				}
			});
		} else {
			btnReply.setVisibility(View.GONE);
		}

		// confirm the message and show the next one
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// sendNotification() has to run before removeActiveMessage(), because
				// removeActiveMessage() replaces activeMessage with the next message.
				sendNotification();
				removeActiveMessage();
			}
		});

		// used to manipulate the answer write layout
		editAnswer = (EditText) findViewById(R.id.editMessage);
		btnSendMessage = (Button) findViewById(R.id.btnSend);

		// Without this permission the send button gets no listener and the template dialog is
		// never built.
		if (MyApp.mEncryption.hasPermission(1024L)) {
			initializeReplyLayout();
		}

		// Reopens the reply editor after recreation, using the flag that onSaveInstanceState()
		// writes.
		if (savedInstanceState != null && savedInstanceState.getBoolean("show_reply")) {
			switcher.showNext();
		}
	}

	private void initializeReplyLayout() {
		// nacitaj template z disku
		ArrayList<String> lst = MyAppUtils.loadListFromSdCard(MyAppUtils.getLocalizedFileName("data/answers", "txt"), false);
		// Index 0 is the clear entry, so a template file with n lines gives n + 1 choices, and the
		// dialog handler treats which == 0 as clearing the editor.
		lst.add(0, getText(R.string.delete_message).toString());
		answers = lst.toArray(new String[lst.size()]);

		// button 'dispathcers' not used
		Button btnDispatchers = (Button) findViewById(R.id.btnDispatchers);
		btnDispatchers.setVisibility(View.GONE);

		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = editAnswer.getText().toString().trim();
				// The text is trimmed before the empty check, so whitespace-only input only shows
				// the warning and the editor stays open.
				if (message.length() == 0)
					MyToast.makeText(MessagePreviewActivity.this, MyApp.MyMessage.MESSAGE_14).show();
				else {
					sendAnswer(editAnswer.getText().toString().trim());
					editAnswer.setText("");
					// sendAnswer() has already moved on to the next message, so going back shows
					// that message.
					switcher.showPrevious();
				}
			}
		});

		Button btnAnswers = (Button) findViewById(R.id.btnTemplates);
		btnAnswers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogAnswers.show();
			}
		});
		btnAnswers.setText(getText(R.string.answers));

		dialogAnswers = new AlertDialog.Builder(this);
		dialogAnswers.setTitle(getText(R.string.answers) + " (" + MyAppUtils.getLocalizedFileName("data/answers", "txt") + ")");

		// -1 preselects no item.
		dialogAnswers.setSingleChoiceItems(answers, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				String message = "";

				// item 0 clears the answer
				if (which > 0) {
					message += answers[which];
				}

				editAnswer.setText(message);
				// Puts the cursor after the inserted template so typing continues at the end.
				editAnswer.setSelection(message.length());

				dialog.dismiss();
			}

		});
	}

	@Override
	protected void onDestroy() {
		// On the way out the navigation screen is brought back, but only while the application is
		// running and navigation is active.
		if (CommLib.isApplicationRunning()) {
			if (Navigation.isNavigationActive)
				MyApp.mNavigation.show();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.w("MessagePreviewActivity", "onStart");
		// These buttons rely on mBoundService and the loaded message, so they stay disabled until
		// onServiceIsConnected() enables them.
		btnOk.setEnabled(false);
		btnSendMessage.setEnabled(false);
		btnPlay.setEnabled(false);
		btnReply.setEnabled(false);
		super.onStart();
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		// The list is loaded only now, because nextMessage() and the buttons depend on
		// mBoundService being connected.
		nextMessage();
		btnOk.setEnabled(true);
		btnSendMessage.setEnabled(true);
		btnPlay.setEnabled(true);
		btnReply.setEnabled(true);
	}

	@Override
	protected void onStop() {
		Log.w("MessagePreviewActivity", "onStop");
		super.onStop();
		// Ringing stops while the activity is hidden; it starts again only through nextMessage()
		// or onBackPressed().
		mHandler.removeCallbacks(soundTask);
	}

	@Override
	public void onBackPressed() {
		// Back only leaves the reply editor and restarts the ringing; on the message view it does
		// nothing and the activity stays open.
		if (switcher.getDisplayedChild() == 1) {
			this.switcher.showPrevious();
			restartSoundNotification();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("show_reply", switcher.getDisplayedChild() == 1);
		super.onSaveInstanceState(outState);
	}

	private void sendNotification() {
		// Uses activeMessage and mBoundService, so it must not run before the service is connected
		// and a message is loaded; this is why onStart() disables the buttons.
		if (activeMessage.isUnread) {
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageMsgn(activeMessage.dispatcherId, activeMessage.serverId), true);
			activeMessage.isUnread = false;
		}

		// Ringing is stopped even when the message was already reported.
		mHandler.removeCallbacks(soundTask);
	}

	private void sendAnswer(String answer) {

		String s = answer.replace(";", ",");
		s = s.replace("'", "\"");

		// save the answer locally first
		long id = MyApp.mDbHelper.getTableSent().saveMessage(activeMessage.dispatcherId, activeMessage.id, s);

		// removeActiveMessage() moves on to the next message
		long repliedMessageId = activeMessage.id;
		// The local id returned by saveMessage() travels in the outgoing message together with the
		// dispatcher id.
		mBoundService.sendMessage(OutgoingMessageUtils.getMessageMsg(activeMessage.dispatcherId, id, s), true);
		removeActiveMessage();
		// date_reply is stamped after removeActiveMessage(), using the id that was captured before
		// the active message changed.
		MyApp.mDbHelper.updateDate("messages_inbox", "date_reply", MyAppUtils.now(), repliedMessageId);
	}

	/**
	 * Refills the list only when it is empty, then shows the last entry, or finishes the activity
	 * when the table has no unread rows.
	 */
	public void nextMessage() {

		// if the input box is from the reply mode, make it empty
		editAnswer.setText("");

		// load the unread messages from the database, each one is put at the
		// front of the list
		if (messages.size() == 0) {
			Cursor cursor = MyApp.mDbHelper.getTableInbox().getCursorUnreadMessages();
			Log.i(this.getClass().getName(), "Nacital som neprecitane prijate spravy (pocet: " + cursor.getCount() + ")");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long dispatcherId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));
				String dispatcherName = cursor.getString(cursor.getColumnIndex("name"));
				long serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
				long dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));

				// Inserting at index 0 reverses the cursor order: rows A, B, C become the list C,
				// B, A, so A, the first row, is shown first.
				messages.add(0, new InboxMessage(id, dispatcherId, dispatcherName, serverId, message, dateSent, dateReceipt));

				cursor.moveToNext();
			}
			cursor.close();
		}

		// take the unread message from array list, last first
		if (messages.size() > 0) {

			activeMessage = messages.get(lastOne());

			txtMessage.setText(Html.fromHtml(activeMessage.content));
			txtSender.setText(activeMessage.dispatcherName);
			txtDateSent.setText(MyDateUtils.dateFormatMessage.format(new Date(activeMessage.dateSent)));
			txtDateReceipt.setText(MyDateUtils.dateFormatMessage.format(new Date(activeMessage.dateReceipt)));

			// start alarm sounds
			restartSoundNotification();

			// Any speech in progress is cut off before the bell, the new-message sound and the
			// text are played.
			MyAppSoundUtils.stopSpeak();
			MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.BELL);
			MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_MESSAGE);
			MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString());
		} else {
			// no more unread messages
			finish();
		}
	}

	private int lastOne() {
		// the list is processed from its end
		return messages.size() - 1;
	}

	/**
	 * Needs a loaded activeMessage; it writes date_read in the inbox table, removes the last list
	 * entry and continues with nextMessage().
	 */
	public void removeActiveMessage() {
		// mark the message as read
		MyApp.mDbHelper.updateDate("messages_inbox", "date_read", MyAppUtils.now(), activeMessage.id);

		// remove it from the list in memory
		messages.remove(lastOne());

		// loading next message or exiting
		nextMessage();
	}

	// restart alarm
	private void restartSoundNotification() {
		// Removing the pending callbacks before posting keeps at most one soundTask scheduled on
		// mHandler.
		soundInterval = INTERVAL_SOUND;
		mHandler.removeCallbacks(soundTask);
		mHandler.postDelayed(soundTask, soundInterval);

	}
}
