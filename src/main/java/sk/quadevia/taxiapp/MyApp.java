/*
 * Application class that builds the app-wide static objects at startup: logs, notification helper,
 * database helper, navigation and licence encryption. It starts text-to-speech, whose onInit
 * callback creates the SoundPool, copies assets, reads the message sound settings and registers
 * TTS earcons. It also holds the broadcast action names and the sound and message enums. The
 * static fields stay null until onCreate runs, and MyMessage depends on mContext already being
 * set.
 */
package sk.quadevia.taxiapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import sk.quadevio.encryption.Encryption;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.service.MyLog;
import sk.quadevia.taxiapp.service.db.DatabaseHelper;

public class MyApp extends Application implements TextToSpeech.OnInitListener {
	// aktualna verzia aplikacie
	public static String VersionName;
	public static final String DIRECTORY_SOUNDS = "sounds/";
	public static final String DIRECTORY_DATA = "data/";
	public static final String DIRECTORY_LOG = "log/";
	public static final String FILE_ANSWERS = DIRECTORY_DATA + "answers";
	public static final String FILE_TEMPLATES = DIRECTORY_DATA + "templates";

	public final static String BACKUP_CONFIG_FILE = "backup.cfg";
	/**
	 * Worked out once, when the class loads, from the external storage root. Sound and MyMessage
	 * build their paths under it, for example PATH_SDCARD plus sounds/ plus bell.mp3.
	 */
	public final static String PATH_SDCARD = Environment
			.getExternalStorageDirectory() + "/quadevio/nca/";
	public final static String PATH_DOWNLOADS = PATH_SDCARD + "downloads/";

	/**
	 * Levels are plain ints with ROOT well above the admin levels. mPermissionLevel starts at USER
	 * and is a shared static that any code can change.
	 */
	public static final int PERMISSION_LEVEL_USER = 0;
	public static final int PERMISSION_LEVEL_ADMIN_1 = 1;
	public static final int PERMISSION_LEVEL_ADMIN_2 = 2;
	public static final int PERMISSION_LEVEL_ROOT = 100;
	public static int mPermissionLevel = PERMISSION_LEVEL_USER;

	// kod notifikacie novej spravy od servera
	public static final int NOTIFICATION_NEW_MESSAGE = 1;

	/**
	 * Action strings for app-internal broadcasts; MsgXmlParser, for one, sends
	 * APP_EVENT_FORCE_LOGOUT through LocalBroadcastManager. Receivers filter by action, so each
	 * value must be distinct.
	 */
	public final static String APP_EVENT_ORDER_ACCEPTED = "sk.quadevio.nca.messages.OrderAccepted";
	public final static String APP_EVENT_JOB_ACCEPTED = "sk.quadevio.nca.messages.JobAccepted";
	public final static String APP_EVENT_JOB_RESERVED = "sk.quadevio.nca.messages.JobReserved";
	public final static String APP_EVENT_JOB_CANCELED = "sk.quadevio.nca.messages.JobCanceled";
	public final static String APP_EVENT_ORDER_RESERVED = "sk.quadevio.nca.messages.OrderReserved";
	public final static String APP_EVENT_ORDER_CANCELED = "sk.quadevio.nca.messages.OrderCanceled";
	public final static String APP_EVENT_NEW_ORDER = "sk.quadevio.nca.messages.NewOrder";
	public final static String APP_EVENT_NEW_ORDERS = "sk.quadevio.nca.messages.NewOrders";
	public final static String APP_EVENT_NEW_MESSAGE = "sk.quadevio.nca.messages.NewMessage";
	public final static String APP_EVENT_NEW_LOG_MESSAGE = "sk.quadevio.nca.messages.NewLogMessage";
	public final static String APP_EVENT_ORDERS_DELETED = "sk.quadevio.nca.messages.OrdersDeleted";
	public final static String APP_EVENT_NEW_JOB = "sk.quadevio.nca.messages.NewJob";
	public final static String APP_EVENT_POSITION_STATUS = "sk.quadevio.nca.messages.PositionStatus";
	public final static String APP_EVENT_LOGIN_SUCCESFUL = "sk.quadevio.nca.messages.LoginSuccesfulEvent";
	public final static String APP_EVENT_UPDATE_DRIVERS_LIST = "sk.quadevio.nca.messages.UpdateDriversListEvent";
	public final static String APP_EVENT_UPDATE_ONLINE_DISPATCHERS = "sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent";
	public final static String APP_EVENT_UPDATE_CARS_LIST = "sk.quadevio.nca.messages.UpdatCarsListEvent";
	public final static String APP_EVENT_SENT_MESSAGE_RECEIVED = "sk.quadevio.nca.messages.SentMessageReceived";
	public final static String APP_EVENT_STAND_REJECT_JOB = "sk.quadevio.nca.messages.StandRejectJob";
	public final static String APP_EVENT_ORDER_ON_STAND = "sk.quadevio.nca.messages.OrderOnStand";
	public final static String APP_EVENT_UPDATE_STANDS = "sk.quadevio.nca.messages.UpdateStands";
	public final static String APP_EVENT_SERVER_TIME_UPDATED = "sk.quadevio.nca.messages.ServerTimeUpdated";
	public final static String APP_EVENT_EVENT = "sk.quadevio.nca.messages.Event";
	public final static String APP_EVENT_DEVICE_ACCEPTED = "sk.quadevio.nca.messages.DeviceAccepted";
	public final static String APP_EVENT_CALL_RECEIVED = "sk.quadevia.taxiapp.CALL_RECEIVED";
	public final static String APP_EVENT_CALL_JOB_RESULT = "sk.quadevia.taxiapp.CALL_JOB_RESULT";

	public final static String APP_EVENT_DEVICE_NOT_ACCEPTED = "sk.quadevio.nca.messages.DeviceNotAccepted";
	public final static String APP_EVENT_FORCE_LOGOUT = "sk.quadevio.nca.messages.ForceLogout";

	public final static String EXTERNAL_APP_EVENT_CUSTOMER_PAYMENT = "sk.quadevia.taxiapp.CUSTOMER_PAYMENT";
	public final static String EXTERNAL_APP_EVENT_CUSTOMER_GOTON = "sk.quadevia.taxiapp.CUSTOMER_GOTON";
	/** the permission a sender of the two events above must hold (AndroidManifest.xml) */
	public final static String EXTERNAL_APP_PERMISSION_TAXIMETER = "sk.quadevia.taxiapp.permission.TAXIMETER";

	/**
	 * The static objects below are null until onCreate assigns them.
	 */
	public static DatabaseHelper mDbHelper;

	public static long mTimeCorrection = 0;

	/**
	 * Set at the start of onCreate and returned by getInstance; null before that.
	 */
	private static MyApp instance;
	public static Navigation mNavigation;

	/**
	 * MyMessage constants read their texts through this context the first time that enum is used,
	 * so the enum can't be touched before onCreate.
	 */
	public static Context mContext;

	/**
	 * Made from the server time and then given the IMEI and licence key. MyAppSoundUtils.speak
	 * asks it for permission 256 before speaking text that has no utterance id.
	 */
	public static Encryption mEncryption;

	/**
	 * An instance field, not static, so other code reaches it through
	 * getInstance().blinkAnimation.
	 */
	public AlphaAnimation blinkAnimation;

	// Logovacie class
	public static MyLog mLog;
	/**
	 * A second MyLog, made with "txt" where mLog uses "html".
	 */
	public static MyLog mLogConn;
	public static MyNotificationHelper mNotificationHelper;

	/**
	 * Created in onInit only after TTS starts. Sound ids stay -1 until it is filled, and playSound
	 * skips -1, so nothing plays through a null pool.
	 */
	public static SoundPool mSoundPool;

	/**
	 * volatile, so a null written by onInit on failure is seen by every thread that checks it
	 * before playing.
	 */
	public static volatile TextToSpeech mTTS;

	@Override
	public void onCreate() {
		// mContext and mLog are set before createTTS because the TTS callback logs and leads into
		// MyMessage, whose constructors read mContext.
		super.onCreate();
		instance = this;
		mContext = getApplicationContext();
		mLog = new MyLog("html");
		createTTS();
		createAnims();
		// tcp logovanie
		mLogConn = new MyLog("txt");
		mNotificationHelper = new MyNotificationHelper();
		mDbHelper = new DatabaseHelper(mContext);

		mNavigation = new Navigation();
		mNavigation.initialise();
		// A failed decryption is only logged, and startup goes on regardless.
		mEncryption = new Encryption(MyAppUtils.getServerTime());
		try {
			mEncryption.decrypt(MyAppUtils.getIMEI(),
					MyAppUtils.getLicenseKey());
		} catch (Exception e) {
			mLog.writeln(e.getMessage(), MyLog.ERROR);
		}

		try {
			// If the package can't be found, VersionName stays null and the app still starts.
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mLog.writeln("Aplikacia spustena", MyLog.NOTE);
		mLog.writeln("Verzia SDK:" + Build.VERSION.SDK_INT + ", android:"
				+ Build.VERSION.RELEASE, MyLog.NOTE);
		mLog.writeln("Telefon:" + Build.MANUFACTURER + ", model:"
				+ Build.MODEL, MyLog.NOTE);
	}

	/**
	 * Pripoji pracu s TTS
	 */
	public void createTTS() {
		// Passes this as the listener, so onInit below finishes setup. Until it runs, and for good
		// on failure, no pool or earcons exist.
		mTTS = new TextToSpeech(this, this);
	}

	/**
	 * Gives each MyMessage the first messages.nca line whose first field equals its id. For
	 * example, 12|connecting.mp3|true;2;500 gives MESSAGE_12 that file, localized, loop 2 and
	 * delay 500. Messages with no line get no earcon, and a non-integer first field throws
	 * NumberFormatException.
	 */
	private void initializeMessages() {
		ArrayList<String> listParams = MyAppUtils.loadListFromSdCard(
				DIRECTORY_DATA + "messages.nca", false, "*");
		for (MyMessage msg : MyMessage.values()) {
			for (String s : listParams) {
				// The pipe is escaped because split takes a regex, where a bare | would match the
				// empty string between characters.
				String[] params = s.split("\\|");
				if (params.length > 0) {
					int id = Integer.valueOf(params[0].trim());
					if (id == msg.id) {
						msg.parse(params);
						break;
					}
				}
			}
		}
	}

	public static MyApp getInstance() {
		return instance;
	}

	/**
	 * Inicializuje TTS a zvuky aplikacie
	 */
	@Override
	public final void onInit(int status) {
		// Runs only when the engine started and mTTS is set. An unsupported default language is
		// just logged, and setup continues.
		if (status == TextToSpeech.SUCCESS && mTTS != null) {
			int result = mTTS.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				mLog.writeln(
						"TTS "
								+ Locale.getDefault().getISO3Country()
								+ " nie je podporovane.",
						MyLog.NONE);
			}
			mLog.writeln("Inicializujem zvuky aplikacie", MyLog.NONE);
			// Fills each Sound's soundId and earcon, which the first earcon loop below depends on.
			mSoundPool = createSoundPool();
			MyAppUtils.copyAssets(DIRECTORY_DATA, "nca");
			MyAppUtils.copyAssets(DIRECTORY_SOUNDS, "mp3");
			MyAppUtils.copyAssets(DIRECTORY_SOUNDS + "slk", "mp3");
			MyAppUtils.copyAssets(DIRECTORY_SOUNDS + "en", "mp3");
			// Runs after the copyAssets calls for the data directory and sets the MyMessage
			// earcons that the second loop registers.
			initializeMessages();

			// Registers only entries that have an earcon: the file name in brackets, such as
			// [login.mp3], mapped to its full path so playEarcon can play it by that name.
			for (Sound sound : Sound.values()) {
				if (sound.getEarcon() != null) {
					mTTS.addEarcon(sound.getEarcon(),
							sound.getFilePath());
				}
			}
			for (MyMessage sound : MyMessage.values()) {
				if (sound.getEarcon() != null) {
					mTTS.addEarcon(sound.getEarcon(),
							sound.getFilePath());
				}
			}
		} else if (status == TextToSpeech.ERROR) {
			// With mTTS null, each MyAppSoundUtils method that checks it skips playback.
			mTTS = null;
			mLog.writeln("Nepodarilo sa inicializovat Text-To-Speech",
					MyLog.ERROR);
		}
	}

	// vytvori globalne animacie (vhodne pri animovanych ikonach)
	private void createAnims() {
		// Fades from 5% to full opacity over 1000 ms, then back, endlessly, so one blink cycle
		// takes 2 s, with a 20 ms start offset.
		blinkAnimation = new AlphaAnimation(0.05f, 1.0f);
		blinkAnimation.setDuration(1000);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * Nacita a vrati soundID, alebo -1 ak subor neexistuje
	 */
	private int loadSound(String fileName, SoundPool soundPool) {
		// Returns -1 without touching the pool when the file is missing; otherwise returns the
		// SoundPool id at priority 1. SoundPool loads asynchronously, so a new id may not play at
		// once.
		File f = new File(fileName);
		int result = -1;
		if (f.exists()) {
			result = soundPool.load(fileName, 1);
		} else {
			mLog.writeln("Subor " + fileName
					+ " neexistuje", MyLog.WARNING);
		}
		return result;
	}

	/**
	 * Definuje zoznam zvukov aplikacie
	 * 
	 */
	public enum Sound implements ISound {
		/**
		 * Each path is fixed when the enum is first used, from the default locale at that moment.
		 * Localized entries go under an ISO3 language folder, so LOGIN under locale sk gives
		 * PATH_SDCARD/sounds/slk/login.mp3, while BELL gives PATH_SDCARD/sounds/bell.mp3.
		 */
		BELL("bell.mp3", false), BEEP("beep.mp3", false), BACKGROUND(
				"background.mp3", false), LOGIN("login.mp3", true), LOGIN_DENIED(
				"login_denied.mp3", true), LOGOUT("logout.mp3", true), NEW_JOB(
				"new_job.mp3", true), NEW_ORDER("new_order.mp3", true),
				ORDERS_REFRESH("orders_refresh.mp3", true), NEW_MESSAGE("new_message.mp3",true);

		private final String fileName;
		/**
		 * Stays -1, with earcon null, until createSoundPool loads the file;
		 * MyAppSoundUtils.playSound skips a sound in that state.
		 */
		private int soundId = -1;
		private String filePath;
		private String earcon = null;
		private boolean localized;

		private Sound(String fileName, boolean localized) {
			this.fileName = fileName;
			this.localized = localized;
			filePath = MyApp.PATH_SDCARD + MyApp.DIRECTORY_SOUNDS;
			if (localized) {
				filePath += Locale.getDefault().getISO3Language() + "/";
			}
			filePath += fileName;
		}

		public boolean isLocalized() {
			return localized;
		}

		@Override
		public int getSoundId() {
			return soundId;
		}

		@Override
		public String getEarcon() {
			return earcon;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	/**
	 * Vytvori SoundPool a nacita do nej postupne vsetky zvuky aplikacie
	 * 
	 * @return
	 */
	private SoundPool createSoundPool() {
		// Up to 10 streams on the music stream, with sample-rate converter quality 0.
		SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		for (Sound sound : Sound.values()) {
			// Writes the enum's private fields directly, which the enclosing class may do. Earcons
			// are set only for sounds that loaded, so missing files never reach TTS registration.
			sound.soundId = loadSound(sound.filePath, soundPool);
			if (sound.soundId > -1) {
				sound.earcon = '[' + sound.fileName + ']';
			}
		}

		return soundPool;
	}

	/**
	 * Definuje zoznam preddefinovanych sprav aplikacie
	 * 
	 */
	public enum MyMessage implements ISound, Serializable {
		/**
		 * Constants with a resource id read their text from mContext when the enum class first
		 * loads. MESSAGE_DEFAULT gets no text and resId 0.
		 */
		MESSAGE_DEFAULT(0), MESSAGE_2(2, R.string.sd_card_not_mounted), MESSAGE_3(
				3, R.string.job_is_accepted), MESSAGE_4(4,
				R.string.job_is_reserved), MESSAGE_5(5,
				R.string.job_is_canceled), MESSAGE_6(6,
				R.string.active_job_canceled), MESSAGE_7(7,
				R.string.order_is_accepted), MESSAGE_8(8,
				R.string.order_is_reserved), MESSAGE_9(9,
				R.string.order_is_canceled), MESSAGE_10(10, R.string.done), MESSAGE_11(
				11, R.string.wait_please), MESSAGE_12(12, R.string.connecting), MESSAGE_13(
				13, R.string.driver_already_loggedin), MESSAGE_14(14,
				R.string.message_is_empty), MESSAGE_15(15, R.string.sent), MESSAGE_16(
				16, R.string.unsent), MESSAGE_17(17, R.string.select_dispatcher), MESSAGE_18(
				18, R.string.message_is_empty), MESSAGE_19(19, R.string.ok), MESSAGE_20(
				20, R.string.invalid_input), MESSAGE_21(21,
				R.string.wrong_password), MESSAGE_22(22,
				R.string.passenger_boarded), MESSAGE_23(23,
				R.string.network_disconnected), MESSAGE_24(24,
				R.string.delivered_to_dispatcher), MESSAGE_25(25,
				R.string.message_sent), MESSAGE_26(26, R.string.ride_start), MESSAGE_27(
				27, R.string.ride_stop), MESSAGE_28(28,
				R.string.job_is_rejected), MESSAGE_29(29,
				R.string.drivers_list_updated), MESSAGE_30(30,
				R.string.cars_list_updated);

		/**
		 * Apart from id and message, these are filled by parse. Until then, a message is not
		 * localized, has loop 0 and delay 0, and has no earcon.
		 */
		private final int id;
		private int resId;
		private String message = "";
		private boolean localized = false;
		private int loop = 0;
		private int delay = 0;
		private String fileName;
		private int soundId = -1;
		private String filePath;
		private String earcon = null;

		MyMessage(int id, int resId) {
			this.id = id;
			this.resId = resId;
			message = MyApp.mContext.getText(resId).toString();
		}

		MyMessage(int id) {
			this.id = id;
		}

		/**
		 * Reloads the template from resId on each call, so values from an earlier call never carry
		 * over. A template "?1 min to ?2" with {"5","Main"} becomes "5 min to Main". Null params
		 * restore the plain text.
		 */
		public void setParams(String[] params) {
			message = MyApp.mContext.getText(resId).toString();
			if (params != null) {
				for (int i = params.length - 1; i >= 0; i--) {
					// Placeholders are replaced from the last one down, so ?10 is replaced before
					// ?1 could match its start.
					message = message.replace("?" + (i + 1), params[i]);
				}
			}
		}

		@Override
		public int getSoundId() {
			return soundId;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * Passed as loop to MyAppSoundUtils.playSoundViaTTS, the earcon plays loop + 1 times, so 2
		 * means three plays.
		 */
		public int getLoop() {
			return loop;
		}

		/**
		 * Milliseconds of silence playSoundViaTTS queues: before the single play when loop is 0,
		 * otherwise before every play except the first.
		 */
		public int getDelay() {
			return delay;
		}

		@Override
		public String getEarcon() {
			return earcon;
		}

		public String getFilePath() {
			return filePath;
		}

		/**
		 * Takes the split fields id, file, then localized;loop;delay, and missing parts keep their
		 * defaults. Any casing of true sets localized, and a non-numeric loop or delay throws
		 * NumberFormatException.
		 */
		public void parse(String[] params) {
			if (params.length > 1) {
				fileName = params[1];
			}
			if (params.length > 2) {
				String[] subParams = params[2].split(";");
				if (subParams.length > 0) {
					localized = subParams[0].trim().equalsIgnoreCase("true");
				}
				if (subParams.length > 1) {
					loop = Integer.valueOf(subParams[1].trim());
				}
				if (subParams.length > 2) {
					delay = Integer.valueOf(subParams[2].trim());
				}
			}
			// Unlike Sound's path, fixed at class load, this one uses the default locale at the
			// time of the call. The earcon is set only when the file exists, so a missing file
			// leaves the message without TTS sound.
			filePath = PATH_SDCARD + DIRECTORY_SOUNDS;
			if (localized) {
				filePath += Locale.getDefault().getISO3Language() + "/";
			}
			filePath += fileName;
			File file = new File(filePath);
			if (file.exists()) {
				earcon = '[' + fileName + ']';
			} else {
				MyApp.mLog.writeln("Subor " + filePath
						+ " neexistuje", MyLog.WARNING);
			}
		}
	}
}
