/*
 * Login screen that fills the driver and car spinners from the local database, asks the server for
 * fresh lists through the bound service, and logs the shift in before handing over to
 * MainActivity. The service is started before binding. List updates and device acceptance arrive
 * as local broadcasts. An acceptance triggers a new request for all lists, and the answer
 * refreshes the spinners.
 */
package sk.quadevia.taxiapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;


import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyApp.MyMessage;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Spustacia obrazovka: vyber vodica a vozidla zo zoznamov, ktore poslal server, kontrola hesla
 * a prihlasenie sluzby.
 */
public class LoginActivity extends BindServiceActivity {

	private Spinner spinnerDriver;
	private Spinner spinnerCar;
	private EditText edtPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starting the service, and not only binding to it, keeps it running after this activity
		// unbinds in onStop and finishes on login.
		startService(new Intent(this, LocalService.class));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		spinnerDriver = (Spinner) findViewById(R.id.spinnerDriver);
		spinnerCar = (Spinner) findViewById(R.id.spinnerCar);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		refreshLists();

		IntentFilter filter = new IntentFilter(MyApp.APP_EVENT_UPDATE_DRIVERS_LIST);
		filter.addAction(MyApp.APP_EVENT_UPDATE_CARS_LIST);
		filter.addAction(MyApp.APP_EVENT_DEVICE_ACCEPTED);
		// Registered here rather than in onRegisterReceivers, so broadcasts are also handled
		// between onStop and onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverLists, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverLists);
		super.onDestroy();
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		// When the server link is already up, the lists are requested at once. Otherwise the
		// service connects first, and the request follows from the device-accepted broadcast
		// handled below.
		if (LocalService.isServerConnected())
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
		else
			mBoundService.connectServer();
	}

	private BroadcastReceiver receiverLists = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// *** ZARIADENIE PRIJATE: VYZIADAME ZOZNAMY, INAK ICH OBNOVIME
			if (MyApp.APP_EVENT_DEVICE_ACCEPTED.equals(intent.getAction())) {
				// mBoundService is null until the bind completes, so an acceptance that arrives
				// earlier sends no request.
				if (isServiceConnected())
					mBoundService.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
			} else {
				refreshLists();
			}
		}
	};

	private void refreshLists() {
		spinnerDriver.setAdapter(createAdapter(MyApp.mDbHelper.getCursorDrivers(null)));
		spinnerCar.setAdapter(createAdapter(MyApp.mDbHelper.getCursorCars(null)));
		// Reselects the previously logged-in driver and car; an id that is not in the list falls
		// back to the first row.
		spinnerDriver.setSelection(findPosition(spinnerDriver, MyAppUtils.getLoggedInDriver()));
		spinnerCar.setSelection(findPosition(spinnerCar, MyAppUtils.getLoggedInCar()));
	}

	private SimpleCursorAdapter createAdapter(Cursor c) {
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.spinner_item, c,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Compares the spinner's cursor row ids and returns 0 when no row matches, which includes an
	 * empty spinner.
	 */
	private static int findPosition(Spinner spinner, long id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemIdAtPosition(i) == id)
				return i;
		}
		return 0;
	}

	private void login() {
		Cursor driver = (Cursor) spinnerDriver.getSelectedItem();
		Cursor car = (Cursor) spinnerCar.getSelectedItem();
		// Nothing happens unless both spinners have a selected row and the service is bound.
		if (driver == null || car == null || !isServiceConnected())
			return;
		String pwd = driver.getString(driver.getColumnIndex("pwd"));
		// An empty stored password means the driver needs none; otherwise the typed text must
		// match exactly.
		if (!TextUtils.isEmpty(pwd) && !pwd.equals(edtPwd.getText().toString())) {
			MyToast.makeText(this, MyMessage.MESSAGE_21).show();
			return;
		}
		mBoundService.onLogin(spinnerDriver.getSelectedItemId(), spinnerCar.getSelectedItemId(),
				driver.getString(driver.getColumnIndex("name")), car.getString(car.getColumnIndex("name")));
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("login", true);
		startActivity(intent);
		// finish removes the login screen, so Back from MainActivity does not return here.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PrefActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
