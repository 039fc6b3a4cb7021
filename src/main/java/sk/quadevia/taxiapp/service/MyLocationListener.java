package sk.quadevia.taxiapp.service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import sk.quadevia.taxiapp.IGpsDisplay;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Ride;
import sk.quadevia.taxiapp.domain.Stand;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

/**
 * Receives location fixes, forwards positions to the server when time or distance thresholds are
 * passed, tracks ride distance, detects stands, and re-subscribes to location updates when fixes
 * stop arriving.
 */
public class MyLocationListener implements LocationListener {

	public static final String DATA_RIDE_DISTANCE = "ride_distance";
	public static final String DATA_RIDE_ACTIVE = "ride_active";
	public static final String DATA_RIDE_START_TIME = "ride_starttime";
	public static final String DATA_RIDE_END_COUNTDOWN = "ride_end_countdown";

	private LocalService mService;
	private Location lastSentLocation = new Location("last send");
	public int standOutCounter;
	private Location lastKnowLocation;
	private static Handler mHandler = new Handler();
	private ArrayList<IGpsDisplay> gpsDisplays = new ArrayList<IGpsDisplay>();
	private int positionCounter = 0;
	private TimeoutTask timeoutTask = new TimeoutTask();
	private ArrayList<Stand> stands;

	public MyLocationListener(LocalService service) {
		mService = service;

		// stanovistia
		stands = MyApp.mDbHelper.getTableStands().getStands();

		// naposledy ulozena poloha
		MyAppUtils.initLocation(0, lastSentLocation);

		// stav jazdy
		LocalService.mRide.setActive(MyAppUtils.isRideActive());
		if (LocalService.mRide.isActive()) {
			// lastSentLocation was filled from the saved last location above, so an active ride is
			// judged old against the last stored fix.
			if (Ride.isRideOld(lastSentLocation)) {
				MyApp.mLog.writeln("Jazda je aktivna a bude ukoncena", MyLog.NONE);
				LocalService.mRide.setCustomerBoarded(MyAppUtils.isCustomerBoarded());
				LocalService.mRide.stop();
			} else
				MyApp.mLog.writeln("Jazda je aktivna", MyLog.NONE);
		} else
			MyApp.mLog.writeln("Jazda nie je aktivna", MyLog.NONE);

		// ride listener
		LocalService.mRide.setRideListener(new IRideListener() {

			@Override
			public void onStart(Location location) {
				// A new ride must not add the jump from the position before its start, so the
				// distance base is dropped.
				lastKnowLocation = null;
			}

		});

		// Starts the watchdog, which also performs the first subscription to location updates.
		startTimeoutTask();
	}

	@Override
	public void onLocationChanged(Location location) {

		if (location == null || mService == null || mService.mLocationManager == null)
			return;

		// naplanujem ze v timeout milisekunda nedostanem poziciu tak sa
		// odhlasim a znova prihlasim do GPS servisu
		startTimeoutTask();

		// Zistim ci pozicia je posilana z cache - ak nie GPS ale cache , status
		// ostane nezmeneny
		long now = MyAppUtils.now();
		// Fixes older than 15 minutes (900000 ms) are treated as cached, so they change neither
		// status nor distance.
		if (now - location.getTime() > 1000 * 60 * 15) {
			MyApp.mLog.writeln("Pozicia je starsia ako 15 min. Datum: " + new Date(location.getTime()).toLocaleString(), MyLog.WARNING);
			return;
		}

		// ignorovat nepresne pozicie, ak je GPS zapnute
		if (mService.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (!location.hasAccuracy() || location.getAccuracy() > 30))
			return;

		// Zistim ci som na stanovisti
		new OnStandTask().execute(location);

		// Converts m/s to km/h, for example 12.5 m/s * 3600 / 1000 = 45 km/h.
		int speed = Math.round(location.getSpeed() * 3600 / 1000);

		// Spracovanie rychlosti jazdy
		LocalService.mRide.analyzeSpeed(speed, location);

		// Vzdialenost pre jazdu
		if (LocalService.mRide.isActive() && lastKnowLocation != null)
			LocalService.mRide.addDistance(location.distanceTo(lastKnowLocation));
		// Set for every accepted fix, so distance is summed between consecutive accepted fixes
		// even while no ride is active.
		lastKnowLocation = location;

		boolean city = (speed <= 60); // rychlost do 60
		// Standing still (speed 0) uses 60 s whatever the configured city interval is; city and
		// highway settings apply only while moving.
		long paramInterval = 1000 * 60;// defaultny interval posielania max 60s
		if (speed > 0) {
			// pri rychlosti vacsej ako 0 posielam podla nastaveni pre mesto
			// alebo mimo mesta
			paramInterval = city ? MyAppUtils.getGpsCityInterval() * 1000 : MyAppUtils.getGpsInterval() * 1000;
		}

		int paramDistance = city ? MyAppUtils.getGpsCityDistance() : MyAppUtils.getGpsDistance();

		// lastSentLocation may hold the restored or initial fix, so the first interval can be very
		// large and triggers a send.
		long interval = location.getTime() - lastSentLocation.getTime();
		double distanceLastSendLocation = location.distanceTo(lastSentLocation);

		// Poslem polohu ak splna podmienku
		if (interval > paramInterval || distanceLastSendLocation > paramDistance) {

			// Poslem poziciu na server
			lastSentLocation = location;

			// Ak je jazda aktivna poznacim * do weboveho rozhrania
			String status = (LocalService.mRide.isActive()) ? "*" : "";

			String note = status + "(" + location.getProvider() + ":" + location.getAccuracy() + "m)";
			// posle poziciu na server
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(location), true, note, null);

			Log.d("LocationListener", "Speed: " + speed + " km/h, " + "interval: " + interval + " > " + paramInterval + " || " + "distance: " + distanceLastSendLocation + " > "
					+ paramDistance);

			// generujem pipanie
			if (MyAppUtils.getGpsNotificationCount() > 0) {
				// Beeps once every N sent positions; a count of 0 disables the beep and leaves the
				// counter untouched.
				positionCounter++;
				if (positionCounter >= MyAppUtils.getGpsNotificationCount()) {
					MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.BEEP);
					positionCounter = 0;
				}
			}
		}

		// Ulozim poslednu polohu
		MyAppUtils.saveLastLocation(0, location);

		// posle informacie o polohe do displeja GPS
		for (IGpsDisplay listener : gpsDisplays) {
			// A fresh Bundle per display, so no receiver shares or changes another's data.
			Bundle data = new Bundle();
			data.putBoolean(DATA_RIDE_ACTIVE, LocalService.mRide.isActive());
			data.putDouble(DATA_RIDE_DISTANCE, LocalService.mRide.getDistance());
			data.putLong(DATA_RIDE_START_TIME, LocalService.mRide.getStartTime());
			data.putInt(DATA_RIDE_END_COUNTDOWN, LocalService.mRide.getStopCountdown());
			listener.showGpsData(location, data);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		MyApp.mLog.writeln(provider + " provider je vypnuty", MyLog.NONE);
		// Broadcasts only when both providers are off; with network still on, displays are only
		// cleared of GPS data.
		if (!mService.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mService.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			LocalBroadcastManager.getInstance(mService).sendBroadcast(LocalService.INTENT_PROVIDERS_DISABLED);
		} else if (!mService.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			for (IGpsDisplay listener : gpsDisplays)
				listener.clearGpsData();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		MyApp.mLog.writeln(provider + " provider je zapnuty", MyLog.NONE);

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void addGpsDisplay(IGpsDisplay display) {
		// Duplicates are skipped so a display is not notified twice per fix.
		if (!gpsDisplays.contains(display))
			gpsDisplays.add(display);
	}

	public void removeGpsDisplay(IGpsDisplay display) {
		if (gpsDisplays.contains(display))
			gpsDisplays.remove(display);
	}

	/**
	 * Resets the countdown and runs the task at once; removing pending callbacks first keeps only
	 * one 10 s chain alive.
	 */
	private void startTimeoutTask() {
		timeoutTask.init();
		mHandler.removeCallbacks(timeoutTask);
		mHandler.post(timeoutTask);
	}

	public synchronized void setStands(ArrayList<Stand> stands) {
		this.stands = stands;
	}

	/**
	 * Task sa spusta kazdych 10sek; ak dlhsie nezachyti polohu, odhlasi GPS a
	 * znova ho prihlasi.
	 */
	class TimeoutTask implements Runnable {
		/**
		 * Counts 10 s ticks: at 1 updates are removed, at 0 they are requested again. After init
		 * (7), about 60 s without a fix unsubscribes and 70 s resubscribes.
		 */
		private int countdown;

		@Override
		public void run() {
			if (mService == null || mService.mLocationManager == null)
				return;
			if (countdown == 1) {
				// Odhlasim servis GPS
				mService.mLocationManager.removeUpdates(MyLocationListener.this);
				MyApp.mLog.writeln("ODHLASUJEM GPS", MyLog.WARNING);

				// clear displays
				for (IGpsDisplay listener : gpsDisplays)
					listener.clearGpsData();
			} else if (countdown == 0) {
				// Prihlasim servis GPS
				mService.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, MyLocationListener.this);
				if (mService.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					mService.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1, MyLocationListener.this);
				MyApp.mLog.writeln("PRIHLASUJEM GPS", MyLog.WARNING);
				// Nastavim countdown
				init();
			}
			// After resubscribing, init sets 7, so this leaves 6 and the cycle restarts.
			countdown--;
			mHandler.postDelayed(this, 1000 * 10); // opakuj za 10 sekund
		}

		public void init() {
			countdown = 7;
		}
	}

	/**
	 * Asynchronous task update position status if we are on some stand.
	 */
	class OnStandTask extends AsyncTask<Location, Void, Stand> {

		public OnStandTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Stand param) {
			if (param != null) {
				// Nastavim si aktivne stanovisto a posielam ze som na
				// stanovisti
				mService.setActiveStand(param);
				MyApp.mLog.writeln("Vozidlo JE na stanovisti: " + param.getName(), MyLog.NONE);

				boolean showDialog = false;

				// The arrival dialog needs car status 1 and a distance within half the stand
				// radius, which is stricter than the stand detection radius.
				if (MyAppUtils.showDialogStandArrival) {
					Location locStand = new Location("me");
					locStand.setLongitude(param.getLng());
					locStand.setLatitude(param.getLat());
					if (mService.getCarStatus() == LocalService.CAR_STATUS_FREE) {
						// lastKnowLocation is read on the main thread and may already be a newer
						// fix than the one tested in background.
						if (locStand.distanceTo(lastKnowLocation) <= param.getRadius() / 2.0)
							showDialog = true;
					}
				}

				// broadcast na updatu prislusneho view
				Intent intentUI = new Intent("sk.quadevio.nca.messages.PositionStatus");
				intentUI.putExtra("status", LocalService.POS_STATUS_STAND_IN);
				intentUI.putExtra("stand", param.getName());
				intentUI.putExtra("showDialog", showDialog);
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intentUI);
				// resetneme standOutCounter
				standOutCounter = 0;
			} else {
				// One or two misses are tolerated so a single stray fix does not end the stand;
				// exiting starts on the third miss in a row.
				standOutCounter++;
				// povazuj ze som mimo stanovisto ak bol viac ako 2x
				// zaznamenany pohyb von (zrusene standovanie)
				if (standOutCounter > 2) {
					// ak som niekde standoval posli vyjdenie zo stanovista
					if (mService.getActiveStand() != null) {
						// The exit message is sent only if a stand was active, but status and
						// broadcast still go out on every miss after the second.
						String message = OutgoingMessageUtils.getMessageStandExit(mService.getActiveStand().getServerId());
						mService.sendMessage(message, true);
					}
					// set my position status to moving
					mService.setStatusPosition(LocalService.POS_STATUS_STAND_OUT);
					// set active stand to null
					mService.setActiveStand(null);
					// reset dialog arrival
					MyAppUtils.showDialogStandArrival = true;
					// broadcast na updatu prislusneho view
					Intent intentUI = new Intent("sk.quadevio.nca.messages.PositionStatus");
					intentUI.putExtra("status", LocalService.POS_STATUS_STAND_OUT);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intentUI);
				} else {
					MyApp.mLog.writeln("Vozidlo NIE JE na ziadnom stanovisti " + standOutCounter + "x", MyLog.NONE);
				}
			}
		}

		@Override
		protected synchronized Stand doInBackground(Location... params) {
			Iterator<Stand> iterator = stands.iterator();
			while (iterator.hasNext()) {
				Stand stand = iterator.next();
				Location locStand = new Location("me");
				locStand.setLongitude(stand.getLng());
				locStand.setLatitude(stand.getLat());
				if (locStand.distanceTo(params[0]) <= stand.getRadius())
					return stand;
			}
			return null;
		}
	}

}
