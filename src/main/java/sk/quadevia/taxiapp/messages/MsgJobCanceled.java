/*
 * Handles a server "jobc" message that cancels a job or an order by its server id. parse reads the
 * id and keeps the notification suffix; action deletes the matching record and sends a local
 * broadcast; getReply builds the acknowledgement from that suffix. action and getReply read fields
 * that parse sets, so a successful parse must come first. A job is tried first, and the same id is
 * tried as an order only when no job row was deleted.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgJobCanceled implements ISocketMessage {

	public static final String PREFIX = "jobc";
	private long messageServerId;
	private String notification;
	ContentValues values = new ContentValues(2);

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;

		// A null suffix ends parsing at once with false. Otherwise notification keeps the suffix
		// for getReply.
		if (null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))) {
			return false;
		} else {
			String[] tmpValues = serverMessage.split(";");
			try {
				// The id is the field after the first ';', so "jobc;123;..." gives 123. A
				// non-numeric field is logged and makes parse return false.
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


		MyApp.mLog.writeln("Zakazka/Objednavka zrusena, ID: " + messageServerId, MyLog.INFO);
		// vymaz z db
		if(MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId)){
			Intent intent = new Intent("sk.quadevio.nca.messages.JobCanceled");
			intent.putExtra("server_id", messageServerId);

			// vymaz aktivnu zakazku
			long activeJobId = MyAppUtils.getActiveJobId();
			// When the canceled job is the active one, the stored active-job id is reset to -1 and
			// the broadcast carries the active-job text instead of the plain one.
			if(messageServerId == activeJobId) {
				MyAppUtils.saveActiveJobId(-1L);
				MyApp.mLog.writeln("Aktivna zakazka zrusena dispecerom ID: " + messageServerId, MyLog.INFO);
				intent.putExtra("message", service.getText(R.string.active_job_canceled).toString());

			} else {
				MyApp.mLog.writeln("Zakazka zrusena dispecerom ID: " + messageServerId, MyLog.INFO);
				intent.putExtra("message", service.getText(R.string.job_is_canceled).toString());
			}
			LocalBroadcastManager.getInstance(MyApp.mContext)
			.sendBroadcast(intent);
		} else {
			MyApp.mLog.writeln("Zakazka nebola vymazana, ID: " + messageServerId, MyLog.WARNING);
			// vymaz z db
			if(MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId)) {
				Intent intent = new Intent("sk.quadevio.nca.messages.OrderCanceled");
				intent.putExtra("server_id", messageServerId);
				LocalBroadcastManager.getInstance(MyApp.mContext)
					.sendBroadcast(intent);
			} else {
				MyApp.mLog.writeln("Objednavka nebola vymazana, ID: " + messageServerId, MyLog.WARNING);
			}
		}

		// Returns true whether or not any row was deleted.
		return true;
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
