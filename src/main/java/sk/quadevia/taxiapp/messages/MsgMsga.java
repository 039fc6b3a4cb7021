/*
 * Handles a "msga" server message confirming that a job was accepted. parse reads the job's server
 * id, and action stamps date_accept on the matching jobs row and broadcasts JobAccepted. When
 * auto-acceptance is on, action also turns it off and stops speech. It then posts a toast request
 * through the service's connection handler and speaks the pickup address of the last accepted job.
 * Finally it rejects every waiting new job through rejectJobs and marks the broadcast with
 * autoAcceptance.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgMsga implements ISocketMessage {

	public static final String PREFIX = "msga";
	private long messageServerId;
	private String notification;
	private ContentValues values = new ContentValues(1);

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;
		if (null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))) {
			return false;
		} else {
			String[] tmpValues = serverMessage.split(";");
			try {
				messageServerId = Long.parseLong(tmpValues[1]);
				ret = true;
			} catch (java.lang.NumberFormatException e) {
				Log.e(getClass().getName(), e.getMessage());
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public synchronized boolean action(LocalService service) {

		MyApp.mLog.writeln("Potvrdene prijatie zakazky, ID: " + messageServerId, MyLog.INFO);

		// uloz do db datum akceptacie
		values.clear();
		values.put("date_accept", MyAppUtils.now());
		MyApp.mDbHelper.update("jobs", values, "server_id=" + messageServerId);

		Intent intent = new Intent("sk.quadevio.nca.messages.JobAccepted");

		if (MyAppUtils.isAutoAcceptance()) {
			// Turned off after a single confirmation, so the next job is not accepted
			// automatically until the setting is saved as true again.
			MyAppUtils.saveAutoAcceptance(false);
			MyApp.mLog.writeln("Zakazka prijata automaticky, serverId:" + messageServerId, MyLog.NONE);
			// zastavi hlasovy vystup
			MyAppSoundUtils.stopSpeak();

			final Bundle b = new Bundle();
			// The toast is not shown here. A Message whose Bundle holds ACTION_TOAST and MESSAGE_3
			// is posted to the service's connection handler.
			final Message msg = service.mConnectionHandler.obtainMessage();
			b.putInt("action", service.ACTION_TOAST);
			b.putSerializable("message", MyApp.MyMessage.MESSAGE_3);
			msg.setData(b);
			service.mConnectionHandler.sendMessage(msg);

			// vypise adresu prijatej zakazky
			Cursor cursorJob = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs();
			if(cursorJob.getCount() > 0){
				// The last row of the accepted-jobs cursor is taken as the job just accepted, so
				// this depends on the order that cursor returns.
				cursorJob.moveToLast(); // vezme poslednu akceptovanu zakazku
				Job job = new Job();
				job.fillAttributes(cursorJob);
				String addressTTS = job.getAdressFrom().getTTS();
				MyAppSoundUtils.speak(addressTTS, null);
			}
			cursorJob.close();

			rejectJobs(service); // odmietnutie vsetkych cakajucich zakaziek
			// upozorni aktivitu
			intent.putExtra("autoAcceptance", true);
		}
		// server_id is added in both cases, with or without auto-acceptance.
		intent.putExtra("server_id", messageServerId);

		LocalBroadcastManager.getInstance(MyApp.mContext) .sendBroadcast(intent);
		return  true;
	}

	@Override
	public synchronized String getReply(){
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

	/**
	 * Odmietne vsetky nove zakazky a vymaze ich z db
	 *
	 */
	public static void rejectJobs(LocalService service) {
		// For each new job, sends a rejection with its dispatcher, server and job ids, then
		// deletes its row by server_id. An empty cursor sends nothing. Being static, it can be
		// called without a parsed message.
		Cursor cursor = MyApp.mDbHelper.getTableJobs().getCursorNewJobs();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			long dispatcherServerId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));
			long jobServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
			long jobId = cursor.getLong(cursor.getColumnIndex("job_id"));

			// odosli spravu
			OutgoingMessageUtils.sendRejectionOfJob(service,dispatcherServerId,jobServerId,jobId);

			// vymaz z db
			MyApp.mDbHelper.delete("jobs", "server_id", jobServerId);

			cursor.moveToNext();
		}
		// zavrie cursor
		cursor.close();
	}

}
