/*
 * Builds and posts the app's status-bar notifications through the system NotificationManager from
 * MyApp's context. createNotification picks a state icon when given -1, makes a tap open the main
 * intent only when logged in, ORs in the caller's flag and sound, and keeps the result and intent
 * in fields. The show methods cancel and re-post under a caller-chosen id, permanent ones as
 * ongoing and temporary ones as alert-once, while updateNotification reuses the kept notification.
 */
package sk.quadevia.taxiapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import sk.quadevia.taxiapp.service.LocalService;

public class MyNotificationHelper {

	private NotificationManager mNotificationManager = (NotificationManager) MyApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	private PendingIntent mActionIntent;
	private Notification mNotification;

	public Notification createNotification(CharSequence sMessage, int icon, int flag, boolean sound) {
		
    // Icon -1 means derive it: connected when the device is accepted, warning otherwise, and
    // disconnected whenever the service is not running, which overrides both.
    if (icon == -1) {
      if (LocalService.isDeviceAccepted()) {
      	icon = R.drawable.ic_connected;
      } else {
      	icon = R.drawable.ic_warning;
      }
      if (!LocalService.isServiceRunning) {
      	icon = R.drawable.ic_disconnected;
      }
    }
		
		mActionIntent = null;
		
		// Logged out, a tap carries an empty Intent; FLAG_UPDATE_CURRENT makes an existing
		// request-code-0 PendingIntent take the new intent's extras.
		if (LocalService.isLoggedIn()) {
			mActionIntent = PendingIntent.getActivity(MyApp.mContext, 0, MyAppUtils.getMainIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			mActionIntent = PendingIntent.getActivity(MyApp.mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}

    mNotification = new NotificationCompat.Builder(MyApp.mContext)
    																			 .setContentTitle(MyApp.mContext.getText(R.string.app_name) + " " + MyApp.VersionName + " db:13")
																			     .setContentText(sMessage)
																			     .setSmallIcon(icon)
																			     .setContentIntent(mActionIntent)
																			     .build();		
		
		mNotification.flags |= flag;

		if (sound) {
			mNotification.defaults |= Notification.DEFAULT_SOUND;
		}

		return mNotification;
	}

	private void showNotification(int id, CharSequence sMessage, int icon, int flag, boolean sound) {
		Notification notification = createNotification(sMessage, icon, flag, sound);
	  // Cancelling before notify removes the old entry, so the same id is posted fresh.
	  mNotificationManager.cancel(id);
		mNotificationManager.notify(id, notification);
	}

	public void showPermanentNotification(int id, CharSequence sText, boolean sound) {
		showNotification(id, sText, -1, Notification.FLAG_ONGOING_EVENT, sound);
	}

	public void showPermanentNotification(int id, CharSequence sText, int icon, boolean sound) {
		showNotification(id, sText, icon, Notification.FLAG_ONGOING_EVENT, sound);
	}

	public void showTemporaryNotification(int id, CharSequence sText, boolean sound) {
		showNotification(id, sText, -1, Notification.FLAG_ONLY_ALERT_ONCE, sound);
	}

	public void cancelNotification(int id) {
		mNotificationManager.cancel(id);
	}

	/**
	 * Needs an earlier createNotification for mNotification and mActionIntent, and always posts
	 * under id 0 whatever id the show methods used.
	 */
	public void updateNotification(final String message) {
		mNotification.setLatestEventInfo(MyApp.mContext, 
				MyApp.mContext.getText(R.string.app_name) + " v." + MyApp.VersionName + " id:" + MyAppUtils.getLoggedInDevice() + " db:13", message,
						mActionIntent);
		mNotificationManager.notify(0, mNotification);
	}

}
