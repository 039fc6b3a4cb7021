/*
 * Shows the current log file and live speed and position. RefreshTask starts in onStart and is
 * cancelled in onStop; it reads rows from the SD card in the background and renders them as HTML
 * in an editable buffer. Log lines that arrive later as local broadcasts are inserted at the top
 * of that buffer. The activity's monitor keeps an insert from running while rows are being
 * collected.
 */
package sk.quadevia.taxiapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quadevia.taxiapp.IGpsDisplay;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Navigation;

public class LogActivity extends BindServiceActivity implements IGpsDisplay {

	/**
	 * The limit is checked before each row is appended, so the text can pass it by one row: at
	 * 9990 characters a 50-character row still goes in, giving 10040.
	 */
	public static final int SHOW_CHAR_COUNT = 10000; //rows are loaded until this many characters are shown

	private TextView txtLog;
	private TextView txtSpeed;
	private TextView txtPosition;

	private RefreshTask refreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.log);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle("log/"+MyApp.mLog.getFileName());

		txtLog = (TextView) findViewById(R.id.txtLog);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtPosition = (TextView) findViewById(R.id.txtPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	@Override
	protected void onStop() {
		// Only a running task is cancelled; a cancelled AsyncTask skips onPostExecute, so the view
		// keeps its loading text.
		if (refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING) {
			refreshTask.cancel(true);
		}
		refreshTask = null;
		if (mBoundService.mLocationListener != null) mBoundService.mLocationListener.removeGpsDisplay(this);
		super.onStop();
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		if (mBoundService.mLocationListener != null) mBoundService.mLocationListener.addGpsDisplay(this);
	}

	@Override
	protected void onRegisterReceivers() {
		super.onRegisterReceivers();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewLogMessage, new IntentFilter("sk.quadevio.nca.messages.NewLogMessage"));
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewLogMessage);
	}

	private BroadcastReceiver receiverNewLogMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString("message");
            // Shares the activity lock with the row loop in doInBackground, so a live insert
            // cannot overlap with loading.
            synchronized (LogActivity.this) {
                // Messages are dropped while the view has no editable text. Inserting at 0 puts
                // the newest line first.
                if (txtLog != null && txtLog.getEditableText() != null) {
                    txtLog.getEditableText().insert(0, Html.fromHtml(message));
                }
            }
		}
	};

	@Override
	public void showGpsData(Location location, Bundle data) {
		// Uses the same conversion as the lock screen, m/s times 3600 / 1000, so 5 m/s shows 18
		// km/h.
		txtSpeed.setText(String.valueOf(Math.round((location.getSpeed() * (60 * 60) / 1000))) + " km/h");
		txtPosition.setText(Navigation.convertDecimalToDMS(location.getLatitude()) + " - " + Navigation.convertDecimalToDMS(location.getLongitude()));
	}

	@Override
	public void clearGpsData() {
		txtSpeed.setText("");
		txtPosition.setText("");
	}

	
	/**
	 * Task that loads log file from SD card.
	 */
	class RefreshTask extends AsyncTask<Void, Integer, Boolean> {

		private StringBuilder sb = new StringBuilder();
		private ArrayList<String> rows;
		
		@Override
		protected void onPreExecute() {
			txtLog.setText("... Otváram log ...");
			// Created on the UI thread, so the loop in doInBackground sees an empty list instead
			// of null when the SD card is not mounted.
			rows = new ArrayList<String>();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The EDITABLE buffer type is what lets the broadcast receiver insert new lines later.
			txtLog.setText(Html.fromHtml(sb.toString()), TextView.BufferType.EDITABLE);
			rows.clear();
			rows = null;
		}

		@Override
		protected void onProgressUpdate(Integer... i) {
			// Shows the zero-based index of the row being appended.
			txtLog.setText("... Loading ... row: "+i[0]);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			//loading
			if (MyAppUtils.isSDCardMounted(false)) {
				rows = MyAppUtils.loadListFromSdCard("log/"+MyApp.mLog.getFileName(), true);				
			} else {
				sb.append(getText(R.string.sd_card_not_mounted));
			}
			
			synchronized(LogActivity.this) {
				for (int i=0; sb.length() < SHOW_CHAR_COUNT && i<rows.size(); i++) {
					publishProgress(i);
					SystemClock.sleep(5); //Let others work
					sb.append(rows.get(i));
				}
			}
			
			return true;
		}
	}
	 
}
