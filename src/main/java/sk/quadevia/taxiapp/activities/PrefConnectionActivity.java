/*
 * Connection settings screen built from a preference XML, where text fields show their current
 * value as summary and refresh it on every change. Changing the device id clears four stored
 * last-update times, sends the ForceLogout local broadcast and closes the screen. The
 * connection_test entry starts ConnectionTask, which opens a socket to the configured server,
 * sends a start message ending in "$" and counts any reply as success. isConnectionInProgress, set
 * and cleared on the UI thread around the task, blocks a second test, and onDestroy cancels a
 * running test.
 */
package sk.quadevia.taxiapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.MyLog;

public class PrefConnectionActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Preference prefTest;
	private ConnectionTask testTask;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, where the click
	 * handler also reads it.
	 */
	public boolean isConnectionInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.pref_connection);

		// Initialization screen
		initSummaries(this.getPreferenceScreen());
		// Registered here and unregistered in onDestroy, so summaries follow every change while
		// the screen exists.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		prefTest = this.findPreference("connection_test");
		prefTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// run only one test at a time
				if (isConnectionInProgress) {
					MyToast.makeText(getApplicationContext(), MyApp.MyMessage.MESSAGE_12).show();
					// Returning false reports the click as not handled while a test is running.
					return false;
				}

				// Server address and port are read at click time, so each test uses the values
				// saved at that moment.
				testTask = new ConnectionTask(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
				testTask.execute();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// a running test is cancelled when the screen is closed
		if (testTask != null && testTask.getStatus() == AsyncTask.Status.RUNNING)
			testTask.cancel(true);

		testTask = null;
	}

	/**
	 * Initializes the summaries of all preferences, including nested groups
	 * 
	 * @param pg
	 *            - data
	 */
	private void initSummaries(PreferenceGroup pg) {
		// Recurses into categories and nested screens, so leaf preferences at any depth get a
		// summary.
		for (int i = 0; i < pg.getPreferenceCount(); ++i) {

			Preference p = pg.getPreference(i);

			if (p instanceof PreferenceGroup) {
				initSummaries((PreferenceGroup) p);
			} else {
				setSummary(p);
			}
		}
	}

	/**
	 * Set the summary for all text boxes (entered data = current value)
	 * 
	 * @param pref
	 */
	private void setSummary(Preference pref) {
		// do not display the password
		if (pref != null && pref.getKey().equals("ftp.password"))
			return;

		else if (pref instanceof EditTextPreference) {
			// The summary is a snapshot; onSharedPreferenceChanged() calls setSummary() again to
			// keep it current. A null pref matches no branch and is ignored.
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.setSummary(getText(R.string.current_value) + " : " + editTextPref.getText());
		}
	}

	/**
	 * Called when a preference value was changed
	 * 
	 * @param sp
	 *            - preferences
	 * @param key
	 *            - key of the changed preference
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		Preference pref = findPreference(key);
		// The key match ignores case; any other key only gets its summary refreshed.
		if (pref != null && pref.getKey().compareToIgnoreCase("connection.device_id") == 0) {
			// vynuluj cas poslednej aktualizacie ciselnikov
			MyAppUtils.saveLastUpdate("app.last_update_drivers", 0L);
			MyAppUtils.saveLastUpdate("app.last_update_cars", 0L);
			MyAppUtils.saveLastUpdate("app.last_update_dispatchers", 0L);
			MyAppUtils.saveLastUpdate("app.last_update_location", 0L);

			// force logout, the device id was changed
			Intent intent = new Intent("sk.quadevio.nca.messages.ForceLogout");
			// PrefActivity listens for this action and closes itself on it, so both settings
			// screens go away.
			intent.putExtra("device_id_changed", true);
			intent.putExtra("stop_imediatelly", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			finish();
		}
		// Runs even after finish() and refreshes the changed field's summary.
		setSummary(pref);
	}

	// Execute connection test in a separate thread

	class ConnectionTask extends AsyncTask<Void, Void, Boolean> {
		String dstName;
		int dstPort;
		private Socket socket;

		public ConnectionTask(String addr, int port) {
			dstName = addr;
			dstPort = port;
			socket = null;
		}

		@Override
		protected void onPreExecute() {
			isConnectionInProgress = true;
			// Shows the server values as they are now, read from MyAppUtils rather than from
			// dstName and dstPort.
			prefTest.setSummary(getText(R.string.wait_please) + ". " + getText(R.string.connecting) + " "
					+ MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort());
		}

		@Override
		protected void onPostExecute(Boolean isConnected) {
			isConnectionInProgress = false;
			// Both results show the time the test finished and the server values as they are now.
			if (isConnected) {
				MyApp.mLog.writeln("Test uspesny: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(),
						MyLog.INFO);

				prefTest.setSummary(MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + " - "
						+ getText(R.string.test_successful) + "\n" + "IP: " + MyAppUtils.getServerIp() + "\n" + "Port: "
						+ MyAppUtils.getServerPort());
			} else {
				MyApp.mLog.writeln("Test neuspesny: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(),
						MyLog.WARNING);

				prefTest.setSummary(MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + " - "
						+ getText(R.string.test_unsuccessful) + "\n" + "IP: " + MyAppUtils.getServerIp() + "\n" + "Port: "
						+ MyAppUtils.getServerPort());
			}

			socket = null;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {

			boolean ret = false;

			if (socket == null) {
				try {
					MyApp.mLog.writeln("Test spojenia: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(),
							MyLog.NONE);

					socket = new Socket(dstName, dstPort);
					// Reads wait at most 10 seconds; a timeout throws an IOException subclass,
					// which lands in the catch below and leaves ret false.
					socket.setSoTimeout(10000);
					if (socket != null) {
						// input from server
						BufferedReader dataIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

						// output to server
						BufferedWriter dataOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

						String message = OutgoingMessageUtils.getMessageStart(0L, 0L);
						// The start message with zero ids is ended by "$" and flushed, so the
						// server gets it before the read below.
						dataOut.write(message + "$");
						dataOut.flush();

						MyApp.mLog.writeln(message + "$", 2, "Test");

						// receive just a little
						char[] buffer = new char[100];
						// read() returns the number of chars received, or -1 once the server has
						// closed the stream, so only at least one char counts as success.
						int i = dataIn.read(buffer);

						if (i > 0) {
							MyApp.mLog.writeln(new String(buffer, 0, i), 1, "Test");
							ret = true;
						} else {
							// hangup
							ret = false;
						}
					} else {
						// null pointer
						ret = false;
					}
				} catch (UnknownHostException e) {

					// Failures are logged and ret stays false.
					MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);

				} catch (IOException e) {

					MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
				} finally {
					try {
						// The socket is closed on every path, whether or not the exchange
						// succeeded.
						if (socket != null) socket.close();
					} catch (IOException e) {
						MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
					}
				}
			}

			return ret;
		}
	}
}
