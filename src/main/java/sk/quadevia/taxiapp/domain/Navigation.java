/*
 * Drives route guidance in two ways: an external navigation app controlled through CommLib, and
 * free navigation handed to a waze: handler or any geo: viewer through intents. The constructor
 * creates the CommLib and a Handler on the calling thread, and initialise is expected to run
 * before show, navigate or showLastLocation. On first start, show launches the app and a
 * background thread waits for it to be ready, then registers for three event types. Those events
 * reach onBorEvent and are ignored unless the user is logged in. Otherwise they are replayed on
 * the handler's thread, where they update the static isNavigationActive flag and bring the main
 * activity forward.
 */
package sk.quadevia.taxiapp.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import cz.talriria.bor3.CommLib;

import java.text.DecimalFormat;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class Navigation implements CommLib.BorListener {
	/**
	 * Static, so it is shared by every instance; set true only by window-state value 1, and
	 * cleared by initialise, registerCallbacks and the extern-application event.
	 */
	public static boolean isNavigationActive = false;
	
	private CommLib mCommLib;
	private Handler mHandler;
	/**
	 * DecimalFormat uses the locale's decimal separator, which is why convertDecimalToDMS swaps a
	 * comma for a dot.
	 */
	private static DecimalFormat decimalFormat_2 = new DecimalFormat("00.00");
	
	public Navigation() {
		// Handler() binds to the constructing thread's Looper, so a Navigation must be built on a
		// thread that has one, such as the main thread.
		mHandler = new Handler();
		mCommLib = new CommLib();
		MyApp.mLog.writeln("Vytvorenie commLib v." + mCommLib.getVersionString(), MyLog.NONE);
	}
	
	public void initialise() {
		setNavigationActive(false);
		MyApp.mLog.writeln("Inicializujem navigaciu", MyLog.NONE);
		mCommLib.initialise("", 0, 0, 240, 320);
	}
	
	private void setNavigationActive(boolean active) {
		isNavigationActive = active;
	}
	
	/**
	 * Only the extern-application, route-finished and window-state events are registered; each
	 * call also resets the active flag.
	 */
	private void registerCallbacks() {
		setNavigationActive(false);
		MyApp.mLog.writeln("Registrovanie udalosti navigacie", MyLog.NONE);
		mCommLib.registerCallbackEx(this, CommLib.EVENT_EXTERN_APPLICATION);
		mCommLib.registerCallbackEx(this, CommLib.EVENT_ROUTE_FINISHED);
		mCommLib.registerCallbackEx(this, CommLib.EVENT_WINDOW_STATE_CHANGED);
	}
	
	private void unregisterCallbacks() {
		MyApp.mLog.writeln("Odregistrovanie udalosti navigacie", MyLog.NONE);
		mCommLib.unregisterCallbacksAll();
	}
	
	private void deinitialise() {
		if (mCommLib != null) {
			// Posted so that deinitialisation and clearing the field run on the handler's thread,
			// in order with the event handling posted there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					MyApp.mLog.writeln("Deinicializujem navigaciu", MyLog.NONE);
					mCommLib.deinitialise();
					mCommLib = null;
				}
			});
		}
	}
	
	public void show() {
		MyApp.mLog.writeln("Zobrazujem navigaciu", MyLog.NONE);
		// Read before startActivity, because once the launch begins the app may already report
		// itself running and the registration step would be skipped.
		boolean firstStart = !CommLib.isApplicationRunning();
			
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("cz.talriria.bor3", "cz.talriria.bor3.BorMain");
		intent.setComponent(cn);
		// Needed because the activity is started from the application context rather than an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			MyApp.mContext.startActivity(intent);
			
			// callbacks can only be registered once the freshly started app is ready
			if (firstStart) {
				// waitForGoodState blocks until the app is ready, so it runs on its own thread
				// instead of the caller's or the handler's.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mCommLib.waitForGoodState();
						registerCallbacks();
					}
				}).start();
			}
		} catch (ActivityNotFoundException e) {
			MyApp.mLog.writeln("BeOnRoad nie je nainstalovana", MyLog.WARNING);
			// Rethrown after logging, so the caller decides how to report the missing app.
			throw e;
		}
	}
	
	public void close() {
		MyApp.mLog.writeln("Zatvaram navigaciu", MyLog.NONE);
		if (CommLib.isApplicationRunning()) {
			mCommLib.quitBeOnRoad(0);
		}
	}
	
	/**
	 * Blocks on waitForGoodState before drawing. Coordinates are scaled by 100000 and truncated to
	 * long, e.g. longitude 17.10714 -> 1710714.
	 */
	public void showLastLocation() {
		mCommLib.waitForGoodState();
		mCommLib.ShowMessage("showLastLocation", 1, true);
		Location l = MyAppUtils.getLastLocation();
		mCommLib.showCoordinatesOnMap(
				(long) (l.getLongitude()*100000),
				(long) (l.getLatitude()*100000),
				0);
	}
	
	public void navigate(double fromLongitude, double fromLatitude,
			double toLongitude, double toLatitude) {
		// The comma-to-dot replacement keeps the logged coordinates readable whatever the locale's
		// decimal separator.
		MyApp.mLog.writeln("Navigujem od(dlzka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(fromLongitude)
						.replace(",", ".")
				+ ",sirka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(fromLatitude)
						.replace(",", ".")
				+ "), do(dlzka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(toLongitude)
						.replace(",", ".")
				+ ",sirka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(toLatitude)
						.replace(",", ".") + ")", MyLog.NONE);

		// Three parallel arrays describe two waypoints, index 0 the start and index 1 the
		// destination, using the same 100000 scaling as showLastLocation.
		String[] descs = new String[2];
		long[] lons = new long[2];
		long[] lats = new long[2];

		descs[0] = "start";
		lons[0] = (long) (fromLongitude * 100000);
		lats[0] = (long) (fromLatitude * 100000);

		descs[1] = "ciel";
		lons[1] = (long) (toLongitude * 100000);
		lats[1] = (long) (toLatitude * 100000);

		mCommLib.waitForGoodState();
		mCommLib.navigate(lons, lats, descs, 2, true);
	}

	/**
	 * Debug dump of the app's current waypoints; the arrays are sized from the reported count
	 * before being filled.
	 */
	public void testWaypoints() {
		int iWpCnt = mCommLib.getWayPointsCount();
		Log.i("Navigation", "-Waypoints: " + iWpCnt + "\n");
		if (iWpCnt > 0) {
			long[] lons = new long[iWpCnt];
			long[] lats = new long[iWpCnt];
			String[] descs = new String[iWpCnt];
			mCommLib.getWayPoints(lons, lats, descs);
			for (int i = 0; i < iWpCnt; i++) {
				Log.i("Navigation", "\twp: lon[" + lons[i] + "] lat["
						+ lats[i] + "] '" + descs[i] + "'\n");
			}
		}
	}
	
	/**
	 * Prevedie decimal na stupne/minuty/sekundy
	 */
	public static String convertDecimalToDMS(double decimalDegrees) {
		// Math.floor keeps minutes and seconds non-negative. Example: 48.1486 -> degrees 48,
		// 0.1486*60 = 8.916 -> minutes 8, 0.916*60 = 54.96 -> "48°8'54.96''".
		int degrees = (int)Math.floor(decimalDegrees);
		double min_sec = (decimalDegrees - degrees) * 60.0d;
		int minutes = (int)Math.floor(min_sec);
		double seconds = (min_sec - minutes) * 60;
	    return new StringBuilder(String.valueOf(degrees)).append("\u00b0")
	    		.append(minutes).append("'")
	    		.append(decimalFormat_2.format(seconds).replace(",", "."))
	    		.append("''").toString();
	}

	@Override
	public void onBorEvent(final int eventType, final String description) {
		// Events arriving while logged out are dropped. The others are posted so that the switch
		// runs on the handler's thread, where startActivity and the flag updates happen.
		if (LocalService.isLoggedIn()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					switch (eventType) {
					case CommLib.EVENT_EXIT:
						MyApp.mLog.writeln("Navigacia, ukoncena", MyLog.NONE);
						unregisterCallbacks();
						break;
					case CommLib.EVENT_CONNECTION_LOST:
						MyApp.mLog.writeln("Navigacia, spojenie stratene", MyLog.NONE);
						unregisterCallbacks();
						break;
					case CommLib.EVENT_APP_STARTED:
						MyApp.mLog.writeln("Navigacia, spustena", MyLog.NONE);
						break;
					case CommLib.EVENT_ROUTE_FINISHED:
						MyApp.mLog
								.writeln("Navigacia, cesta ukoncena", MyLog.NONE);
						MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
						break;
					case CommLib.EVENT_WINDOW_STATE_CHANGED:
						// The description carries a number. Value 1 marks navigation as active,
						// value 4 brings the main activity back in front, and any other value is
						// ignored.
						int type = Integer.parseInt(description);
						switch (type) {
						case 1:
							MyApp.mLog.writeln("NCA -> Navigacia", MyLog.NONE);
							setNavigationActive(true);
							break;
						case 4:
							MyApp.mLog.writeln("Navigacia minimalizovana", MyLog.NONE);
							MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
							break;
						default:
							break;
						}
						break;
					// Clears the active flag, sends the navigation app to the background and
					// reopens the main activity.
					case CommLib.EVENT_EXTERN_APPLICATION:
						MyApp.mLog.writeln("Navigacia -> NCA", MyLog.NONE);
						setNavigationActive(false);
						mCommLib.BringApplicationToBackground(null, 0);
						MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	public void freeNavigate(final Activity activity, final Job job) {
		// The (int[]) cast passes a null array, so the default area, street and number fields are
		// used. getAdress gives "" rather than null for a missing source, so this test only
		// matches a source whose chosen fields are all blank.
		if (job == null || job.getAdressFrom().getAdress((int[]) null) == null) {		
			Location l = MyAppUtils.getLastLocation();
			startFreeNavigation(activity, l.getLatitude(), l.getLongitude());
		} else {
			if (job.getAdressTo().getAdress((int[]) null) == null) {
				freeNavigate(activity, job.getFromLatitude(), job.getFromLongitude(), 
				job.getAdressFrom().getAdress((int[]) null));
			} else {
				// Item order matches the click index: 0 navigates to the pickup, 1 to the
				// destination.
				String[] items = new String[]{job.getAdressFrom().getAdress((int[]) null), job.getAdressTo().getAdress((int[]) null)};  
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.ic_map)
				.setTitle(activity.getText(R.string.navigate))
				.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							freeNavigate(activity, job.getFromLatitude(), job.getFromLongitude(), 
								job.getAdressFrom().getAdress((int[]) null));
							break;
						case 1:
							freeNavigate(activity, job.getToLatitude(), job.getToLongitude(), 
									job.getAdressTo().getAdress((int[]) null));
							break;
						default:
							break;
						}
					}
				});
				
				builder.create();
				builder.show();
			}
		}
	}
	
	private void freeNavigate(Activity activity, double lat, double lng, String name) {
		try {
            // Concatenating a double always uses a dot, so the URI is not affected by locale. If
            // no app handles the waze: link, the geo: query below is tried, and if that also fails
            // the main activity's not-found dialog is shown.
            Uri uri = Uri.parse("waze://?ll="+lat+","+lng+"&navigate=yes");
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        
        } catch (ActivityNotFoundException ex) {
			try{
                Uri uri = Uri.parse("geo:0,0?q="+lat+","+lng);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch(ActivityNotFoundException ex1) {
				activity.showDialog(MainActivity.DIALOG_NAVIGATION_NOT_FOUND, null);
			    ex1.printStackTrace();
            }
        }
	}
	
	private void startFreeNavigation(Activity activity, double lat, double lng) {
		try{
            // Unlike the job variant, this omits navigate=yes and uses a plain geo:lat,lng URI as
            // the fallback, so the apps show the position instead of being asked to route to it.
            Uri uri = Uri.parse("waze://?ll="+lat+","+lng);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			
        } catch (ActivityNotFoundException ex) {
        	try {
        		Uri uri = Uri.parse("geo:"+lat+","+lng);
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        	}
        	catch (ActivityNotFoundException ex1) {
				activity.showDialog(MainActivity.DIALOG_NAVIGATION_NOT_FOUND, null);
			    ex1.printStackTrace();
            }
        }
	}
}
