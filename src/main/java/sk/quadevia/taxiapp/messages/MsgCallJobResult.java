/*
 * Parses a call-job result line into job, car and timing fields, broadcasts phone, car
 * description, place and timing in a local intent, and replies with the notification token.
 * Because doActionInTask returns false, the broadcast is not deferred to a task. parse, action and
 * getReply synchronize on the instance, so one message's fields are not read while they are being
 * set.
 */
package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.LocalService;

public class MsgCallJobResult implements ISocketMessage {
	/* callJobResult;JOB_ID;CAR_ID;car_phone;car_desc;place;predicted_timing;...;NOTIFICATION$ */
	/**
	 * prefix spravy
	 */
	public static final String PREFIX = "calljobresult";
	private long jobId;
	private long carId;
	private String phone;
	private String carDesc;
	private String carPlace;
	private String carTiming;
	private String notification;
	
	/**
	 * parsuje vstupny retazec aj s pripadnou notifikaciou
	 */
	@Override
	synchronized public boolean parse(String line) {
		boolean parsed = false;
		notification = IncomingMessageUtils.parseSuffix(line);
		if (notification!=null) {
			String[] parts = line.split(";");
			// Fewer than seven fields leaves parse false, and no field is touched.
			if (parts.length < 7) {
				return parsed;
			}
			try {
				this.jobId = Long.parseLong(parts[1]);
				this.carId = Long.parseLong(parts[2]);
				this.phone = parts[3];
				this.carDesc = parts[4];
				this.carPlace = parts[5];
				this.carTiming = parts[6];
				parsed = true;
			} catch (NumberFormatException e) {
				Log.e(this.getClass().getName(), e.getMessage());	
			}
		}
		return parsed;
	}
	/**
	 * rozosle vysledok lokalnym broadcastom
	 */
	@Override
	synchronized public boolean action(LocalService mService) {
		boolean ret = true;
		Intent intent = new Intent("sk.quadevia.taxiapp.CALL_JOB_RESULT");
		intent.putExtra("phone", phone);
		intent.putExtra("car", carDesc);
		intent.putExtra("carPlace", carPlace);
		intent.putExtra("carTiming", carTiming);
		LocalBroadcastManager.getInstance(MyApp.mContext)
		 	.sendBroadcast(intent); 
		return ret;
	}
	/**
	 * vrati potvrdenie o spracovani spravy OK; NOTIFICATION
	 */
	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
