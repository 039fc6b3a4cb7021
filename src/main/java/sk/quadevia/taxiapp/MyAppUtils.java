/*
 * Keeps the app's settings and runtime state in the default SharedPreferences and wraps several
 * device services. Configurable settings are read through getString, getInt and getBoolean. These
 * fall back to the defaults registered in PreferenceUtils.preferences. State keys are read
 * directly, with fixed inline defaults. Every save method writes with commit, so the value is on
 * disk when it returns. Server selection, saved locations and the car busy flag are derived from
 * stored values on each call, so every caller sees the latest write. The remaining methods wrap
 * telephony, connectivity, keyboard, status bar and SD card file access, and they log the failures
 * they catch instead of throwing.
 */
package sk.quadevia.taxiapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Nastavenia aplikacie (default SharedPreferences, jeden kluc na nastavenie), stav prihlasenia,
 * posledna poloha, cas servera a pomocne metody pre subory, klavesnicu a siet.
 * Predvolene hodnoty nastaveni su v PreferenceUtils.preferences.
 */
public class MyAppUtils {

	// *** NASTAVENIA (pref_connection, pref_others, konfiguracne subory)
	public static final String KEY_DEVICE_ID = "connection.device_id";
	/**
	 * Setting keys double as the key names in the configuration files written and read by
	 * PreferenceUtils, so renaming one makes older files report it as an unknown key when applied.
	 */
	public static final String KEY_SERVER1_IP = "connection.server1_ip";
	public static final String KEY_SERVER1_PORT = "connection.server1_port";
	public static final String KEY_SERVER2_IP = "connection.server2_ip";
	public static final String KEY_SERVER2_PORT = "connection.server2_port";
	public static final String KEY_HTTP_HOST = "connection.http_host";
	public static final String KEY_PING_HOST = "connection.ping_host";
	public static final String KEY_TIMEOUT_MESSAGE = "connection.timeout_message";
	public static final String KEY_UNSENT_MESSAGE_COUNT = "connection.unsent_message_count";
	public static final String KEY_FTP_HOSTNAME = "ftp.hostname";
	public static final String KEY_FTP_USERNAME = "ftp.username";
	public static final String KEY_FTP_PASSWORD = "ftp.password";
	public static final String KEY_FTP_FOLDER = "ftp.folder";
	public static final String KEY_FTP_LOG_UPLOAD = "ftp.log_upload";
	public static final String KEY_GPS_CITY_INTERVAL = "gps.city_interval";
	public static final String KEY_GPS_CITY_DISTANCE = "gps.city_distance";
	public static final String KEY_GPS_INTERVAL = "gps.interval";
	public static final String KEY_GPS_DISTANCE = "gps.distance";
	public static final String KEY_GPS_NOTIFICATION_COUNT = "gps.notification_count";
	public static final String KEY_RIDE_START_SPEED = "ride.start_speed";
	public static final String KEY_RIDE_TIMEOUT = "ride.timeout";
	public static final String KEY_STT = "ui.stt";
	public static final String KEY_MENU_TITLEBAR_HIDE = "ui.menu_titlebar_hide";
	public static final String KEY_TITLEBAR_HIDE_INTERVAL = "ui.titlebar_hide_interval";
	public static final String KEY_DIALOG_TEXT_FONT_SIZE = "ui.dialog_text_font_size";
	public static final String KEY_DIALOG_BUTTON_FONT_SIZE = "ui.dialog_button_font_size";
	public static final String KEY_BRIGHTNESS = "ui.brightness";
	public static final String KEY_STT_POSITIVE_ANSWER = "others.stt_positive_answer";
	public static final String KEY_STT_NEGATIVE_ANSWER = "others.stt_negative_answer";
	public static final String KEY_AUTO_ACCEPTANCE_ENABLE = "others.auto_acceptance_enable";
	public static final String KEY_AUTO_ACCEPTANCE_DISTANCE = "others.auto_acceptance_distance";
	public static final String KEY_SWITCHBOARD = "others.switchboard";
	public static final String KEY_SWITCHBOARD_NUMBER = "others.switchboard_number";
	public static final String KEY_BLOCK_INCOMMING_CALLS = "others.block_incomming_calls";
	public static final String KEY_BLUETOOTH_ON_STARTUP = "others.bluetooth_on_startup";
	public static final String KEY_BLUETOOTH_OFF_AFTER_FINISH = "others.bluetooth_off_after_finish";
	public static final String KEY_GPRS_OFF_AFTER_FINISH = "others.gprs_off_after_finish";
	public static final String KEY_TEST = "others.test";
	public static final String KEY_TEST_SLEEP = "others.test_sleep";

	// *** STAV APLIKACIE (nie su v konfiguracnych suboroch)
	public static final String KEY_LICENSE_KEY = "app.license_key";
	/**
	 * State keys have no entry in PreferenceUtils.preferences. They must be read with getPrefs()
	 * and an explicit default, never through getString, getInt or getBoolean. saveAppConfig does
	 * not write them.
	 */
	public static final String KEY_LOGGED_IN = "app.logged_in";
	public static final String KEY_STOP_MODE = "app.stop_mode";
	public static final String KEY_MAIN_ACTIVITY_RUNNING = "app.main_activity_running";
	public static final String KEY_DRIVER_ID = "app.driver_id";
	public static final String KEY_CAR_ID = "app.car_id";
	public static final String KEY_DRIVER_NAME = "app.driver_name";
	public static final String KEY_CAR_NAME = "app.car_name";
	public static final String KEY_SERVER_ID = "app.server_id";
	public static final String KEY_SERVER_TIME = "app.server_time";
	public static final String KEY_ACTIVE_JOB_ID = "app.active_job_id";
	public static final String KEY_CAR_BUSY_START = "app.car_busy_start";
	public static final String KEY_CUSTOMER_BOARDED = "app.customer_boarded";
	public static final String KEY_RIDE_ACTIVE = "app.ride_active";
	public static final String KEY_AUTO_ACCEPTANCE = "app.auto_acceptance";
	public static final String KEY_JOB_LAYOUT_INDEX = "app.job_layout_index";
	public static final String KEY_STAND_ENTER = "app.stand_enter";
	/**
	 * Used as a prefix: saveLastLocation and initLocation append the index and a field suffix, for
	 * example "app.last_location0_latitude".
	 */
	public static final String KEY_LAST_LOCATION = "app.last_location";
	public static final String KEY_LAST_UPDATE_DRIVERS = "app.last_update_drivers";
	public static final String KEY_LAST_UPDATE_CARS = "app.last_update_cars";
	public static final String KEY_LAST_UPDATE_DISPATCHERS = "app.last_update_dispatchers";
	public static final String KEY_LAST_UPDATE_LOCATION = "app.last_update_location";

	/**
	 * Pri prvom otvoreni hlavnej obrazovky sa zobrazi napoveda.
	 */
	public static boolean showHelp = true;

	/**
	 * Dialog prichodu na stanovisko sa zobrazi len raz, kym vozidlo stanovisko neopusti.
	 */
	public static boolean showDialogStandArrival = true;

	/**
	 * MyApp.mContext must already be set. The framework hands back the same shared instance for
	 * the default preferences, so a value committed by one method is visible to all others.
	 */
	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(MyApp.mContext);
	}

	// *** CITANIE NASTAVENI S PREDVOLENOU HODNOTOU Z PreferenceUtils.preferences

	private static String getString(String key) {
		// The key must be registered in PreferenceUtils.preferences, otherwise get returns null
		// and reading defaultValue throws NullPointerException. Text settings are stored as
		// strings (see applyAppConfig), which is why a string getter is used here.
		return getPrefs().getString(key, PreferenceUtils.preferences.get(key).defaultValue);
	}

	private static int getInt(String key) {
		try {
			// The stored string is trimmed before parsing, so " 12 " yields 12.
			return Integer.parseInt(getString(key).trim());
		} catch (NumberFormatException e) {
			// An unparsable stored value falls back to the registered default, for example "abc"
			// for connection.timeout_message yields 10. If the default itself is not a number, the
			// NumberFormatException escapes.
			return Integer.parseInt(PreferenceUtils.preferences.get(key).defaultValue);
		}
	}

	private static boolean getBoolean(String key) {
		// The registered default is a string, so it is parsed. Boolean.parseBoolean gives true
		// only for "true", ignoring case.
		return getPrefs().getBoolean(key, Boolean.parseBoolean(PreferenceUtils.preferences.get(key).defaultValue));
	}

	// *** CAS

	/**
	 * Aktualny cas opraveny o rozdiel voci casu servera
	 */
	public static long now() {
		// mTimeCorrection is added to the device clock, so every timestamp taken through now() or
		// dateNow() carries the same offset.
		return System.currentTimeMillis() + MyApp.mTimeCorrection;
	}

	public static Date dateNow() {
		return new Date(now());
	}

	/**
	 * Dlzka trvania v citatelnom tvare, napr. 01:02:03 alebo 2d 01:02:03
	 */
	public static String getAge(long millis) {
		// The sign is dropped here and re-added at the end. Example: 90061000 ms gives 90061 s, 1
		// day, (90061/3600)%24 = 1 hour, (90061/60)%60 = 1 minute and 1 second, so "1d 01:01:01".
		// -5000 gives "-00:00:05".
		long seconds = Math.abs(millis) / 1000;
		long days = seconds / 86400;
		String age = String.format(Locale.US, "%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return (millis < 0 ? "-" : "") + (days > 0 ? days + "d " + age : age);
	}

	public static long getServerTime() {
		return getPrefs().getLong(KEY_SERVER_TIME, 0L);
	}

	public static void saveServerTime(long time) {
		// commit writes synchronously and its boolean result is ignored here and in the other save
		// methods.
		getPrefs().edit().putLong(KEY_SERVER_TIME, time).commit();
	}

	// *** ZARIADENIE A PRIHLASENIE

	/**
	 * IMEI telefonu; ak ho system neposkytne, ANDROID_ID
	 */
	public static String getIMEI() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw, for example without the phone permission. The catch then
			// leaves imei null so the ANDROID_ID fallback runs.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			// od Androidu 10 nie je IMEI pre aplikacie dostupne
		}
		if (imei == null)
			imei = Settings.Secure.getString(MyApp.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Never returns null; an empty string is returned when neither identifier is available.
		return imei == null ? "" : imei;
	}

	public static String getLicenseKey() {
		return getPrefs().getString(KEY_LICENSE_KEY, "");
	}

	public static String getLoggedInDevice() {
		// The device ID is a configurable setting, not state, so it falls back to its registered
		// default "0".
		return getString(KEY_DEVICE_ID);
	}

	public static long getLoggedInDriver() {
		return getPrefs().getLong(KEY_DRIVER_ID, 0L);
	}

	public static long getLoggedInCar() {
		return getPrefs().getLong(KEY_CAR_ID, 0L);
	}

	public static String getLoggedInDriverName() {
		return getPrefs().getString(KEY_DRIVER_NAME, "");
	}

	public static String getLoggedInCarName() {
		return getPrefs().getString(KEY_CAR_NAME, "");
	}

	public static void saveLoginPreferences(long driverID, long carID, String driver, String car) {
		// All four values go through one editor and one commit, so they are stored together.
		getPrefs().edit().putLong(KEY_DRIVER_ID, driverID).putLong(KEY_CAR_ID, carID).putString(KEY_DRIVER_NAME, driver)
				.putString(KEY_CAR_NAME, car).commit();
	}

	public static boolean isLoggedIn() {
		return getPrefs().getBoolean(KEY_LOGGED_IN, false);
	}

	public static void saveLoggedIn(boolean isLoggedIn) {
		getPrefs().edit().putBoolean(KEY_LOGGED_IN, isLoggedIn).commit();
	}

	public static boolean isStopMode() {
		return getPrefs().getBoolean(KEY_STOP_MODE, false);
	}

	public static void saveStopMode(boolean isStopMode) {
		getPrefs().edit().putBoolean(KEY_STOP_MODE, isStopMode).commit();
	}

	public static boolean isMainActivityRunning() {
		return getPrefs().getBoolean(KEY_MAIN_ACTIVITY_RUNNING, false);
	}

	public static void saveMainActivityRunning(boolean isRunning) {
		getPrefs().edit().putBoolean(KEY_MAIN_ACTIVITY_RUNNING, isRunning).commit();
	}

	// *** SERVERY: 0 = server 1, 1 = server 2

	public static int getServerID() {
		// 1 selects server 2; 0 and any other value select server 1 in the getters and savers
		// below.
		return getPrefs().getInt(KEY_SERVER_ID, 0);
	}

	public static void saveServerID(int serverID) {
		getPrefs().edit().putInt(KEY_SERVER_ID, serverID).commit();
	}

	public static String getServerIp() {
		// Reads the address of whichever server getServerID currently selects, so switching
		// servers means calling saveServerID first.
		return getString(getServerID() == 1 ? KEY_SERVER2_IP : KEY_SERVER1_IP);
	}

	public static int getServerPort() {
		return getInt(getServerID() == 1 ? KEY_SERVER2_PORT : KEY_SERVER1_PORT);
	}

	public static void saveServerIp(String ip) {
		// Writes only to the currently selected server's key. To change the other server, its ID
		// must be saved first.
		getPrefs().edit().putString(getServerID() == 1 ? KEY_SERVER2_IP : KEY_SERVER1_IP, ip).commit();
	}

	public static void saveServerPort(String port) {
		// The port is stored as a string so getServerPort can read it through getInt, which parses
		// strings.
		getPrefs().edit().putString(getServerID() == 1 ? KEY_SERVER2_PORT : KEY_SERVER1_PORT, port).commit();
	}

	public static String getHttpHost() {
		return getString(KEY_HTTP_HOST);
	}

	public static String getPingHost() {
		return getString(KEY_PING_HOST);
	}

	public static int getTimeoutMessage() {
		return getInt(KEY_TIMEOUT_MESSAGE);
	}

	public static int getUnsentMessageCount() {
		return getInt(KEY_UNSENT_MESSAGE_COUNT);
	}

	public static long getLastUpdateDrivers() {
		return getPrefs().getLong(KEY_LAST_UPDATE_DRIVERS, 0L);
	}

	public static long getLastUpdateCars() {
		return getPrefs().getLong(KEY_LAST_UPDATE_CARS, 0L);
	}

	public static long getLastUpdateDispatchers() {
		return getPrefs().getLong(KEY_LAST_UPDATE_DISPATCHERS, 0L);
	}

	public static long getLastUpdateLocation() {
		return getPrefs().getLong(KEY_LAST_UPDATE_LOCATION, 0L);
	}

	/**
	 * @param key app.last_update_drivers, _cars, _dispatchers alebo _location
	 */
	public static void saveLastUpdate(String key, long time) {
		// The key is not checked, so any string works. Only the four app.last_update_* keys are
		// read back by the getters above.
		getPrefs().edit().putLong(key, time).commit();
	}

	// *** FTP

	public static String getFtpHostname() {
		return getString(KEY_FTP_HOSTNAME);
	}

	public static String getFtpUsername() {
		return getString(KEY_FTP_USERNAME);
	}

	public static String getFtpPassword() {
		return getString(KEY_FTP_PASSWORD);
	}

	public static String getFtpFolder() {
		return getString(KEY_FTP_FOLDER);
	}

	public static boolean isFtpLogUploadOn() {
		return getBoolean(KEY_FTP_LOG_UPLOAD);
	}

	// *** GPS A JAZDA

	public static int getGpsCityInterval() {
		return getInt(KEY_GPS_CITY_INTERVAL);
	}

	public static int getGpsCityDistance() {
		return getInt(KEY_GPS_CITY_DISTANCE);
	}

	public static int getGpsInterval() {
		return getInt(KEY_GPS_INTERVAL);
	}

	public static int getGpsDistance() {
		return getInt(KEY_GPS_DISTANCE);
	}

	public static int getGpsNotificationCount() {
		return getInt(KEY_GPS_NOTIFICATION_COUNT);
	}

	public static int getRideStartSpeed() {
		return getInt(KEY_RIDE_START_SPEED);
	}

	/**
	 * @return minuty
	 */
	public static int getRideTimeout() {
		return getInt(KEY_RIDE_TIMEOUT);
	}

	public static long getRideTimeoutInMillis() {
		// The long literals force long arithmetic. The default of 5 minutes gives 5 * 60 * 1000 =
		// 300000 ms.
		return getRideTimeout() * 60L * 1000L;
	}

	public static boolean isRideActive() {
		return getPrefs().getBoolean(KEY_RIDE_ACTIVE, false);
	}

	public static void saveRideIsActive(boolean isActive) {
		getPrefs().edit().putBoolean(KEY_RIDE_ACTIVE, isActive).commit();
	}

	public static boolean isCustomerBoarded() {
		return getPrefs().getBoolean(KEY_CUSTOMER_BOARDED, false);
	}

	public static void saveCustomerIsBoarded(boolean isBoarded) {
		getPrefs().edit().putBoolean(KEY_CUSTOMER_BOARDED, isBoarded).commit();
	}

	/**
	 * Ulozi polohu: index 0 = posledna poloha, 1 = koniec poslednej jazdy
	 */
	public static void saveLastLocation(int index, Location location) {
		// index 0 gives prefix "app.last_location0", index 1 gives "app.last_location1". Other
		// indexes are stored but never read by getLastLocation or getLastRideEnd.
		String key = KEY_LAST_LOCATION + index;
		// SharedPreferences has no double type, so latitude and longitude are stored as strings to
		// keep full double precision; a float would round them. location must not be null.
		getPrefs().edit().putString(key + "_provider", location.getProvider())
				.putString(key + "_latitude", String.valueOf(location.getLatitude()))
				.putString(key + "_longitude", String.valueOf(location.getLongitude()))
				.putLong(key + "_time", location.getTime()).putFloat(key + "_accuracy", location.getAccuracy())
				.putFloat(key + "_speed", location.getSpeed()).putFloat(key + "_bearing", location.getBearing()).commit();
	}

	/**
	 * Naplni location ulozenou polohou s indexom (0 = posledna poloha, 1 = koniec poslednej jazdy)
	 */
	public static void initLocation(int index, Location location) {
		SharedPreferences prefs = getPrefs();
		String key = KEY_LAST_LOCATION + index;
		// If nothing was saved, the provider passed in is kept, while the coordinates, time,
		// accuracy, speed and bearing become 0.
		location.setProvider(prefs.getString(key + "_provider", location.getProvider()));
		// A missing value becomes "0", so an index that was never saved yields latitude and
		// longitude 0.
		location.setLatitude(Double.parseDouble(prefs.getString(key + "_latitude", "0")));
		location.setLongitude(Double.parseDouble(prefs.getString(key + "_longitude", "0")));
		location.setTime(prefs.getLong(key + "_time", 0L));
		location.setAccuracy(prefs.getFloat(key + "_accuracy", 0f));
		location.setSpeed(prefs.getFloat(key + "_speed", 0f));
		location.setBearing(prefs.getFloat(key + "_bearing", 0f));
	}

	public static Location getLastLocation() {
		// The provider "last" stays only until initLocation finds a saved provider, which replaces
		// it.
		Location location = new Location("last");
		initLocation(0, location);
		return location;
	}

	public static Location getLastRideEnd() {
		Location location = new Location("ride end");
		initLocation(1, location);
		return location;
	}

	public static void saveStandEnter(long time) {
		getPrefs().edit().putLong(KEY_STAND_ENTER, time).commit();
	}

	// *** ZAKAZKY A OBSADENOST

	public static long getActiveJobId() {
		// -1 is returned when no job ID has been saved.
		return getPrefs().getLong(KEY_ACTIVE_JOB_ID, -1L);
	}

	public static void saveActiveJobId(long id) {
		getPrefs().edit().putLong(KEY_ACTIVE_JOB_ID, id).commit();
	}

	/**
	 * @return cas, od kedy je vozidlo obsadene bez zakazky, alebo 0
	 */
	public static long getCarBusyStart() {
		return getPrefs().getLong(KEY_CAR_BUSY_START, 0L);
	}

	/**
	 * @param start cas obsadenia, 0 = vozidlo je volne
	 */
	public static void saveCarIsBusy(long start) {
		getPrefs().edit().putLong(KEY_CAR_BUSY_START, start).commit();
	}

	public static boolean isCarBusy() {
		// Any value of 0 or less means the car is free, so saveCarIsBusy(0) clears the busy state.
		return getCarBusyStart() > 0;
	}

	/**
	 * Stav obsadene bez zakazky
	 */
	public static boolean isJobActive() {
		return isCarBusy();
	}

	public static boolean isAutoAcceptanceEnabled() {
		return getBoolean(KEY_AUTO_ACCEPTANCE_ENABLE);
	}

	/**
	 * Automaticke prijimanie zapnute vodicom (a povolene v nastaveniach)
	 */
	public static boolean isAutoAcceptance() {
		// Both the setting and the driver's stored switch must be true. The stored switch is read
		// only when the setting allows it.
		return isAutoAcceptanceEnabled() && getPrefs().getBoolean(KEY_AUTO_ACCEPTANCE, false);
	}

	public static void saveAutoAcceptance(boolean isOn) {
		getPrefs().edit().putBoolean(KEY_AUTO_ACCEPTANCE, isOn).commit();
	}

	public static int getAutoAcceptanceDistance() {
		return getInt(KEY_AUTO_ACCEPTANCE_DISTANCE);
	}

	public static int getJobLayoutIndex() {
		return getPrefs().getInt(KEY_JOB_LAYOUT_INDEX, 0);
	}

	public static void saveJobLayoutIndex(int index) {
		getPrefs().edit().putInt(KEY_JOB_LAYOUT_INDEX, index).commit();
	}

	public static boolean isSwitchboardOn() {
		return getBoolean(KEY_SWITCHBOARD);
	}

	public static String getSwitchboardNumber() {
		return getString(KEY_SWITCHBOARD_NUMBER);
	}

	public static boolean isSpeechRecognizerOn() {
		return getBoolean(KEY_STT);
	}

	public static String getSttPositiveAnswer() {
		return getString(KEY_STT_POSITIVE_ANSWER);
	}

	public static String getSttNegativeAnswer() {
		return getString(KEY_STT_NEGATIVE_ANSWER);
	}

	public static boolean isTestOn() {
		return getBoolean(KEY_TEST);
	}

	public static long getTestSleep() {
		// The int setting is widened to long; the default is 5000.
		return getInt(KEY_TEST_SLEEP);
	}

	// *** VZHLAD

	public static int getDialogTextFontSize() {
		return getInt(KEY_DIALOG_TEXT_FONT_SIZE);
	}

	public static int getDialogButtonFontSize() {
		return getInt(KEY_DIALOG_BUTTON_FONT_SIZE);
	}

	public static boolean isMenuTitlebarHide() {
		return getBoolean(KEY_MENU_TITLEBAR_HIDE);
	}

	/**
	 * @return sekundy, 0 = neskryvat
	 */
	public static int getTitlebarHideInterval() {
		return getInt(KEY_TITLEBAR_HIDE_INTERVAL);
	}

	/**
	 * @return jas 1 - 20 (20 = plny jas)
	 */
	public static int getBrightness() {
		return getInt(KEY_BRIGHTNESS);
	}

	// *** HOVORY, BLUETOOTH, DATOVA SIET

	public static boolean isBlockingIncommingCallsOn() {
		return getBoolean(KEY_BLOCK_INCOMMING_CALLS);
	}

	public static boolean isBluetoothOnStartup() {
		return getBoolean(KEY_BLUETOOTH_ON_STARTUP);
	}

	public static boolean isBluetoothOffAfterFinish() {
		return getBoolean(KEY_BLUETOOTH_OFF_AFTER_FINISH);
	}

	public static boolean isGprsOffAfterFinish() {
		return getBoolean(KEY_GPRS_OFF_AFTER_FINISH);
	}

	/**
	 * Prebieha hovor (zvoni alebo je zdvihnuty)
	 */
	public static boolean isCallActive() {
		try {
			TelephonyManager tm = (TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Ringing and off-hook both differ from CALL_STATE_IDLE, so both count as an active
			// call.
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (Exception e) {
			// Any failure, such as a missing permission, is logged and reported as no call.
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return false;
		}
	}

	/**
	 * Je dostupna datova siet (pripojena)
	 */
	public static boolean isDataNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) MyApp.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as off.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Zapne/vypne mobilne data. Skryta metoda TelephonyManager.setDataEnabled sa vola cez reflexiu,
	 * bezne aplikacie na to nemaju opravnenie, preto sa neuspech len zapise do logu.
	 */
	public static void setDataNetworkEnabled(boolean enabled, boolean writeLog) {
		try {
			TelephonyManager tm = (TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeclaredMethod finds only methods declared directly on the runtime class of tm,
			// not inherited ones.
			Method m = tm.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
			m.setAccessible(true);
			m.invoke(tm, enabled);
			if (writeLog)
				MyApp.mLog.writeln("Datova siet " + (enabled ? "zapnuta" : "vypnuta"), MyLog.NONE);
		} catch (Exception e) {
			// Method.invoke wraps an exception thrown inside the method in
			// InvocationTargetException, so the cause is logged when present.
			if (writeLog)
				MyApp.mLog.writeln("Datovu siet sa nepodarilo " + (enabled ? "zapnut" : "vypnut") + ": "
						+ (e.getCause() != null ? e.getCause() : e), MyLog.ERROR);
		}
	}

	// *** OBRAZOVKY, DIALOGY, KLAVESNICA

	/**
	 * Intent, ktory z akehokolvek kontextu prenesie hlavnu obrazovku do popredia
	 */
	public static Intent getMainIntent() {
		Intent intent = new Intent(MyApp.mContext, MainActivity.class);
		// NEW_TASK is required because the application context is not an activity.
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * Dialog: server odmietol zariadenie (LI). Tlacidlo OK doplni volajuci.
	 */
	public static MyDialog createLoginDeniedDialog(Context context) {
		MyDialog dialog = new MyDialog(context, context.getText(R.string.already_loggedin).toString() + " ("
				+ context.getText(R.string.device) + ": " + getLoggedInDevice() + ")", MyDialog.TYPE_WARNING);
		// Not cancelable, so the back key cannot dismiss it and only a button the caller adds can.
		dialog.setCancelable(false);
		return dialog;
	}

	public static void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) MyApp.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the current state, so calling it while the keyboard is visible
		// can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void hideKeyboard(Activity activity) {
		// ALWAYS_HIDDEN keeps the keyboard from reappearing when the window regains focus;
		// hideSoftInputFromWindow below hides it now.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View view = activity.getCurrentFocus();
		// getCurrentFocus returns null when no view has focus. The decor view belongs to the same
		// window and supplies its token.
		if (view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Rozbali stavovu listu Androidu (skryta metoda StatusBarManager cez reflexiu)
	 */
	public static void expandAndroidStatusBar() {
		try {
			// "statusbar" is the system service name for StatusBarManager. The hidden class is
			// reached by reflection, and any failure goes to the log.
			Object statusBar = MyApp.mContext.getSystemService("statusbar");
			Method expand = Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel");
			expand.invoke(statusBar);
		} catch (Exception e) {
			MyApp.mLog.writeln("Stavovu listu sa nepodarilo rozbalit: " + (e.getCause() != null ? e.getCause() : e), MyLog.ERROR);
		}
	}

	// *** SUBORY NA SD KARTE (MyApp.PATH_SDCARD)

	/**
	 * @param showMessage pri nepripojenej karte zobrazi spravu
	 */
	public static boolean isSDCardMounted(boolean showMessage) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// A Toast needs a thread with a Looper, so the message is posted to the main looper
		// instead of shown on the calling thread.
		if (!mounted && showMessage) {
			// moze byt volane aj z vlakna na pozadi
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_2).show();
				}
			});
		}
		return mounted;
	}

	/**
	 * Nacita riadky suboru zo SD karty (neprazdne)
	 * 
	 * @param fileName cesta relativne k MyApp.PATH_SDCARD
	 * @param reverse najnovsie (posledne) riadky ako prve
	 */
	public static ArrayList<String> loadListFromSdCard(String fileName, boolean reverse) {
		return loadListFromSdCard(fileName, reverse, null);
	}

	/**
	 * @param commentPrefix riadky zacinajuce tymto retazcom sa vynechaju (null = ziadne)
	 */
	public static ArrayList<String> loadListFromSdCard(String fileName, boolean reverse, String commentPrefix) {
		// A missing file returns an empty list without logging.
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(MyApp.PATH_SDCARD + fileName);
		if (!file.exists())
			return list;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// Blank and comment lines are skipped after trimming, but kept lines are added
				// untrimmed. Example: "a", "", "#x", "b" with prefix "#" give [a, b], or [b, a]
				// when reversed.
				if (line.trim().length() == 0 || (commentPrefix != null && line.trim().startsWith(commentPrefix)))
					continue;
				list.add(line);
			}
		} catch (IOException e) {
			// A read error is logged and the lines read so far are still returned, reversed if
			// requested.
			MyApp.mLog.writeln("Subor " + fileName + " sa nepodarilo nacitat: " + e.getMessage(), MyLog.ERROR);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (reverse)
			Collections.reverse(list);
		return list;
	}

	/**
	 * Nazov suboru v jazyku zariadenia (napr. data/answers_slk.txt), ak taky na SD karte je, inak
	 * data/answers.txt
	 */
	public static String getLocalizedFileName(String name, String extension) {
		// name includes its folder relative to PATH_SDCARD, and ISO3 codes are three letters, so
		// Slovak gives the "_slk" suffix.
		String localized = name + "_" + Locale.getDefault().getISO3Language() + "." + extension;
		if (new File(MyApp.PATH_SDCARD + localized).exists())
			return localized;
		return name + "." + extension;
	}

	/**
	 * Skopiruje subory s priponou extension z adresara assets/folder do PATH_SDCARD/folder; subory,
	 * ktore uz na karte su, sa neprepisuju.
	 */
	public static void copyAssets(String folder, String extension) {
		// A trailing slash is removed because the folder is joined with "/" and the file name
		// below, and used for the target directory.
		String assetFolder = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
		AssetManager assets = MyApp.mContext.getAssets();
		String[] files;
		try {
			files = assets.list(assetFolder);
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return;
		}
		if (files == null)
			return;
		File dir = new File(MyApp.PATH_SDCARD + assetFolder);
		dir.mkdirs();
		for (String fileName : files) {
			// Only the file name is lowercased, so extension must be passed in lowercase: "TXT"
			// would never match.
			if (!fileName.toLowerCase(Locale.US).endsWith("." + extension))
				continue;
			File file = new File(dir, fileName);
			// Existing files are skipped, so copies edited on the card survive later calls.
			if (file.exists())
				continue;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assets.open(assetFolder + "/" + fileName);
				out = new FileOutputStream(file);
				// Copies in 4096-byte blocks; read returns -1 at the end of the asset.
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				MyApp.mLog.writeln("Skopirovany subor " + file.getPath(), MyLog.NONE);
			} catch (IOException e) {
				MyApp.mLog.writeln("Subor " + fileName + " sa nepodarilo skopirovat: " + e.getMessage(), MyLog.ERROR);
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
