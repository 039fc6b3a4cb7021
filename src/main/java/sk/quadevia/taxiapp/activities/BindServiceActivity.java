package sk.quadevia.taxiapp.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import sk.quadevia.taxiapp.IBindServiceActivity;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Aktivita, ktora je pripojena na LocalService od onStart do onStop.
 * Po pripojeni sa vola onServiceIsConnected(). mBoundService ostava aj po onStop,
 * lebo prijimace registrovane v onCreate ho pouzivaju az do onDestroy.
 */
public abstract class BindServiceActivity extends Activity implements IBindServiceActivity {

	// Spolocny handler hlavneho vlakna (pouzivaju ho aj staticke vnorene triedy podtried)
	protected static Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null until the first onServiceConnected and again after onServiceDisconnected. Callers check
	 * isServiceConnected before using it.
	 */
	protected LocalService mBoundService;
	protected int mScreenOrientation;

	/**
	 * Records whether bindService succeeded, so onStop unbinds only a real binding. unbindService
	 * throws IllegalArgumentException for a connection that is not bound.
	 */
	private boolean isBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a LocalService.LocalBinder, otherwise this cast throws
			// ClassCastException.
			mBoundService = ((LocalService.LocalBinder) service).getService();
			onServiceIsConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onServiceConnected arrives asynchronously after this. Receivers registered here can
		// therefore fire while mBoundService is still null.
		isBound = bindService(new Intent(this, LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
		onRegisterReceivers();
	}

	@Override
	protected void onStop() {
		// This is the reverse of onStart: receivers are removed before the service is unbound.
		onUnregisterReceivers();
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
		super.onStop();
	}

	/**
	 * Volane po pripojeni na service, mBoundService je nastaveny
	 */
	protected void onServiceIsConnected() {}

	/**
	 * Registracia prijimacov v onStart, odregistracia v onStop
	 */
	protected void onRegisterReceivers() {}

	protected void onUnregisterReceivers() {}

	public boolean isServiceConnected() {
		return mBoundService != null;
	}

	/**
	 * Jas obrazovky 0..1, zaporna hodnota = systemovy jas
	 */
	@Override
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Zamkne aktualnu orientaciu obrazovky
	 */
	public void lockScreenOrientation() {
		mScreenOrientation = getResources().getConfiguration().orientation;
		// Only landscape stays landscape. Any other value, undefined included, locks to portrait.
		if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void unlockScreenOrientation() {
		// Hands the orientation choice back to the system.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
