/*
 * Shows a dimmed lock screen for the driver with server connection, the current ride, the GPS fix,
 * battery level and the logged-in car, driver and device, plus the clock and date in their own
 * views. Two broadcast receivers, registered in onStart and removed in onStop, supply battery
 * level and minute ticks. The bound service's location listener pushes location and ride data
 * through showGpsData once the service connects. Each such update ends in refresh, which rebuilds
 * the whole info text from the stored location, bundle and battery level.
 */
package sk.quadevia.taxiapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import sk.quadevia.taxiapp.IGpsDisplay;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.db.DatabaseHelper;

public class LockActivity extends BindServiceActivity implements IGpsDisplay {

	//placeholder tags, replaced with html font tags before display
	private static final String br = "<br>";
	/**
	 * Each colour has an opening and a closing placeholder that refresh swaps for the FONT tags
	 * below, so every closing placeholder becomes the same </FONT>.
	 */
	private static final String white = "<white>";
	private static final String whiteE = "</white>";
	private static final String yellow = "<yellow>";
	private static final String yellowE = "</yellow>";
	private static final String green = "<green>";
	private static final String greenE = "</green>";
	private static final String orange = "<orange>";
	private static final String orangeE = "</orange>";
	private static final String whiteHtml = "<FONT COLOR='white'>";
	private static final String whiteHtmlE = "</FONT>";
	private static final String yellowHtml = "<FONT COLOR='yellow'>";
	private static final String yellowHtmlE = "</FONT>";
	private static final String greenHtml = "<FONT COLOR='green'>";
	private static final String greenHtmlE = "</FONT>";
	private static final String orangeHtml = "<FONT COLOR='#ff9900'>";
	private static final String orangeHtmlE = "</FONT>";

	private Button btnUnlock;
	private Button btnBar;
	private Button btnLock;
	private SeekBar seekBrightness;
	private TextView txtInfo;
	private TextView txtTime;
	private TextView txtDate;
	private TextView txtSpeed;
	private TextView txtRideDistance;
	
	/**
	 * Latest fix from the location listener; it is null until the first update and again after
	 * clearGpsData, and refresh then skips the GPS section.
	 */
	private Location location;
	/**
	 * Ride bundle from the location listener, read by refresh under the keys ride_starttime,
	 * ride_distance, ride_active and ride_end_countdown.
	 */
	private Bundle data;
	
	//battery
	private int batteryLevel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.lock);

		//find controls
		txtInfo = (TextView) findViewById(R.id.txtInfo);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtRideDistance = (TextView) findViewById(R.id.txtRideDistance);
		
		btnBar = (Button) findViewById(R.id.btnBar);
		btnBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAppUtils.expandAndroidStatusBar();				
			}
		});
		
		
		
		btnUnlock = (Button) findViewById(R.id.btnUnlock);
		btnUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnLock = (Button) findViewById(R.id.btnLock);
		btnLock.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// The visibility of btnUnlock stands for the whole control state. When it is
				// shown, hiding the controls restores the seek-bar brightness (progress 4 gives
				// 0.2); otherwise the controls appear at a fixed 0.8 so they are readable.
				if (btnUnlock.isShown()) {
					setBrightness(seekBrightness.getProgress() / 20f);
					btnUnlock.setVisibility(View.INVISIBLE);
					btnBar.setVisibility(View.INVISIBLE);
					seekBrightness.setVisibility(View.INVISIBLE);
				} else {
					setBrightness(0.8f);
					btnUnlock.setVisibility(View.VISIBLE);
					btnBar.setVisibility(View.VISIBLE);
					seekBrightness.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		
		seekBrightness = (SeekBar) findViewById(R.id.seekBrightness);
		seekBrightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
																
		//set default settings
		btnUnlock.setVisibility(View.INVISIBLE);
		btnBar.setVisibility(View.INVISIBLE);
		seekBrightness.setVisibility(View.INVISIBLE);
		// Progress 1 matches the 0.05 set below, because the seek bar maps brightness as progress
		// / 20.
		seekBrightness.setProgress(1);
		setBrightness(0.05f);
	}
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int progress,
				boolean fromUser) {
			// Progress 0 is forced back to 1 so the brightness never reaches zero; setProgress
			// calls this listener again with 1, which then passes. For example, progress 10 gives
			// 10 / 20 = 0.5.
			if (progress < 1) {
				progress = 1;
				seekBrightness.setProgress(1);
			}
			float brightness = (float) progress / 20f;
			setBrightness(brightness);
		}
	};	

	@Override
	protected void onStart() {
		super.onStart();
		
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the last battery state right
		// after registering.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mSystemTimeChanged, new IntentFilter(Intent.ACTION_TIME_TICK));//refreshovanie kazdu minutu, lebo to nastane ked sa zmeni cas
		
		// Time ticks come only on minute boundaries, so the clock is drawn here at once rather
		// than after up to a minute.
		refreshTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		unregisterReceiver(mBatInfoReceiver);
		unregisterReceiver(mSystemTimeChanged);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		//stop receiving gps data
		if (mBoundService != null) mBoundService.mLocationListener.removeGpsDisplay(this);
	}

	/**
	 * Left empty so the back key cannot close the lock screen; only btnUnlock finishes it.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		// Registration waits for the bound service because mLocationListener belongs to it; after
		// that the listener calls showGpsData and clearGpsData on this activity.
		mBoundService.mLocationListener.addGpsDisplay(this);
	}

	/**
	 * Called from the battery receiver and both IGpsDisplay callbacks, so location or data may
	 * still be null. The text is built with colour placeholders, which are turned into FONT tags
	 * before Html.fromHtml; br is already real HTML.
	 */
	private void refresh() {
		String info = "";
		
		if (LocalService.isServerConnected()) {
			info += getText(R.string.server_connected).toString() + ": " + green + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort() + greenE + br;
		} else {
			info += br + getText(R.string.server_disconnected).toString() + ": " + orange + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort() + " !!!" + orangeE + br;
		}

		//ride
		if (data != null) {
			// Missing keys read as 0 and false, so a bundle without ride keys hides the ride
			// section and shows a distance of 0.
			long ride_starttime = data.getLong("ride_starttime");
			double ride_distance = data.getDouble("ride_distance");
			boolean ride_active = data.getBoolean("ride_active");
			
			if (ride_active) {
				// Elapsed time is now() minus the start time. Distance is divided by 1000 for the
				// km label, so 12345 becomes 12.345 before decimalFormat_2 formats it.
				info +=	br + yellow + getText(R.string.ride_is_active) + yellowE + br +
						getText(R.string.end_ride) + ": " + white + data.getInt("ride_end_countdown") + "min" + whiteE + br + "" +
						br +
						getText(R.string.start) + ": " + white + MyDateUtils.dateFormatMessage.format(ride_starttime) + whiteE + br + 
						getText(R.string.time) + ": " + white + MyAppUtils.getAge(MyAppUtils.now() - ride_starttime) + whiteE + br + 
						getText(R.string.distance) + ": " + white + OutgoingMessageUtils.decimalFormat_2.format(ride_distance / 1000) + "km" + whiteE + br; 
			}
			
			txtRideDistance.setText(OutgoingMessageUtils.decimalFormat_2.format(ride_distance / 1000));
		}
		
		//gps
		if (location != null) {
			// getSpeed is in metres per second; times 3600 / 1000 gives km/h, so 10 m/s shows 36.
			txtSpeed.setText(String.valueOf(Math.round((location.getSpeed() * (60 * 60) / 1000))));
			
			info += br + getText(R.string.latitude).toString() + ": " + white + Navigation.convertDecimalToDMS(location.getLatitude()) + whiteE + br;
			info += getText(R.string.longitude).toString() + ": " + white + Navigation.convertDecimalToDMS(location.getLongitude()) + whiteE + br;
			if (location.hasAccuracy()) info += getText(R.string.accuracy).toString() + ": " + white + location.getAccuracy() + "m" + whiteE + br;
			if (location.hasBearing()) info += getText(R.string.angle).toString() + ": " + white + location.getBearing() + "\u00b0" + whiteE + br;
			if (location.hasAltitude()) info += getText(R.string.altitude).toString() + ": " + white + location.getAltitude() + "m" + whiteE + br;
			if (location.getProvider() != null) info += getText(R.string.provider).toString() + ": " + white + location.getProvider() + whiteE + br;
		}
		
		//battery
		if (batteryLevel > 10) {
			// The test is strict, so 10% and below is shown orange with a warning; before any
			// battery broadcast the level is 0 and also warns.
			info += (info.length() == 0 ? "" : br) + getText(R.string.battery).toString() + ": " + green + batteryLevel + "%" + greenE + br;
		} else {
			info += (info.length() == 0 ? "" : br) + getText(R.string.battery).toString() + ": " + orange + batteryLevel + "% !!!" + orangeE + br;
		}

		//taxi  
		info += (info.length() == 0 ? "" : br) 
		+ getText(R.string.car) + ": " + white + MyAppUtils.getLoggedInCarName() + whiteE + br
		+ getText(R.string.driver) + ": " + white + MyAppUtils.getLoggedInDriverName() + whiteE + br
		+ getText(R.string.device) + ": " + white + MyAppUtils.getLoggedInDevice() + whiteE + br
		+ getText(R.string.database) + ": " + white + DatabaseHelper.DB_VERSION + whiteE + br
		+ getText(R.string.version) + ": " + white + MyApp.VersionName + whiteE + br
		;

		// Replacement order does not matter here because no placeholder contains another: <white>
		// never matches inside </white>.
		info = info
			.replace(white, whiteHtml)
			.replace(whiteE, whiteHtmlE)
			.replace(yellow, yellowHtml)
			.replace(yellowE, yellowHtmlE)
			.replace(green, greenHtml)
			.replace(greenE, greenHtmlE)
			.replace(orange, orangeHtml)
			.replace(orangeE, orangeHtmlE)
		;
		
		txtInfo.setText(Html.fromHtml(info));
	}

	/**
	 * Runs on start and on each ACTION_TIME_TICK, apart from refresh, so the clock advances
	 * without GPS or battery events.
	 */
	private void refreshTime() {
		String s;
		s = MyDateUtils.dateFormatTime.format(MyAppUtils.now());
		txtTime.setText(s);
		s = MyDateUtils.dateFormatDate.format(MyAppUtils.now());
		txtDate.setText(s);
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context arg0, Intent intent) {
			// A missing level extra reads as 0 and so triggers the low-battery warning.
			batteryLevel = intent.getIntExtra("level", 0);
			refresh();
		}  
	};

	private BroadcastReceiver mSystemTimeChanged = new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context arg0, Intent intent) {
			refreshTime();
		}  
	};
	
	@Override
	public void showGpsData(Location location, Bundle data) {
		this.location = location; 
		this.data = data;
		refresh();
	}

	@Override
	public void clearGpsData() {
		// Only the fix is dropped; the ride bundle is kept and refresh still shows it.
		location = null;
		refresh();
	}
}
