/*
 * Shows the app's log file in a text view, followed by live log lines and the current GPS speed
 * and position. onCreatePage starts a RefreshTask that reads the log rows off the UI thread and
 * fills the view when it is done. From then on, receiverNewLogMessage inserts each broadcast
 * message at the top of the view. The page registers for GPS updates once the service connects and
 * unregisters in onDestroyPage. The receiver and the task's loading loop lock the same PageLog
 * instance, so live messages wait while the loop is building the text.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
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

public class PageLog extends MyPage implements IGpsDisplay {
	/**
	 * Checked before each row is appended, so the loaded text can go past this limit by up to one
	 * row.
	 */
	public static final int SHOW_CHAR_COUNT = 10000;
	
	private TextView txtLog;
	private TextView txtSpeed, txtPosition;
	private RefreshTask refreshTask;

    public PageLog(String title, Activity activity) {
    	super(title, activity);
    	
    	pageId = PAGE_LOG;
    }

	@Override
    public void onCreatePage() {
		super.initialiseLayout(R.layout.log);

        txtLog = (TextView) mLayout.findViewById(R.id.txtLog);
        txtSpeed = (TextView) mLayout.findViewById(R.id.txtSpeed);
        txtPosition = (TextView) mLayout.findViewById(R.id.txtPosition);

        refreshTask = new RefreshTask(); // spustim "vypisanie" logu na obrazovku
        refreshTask.execute();
    }
    
	@Override
	public void onDestroyPage() {
		// Only a task that is still running is cancelled; the field is then cleared so nothing
		// else refers to the finished or cancelled task.
		if(refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING) {
			refreshTask.cancel(true);
		}
		refreshTask = null;
		
		// odpojim sa od LocationListenera
		if(mBoundService != null && mBoundService.mLocationListener != null) mBoundService.mLocationListener.removeGpsDisplay(this);

		super.onDestroyPage();
	}
	
	@Override
	public void onServiceIsConnected() {
		super.onServiceIsConnected();
		
		// Adds this page as a receiver of showGpsData/clearGpsData calls; onDestroyPage removes it
		// again.
		if(mBoundService.mLocationListener != null) mBoundService.mLocationListener.addGpsDisplay(this);
	}
	
 	@Override
    public void onRegisterReceivers() {
 		super.onRegisterReceivers();
 		
		// LocalBroadcastManager only delivers in-process broadcasts with this exact action;
		// onUnregisterReceivers removes the receiver again.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverNewLogMessage, new IntentFilter("sk.quadevio.nca.messages.NewLogMessage"));
 	}
    
    @Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverNewLogMessage);
	}

    private BroadcastReceiver receiverNewLogMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String message = extras.getString("message");
			
			synchronized (PageLog.this) {
				// getEditableText() stays null until onPostExecute sets the text as EDITABLE, so
				// messages that arrive during loading are dropped; inserting at index 0 puts the
				// newest message first.
				if(txtLog != null && txtLog.getEditableText() != null)
					txtLog.getEditableText().insert(0, Html.fromHtml(message));
			}
		}
    };
    
    class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
    	private ArrayList<String> rows;
    	private StringBuilder sb = new StringBuilder();
    	
    	@Override
		protected void onPreExecute() {
    		txtLog.setText("... Otv\u00ef\u00bf\u00bdram log ...");
    		rows = new ArrayList<String>();
		}
    	
		@Override
		protected void onPostExecute(Boolean result) {
			// The EDITABLE buffer type is what makes getEditableText() non-null, so live messages
			// can be inserted from this point on.
			txtLog.setText(Html.fromHtml(sb.toString()), TextView.BufferType.EDITABLE);
			
			rows.clear();
			rows = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			txtLog.setText("... Loading ... row: " + values[0]);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MyAppUtils.isSDCardMounted(false)) {
				rows = MyAppUtils.loadListFromSdCard("log/" + MyApp.mLog.getFileName(), true);
			} else {
				sb.append(mActivity.getText(R.string.sd_card_not_mounted));
			}
			
			synchronized (PageLog.this) { // synchronized block by mal poka zobrazovat log zaroven kedy sa ucita do pamate
				// Each row is shown as progress and followed by a 5 ms pause; for example, if the
				// rows are 6000 and 5000 characters long, both are appended (length 11000) and the
				// loop stops before a third row.
				for(int i=0; sb.length() < SHOW_CHAR_COUNT && i < rows.size(); i++) {
					publishProgress(i);
					SystemClock.sleep(5);
					sb.append(rows.get(i));
				}
			}
			
			return true;
		}
    }

	@Override
	public void showGpsData(Location location, Bundle extras) {
        // getSpeed() is in metres per second, so multiplying by 3600 and dividing by 1000 gives
        // km/h; for example, 10 m/s becomes 36 km/h.
        txtSpeed.setText(Math.round(location.getSpeed()*60*60/1000) + " km/h");
        txtPosition.setText(Navigation.convertDecimalToDMS(location.getLatitude()) + " - " + Navigation.convertDecimalToDMS(location.getLongitude()));
	}

	@Override
	public void clearGpsData() {
        txtSpeed.setText("");
        txtPosition.setText("");
	}
}
