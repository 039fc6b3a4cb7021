/*
 * Registers every configurable setting with its default, description, unit and type, and moves the
 * values between SharedPreferences and text files in the data folder. The static block fills
 * preferences before first use; MyAppUtils reads its defaults from there. saveAppConfig writes one
 * "key=value" line per registered key in registration order, using the stored value or the
 * default. loadAppConfig parses such a file into a sorted map, and applyAppConfig stores booleans
 * with putBoolean and all other values as strings, which is the form MyAppUtils reads them in.
 */
package sk.quadevia.taxiapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import sk.quadevia.taxiapp.service.MyLog;

/**
 * Konfiguracne subory: vsetky nastavenia aplikacie (kluce z preferences) sa ukladaju do suboru
 * v adresari data/ na SD karte, riadok "kluc=hodnota".
 */
public class PreferenceUtils {

	/**
	 * Popis jedneho nastavenia: predvolena hodnota, popis a jednotka.
	 */
	public static class Setting {
		public final String defaultValue;
		public final String description;
		public final String unit;
		/**
		 * Decides how applyAppConfig stores the value: as a boolean when true, otherwise as a
		 * string.
		 */
		public final boolean isBoolean;

		Setting(String defaultValue, String description, String unit, boolean isBoolean) {
			this.defaultValue = defaultValue;
			this.description = description;
			this.unit = unit;
			this.isBoolean = isBoolean;
		}
	}

	/**
	 * Vsetky nastavenia aplikacie: kluc -> popis (v poradi ukladania do suboru).
	 */
	public static final Map<String, Setting> preferences = new LinkedHashMap<String, Setting>();

	static {
		// spojenie
		text(MyAppUtils.KEY_DEVICE_ID, "0", "Device ID", "");
		text(MyAppUtils.KEY_SERVER1_IP, "dispatch.example", "Dispatch server 1 address", "");
		text(MyAppUtils.KEY_SERVER1_PORT, "5000", "Dispatch server 1 port", "");
		text(MyAppUtils.KEY_SERVER2_IP, "dispatch.example", "Dispatch server 2 address", "");
		text(MyAppUtils.KEY_SERVER2_PORT, "5000", "Dispatch server 2 port", "");
		text(MyAppUtils.KEY_HTTP_HOST, "dispatch.example", "HTTP receipt server (host[:port])", "");
		text(MyAppUtils.KEY_PING_HOST, "ping.fleet-tracker.example", "HTTP ping server (host[:port])", "");
		text(MyAppUtils.KEY_TIMEOUT_MESSAGE, "10", "Resend an unconfirmed message after", "s");
		text(MyAppUtils.KEY_UNSENT_MESSAGE_COUNT, "3", "Resends before switching to the other server", "x");
		// ftp
		text(MyAppUtils.KEY_FTP_HOSTNAME, "dispatch.example", "FTP server", "");
		text(MyAppUtils.KEY_FTP_USERNAME, "", "FTP user name", "");
		text(MyAppUtils.KEY_FTP_PASSWORD, "", "FTP password", "");
		text(MyAppUtils.KEY_FTP_FOLDER, "nca/", "FTP folder", "");
		bool(MyAppUtils.KEY_FTP_LOG_UPLOAD, "false", "Upload log files to the FTP server");
		// gps
		text(MyAppUtils.KEY_GPS_CITY_INTERVAL, "15", "Position interval in the city (up to 60 km/h)", "s");
		text(MyAppUtils.KEY_GPS_CITY_DISTANCE, "100", "Position distance in the city (up to 60 km/h)", "m");
		text(MyAppUtils.KEY_GPS_INTERVAL, "30", "Position interval out of the city", "s");
		text(MyAppUtils.KEY_GPS_DISTANCE, "500", "Position distance out of the city", "m");
		text(MyAppUtils.KEY_GPS_NOTIFICATION_COUNT, "0", "Beep after every n-th sent position (0 = off)", "x");
		// jazda
		text(MyAppUtils.KEY_RIDE_START_SPEED, "15", "Ride starts above the speed", "km/h");
		text(MyAppUtils.KEY_RIDE_TIMEOUT, "5", "Ride ends after no ride for", "min");
		// vzhlad
		bool(MyAppUtils.KEY_STT, "false", "Answer jobs by voice (speech recognizer)");
		bool(MyAppUtils.KEY_MENU_TITLEBAR_HIDE, "false", "Hide the title bar in the menu");
		text(MyAppUtils.KEY_TITLEBAR_HIDE_INTERVAL, "0", "Hide the title bar after (0 = never)", "s");
		text(MyAppUtils.KEY_DIALOG_TEXT_FONT_SIZE, "20", "Font size of dialog texts", "sp");
		text(MyAppUtils.KEY_DIALOG_BUTTON_FONT_SIZE, "20", "Font size of dialog buttons", "sp");
		text(MyAppUtils.KEY_BRIGHTNESS, "20", "Screen brightness (1 - 20)", "");
		// ostatne
		text(MyAppUtils.KEY_STT_POSITIVE_ANSWER, "^yes|^accept|^take", "Voice answer accepting a job (regular expression)", "");
		text(MyAppUtils.KEY_STT_NEGATIVE_ANSWER, "^no|^reject|^decline", "Voice answer rejecting a job (regular expression)", "");
		bool(MyAppUtils.KEY_AUTO_ACCEPTANCE_ENABLE, "false", "Auto acceptance of jobs available");
		text(MyAppUtils.KEY_AUTO_ACCEPTANCE_DISTANCE, "0", "Auto acceptance up to the distance (0 = any)", "m");
		bool(MyAppUtils.KEY_SWITCHBOARD, "false", "Calling the switchboard");
		text(MyAppUtils.KEY_SWITCHBOARD_NUMBER, "", "Switchboard number", "");
		bool(MyAppUtils.KEY_BLOCK_INCOMMING_CALLS, "false", "Block incoming calls");
		bool(MyAppUtils.KEY_BLUETOOTH_ON_STARTUP, "false", "Switch Bluetooth on at start");
		bool(MyAppUtils.KEY_BLUETOOTH_OFF_AFTER_FINISH, "false", "Switch Bluetooth off at the end");
		bool(MyAppUtils.KEY_GPRS_OFF_AFTER_FINISH, "false", "Switch the data network off at the end");
		bool(MyAppUtils.KEY_TEST, "false", "Test mode (jobs are answered automatically)");
		text(MyAppUtils.KEY_TEST_SLEEP, "5000", "Test mode pause between steps", "ms");
	}

	private static void text(String key, String defaultValue, String description, String unit) {
		// Registering the same key again replaces its Setting but keeps its original position in
		// the map.
		preferences.put(key, new Setting(defaultValue, description, unit, false));
	}

	private static void bool(String key, String defaultValue, String description) {
		preferences.put(key, new Setting(defaultValue, description, "", true));
	}

	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(MyApp.mContext);
	}

	private static File getFile(String fileName) {
		// The three parts are joined as plain strings, so the path separators must already be part
		// of PATH_SDCARD and DIRECTORY_DATA.
		return new File(MyApp.PATH_SDCARD + MyApp.DIRECTORY_DATA + fileName);
	}

	/**
	 * Ulozi aktualne hodnoty vsetkych nastaveni do suboru data/fileName
	 */
	public static boolean saveAppConfig(String fileName) {
		SharedPreferences prefs = getPrefs();
		Map<String, ?> values = prefs.getAll();
		File file = getFile(fileName);
		// Creates the data folder if needed, so the first save does not fail on a missing
		// directory.
		file.getParentFile().mkdirs();
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			for (Map.Entry<String, Setting> entry : preferences.entrySet()) {
				// Stored values are Boolean or String, and toString gives "true" or the text.
				// Unset keys get their default, so the file always lists every registered key, for
				// example "gps.interval=30".
				Object value = values.get(entry.getKey());
				out.write(entry.getKey() + "=" + (value != null ? value.toString() : entry.getValue().defaultValue) + "\n");
			}
			out.flush();
			MyApp.mLog.writeln("Konfiguracia ulozena: " + file.getPath(), MyLog.NONE);
			return true;
		} catch (IOException e) {
			MyApp.mLog.writeln("Konfiguraciu sa nepodarilo ulozit: " + e.getMessage(), MyLog.ERROR);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Nacita subor data/fileName do zoradenej mapy kluc -> hodnota (prazdna, ak subor nie je)
	 */
	public static TreeMap<String, String> loadAppConfig(String fileName) {
		// TreeMap sorts keys alphabetically, and a key repeated in the file keeps its last value.
		TreeMap<String, String> result = new TreeMap<String, String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(fileName)), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				int i = line.indexOf('=');
				// Skips comment lines, lines without "=" (index -1) and lines starting with "="
				// (index 0, empty key).
				if (line.trim().startsWith("#") || i <= 0)
					continue;
				// Split at the first "=", so "a=b=c" gives key "a" and value "b=c". Both sides are
				// trimmed.
				result.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, an IOException, so it is logged and an
			// empty map is returned.
			MyApp.mLog.writeln("Konfiguraciu sa nepodarilo nacitat: " + e.getMessage(), MyLog.ERROR);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Nastavi hodnoty zo suboru data/fileName; nezname kluce sa preskocia
	 */
	public static boolean applyAppConfig(String fileName) {
		// Checked first so a missing or unreadable file gives a warning and false, instead of
		// applying an empty map.
		if (!getFile(fileName).canRead()) {
			MyApp.mLog.writeln("Konfiguracny subor neexistuje: " + fileName, MyLog.WARNING);
			return false;
		}
		SharedPreferences.Editor editor = getPrefs().edit();
		for (Map.Entry<String, String> entry : loadAppConfig(fileName).entrySet()) {
			Setting setting = preferences.get(entry.getKey());
			if (setting == null) {
				MyApp.mLog.writeln("Neznamy kluc v konfiguracii: " + entry.getKey(), MyLog.WARNING);
			} else if (setting.isBoolean) {
				// Any text other than "true", ignoring case, becomes false.
				editor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
			} else {
				// Values are stored without checks. A non-numeric value for an integer setting is
				// caught later by MyAppUtils.getInt, which falls back to the default.
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		// All values go through one editor, so they are committed together. The result is
		// commit's, and the success log line is written either way.
		boolean result = editor.commit();
		MyApp.mLog.writeln("Konfiguracia nacitana: " + fileName, MyLog.NONE);
		return result;
	}
}
