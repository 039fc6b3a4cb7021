package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.domain.Order;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * ulozenie potvrdenej spravy do tabulky zakaziek (jobs)
 * presunutie udajov do tabulky jobs a zmazat polozku v tabulke "orders"
 * notifikovat ACTIVITY
 */
public class MsgOrda implements ISocketMessage {
//Atributy
	/**
	 * serverove id spravy
	 */
	private long messageServerId;
	private String notification;
//Konstruktor
	public MsgOrda() { }
//Konstanty
	public static final String PREFIX = "orda";
	
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;

		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			String[] str = str_message.split(";");
			try {
				// The second field is the server id of the order being confirmed.
				messageServerId = Long.parseLong(str[1]);
				ok = true;
			} catch (NumberFormatException ex) {Log.e(getClass().getName(), ex.getMessage());}
		}
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		
		MyApp.mLog.writeln("Potvrdena objednavka, serverId:"+messageServerId, MyLog.INFO);
		
		//Presuvam data zakazky z tabulky Orders do Jobs
		//Najprv nacitam Objednavku
		Order order = MyApp.mDbHelper.getTableOrders().loadOrder("server_id", messageServerId);
		if (order != null) {
			Job job = new Job();
			job.fillAttributes(order);
			// The acceptance time is the local time, set when the confirmation is processed.
			job.setDateAccept(MyAppUtils.now());
			//ukladam do zakaziek, zaroven odstranim zakazku z Objednavok
			if (MyApp.mDbHelper.getTableJobs().saveJob(job) > 0) {
				MyApp.mLog.writeln("Vymazavam objednavku, serverId:"+messageServerId, MyLog.NONE);
				MyApp.mDbHelper.delete("orders", "server_id", messageServerId);
				Intent i = new Intent("sk.quadevio.nca.messages.JobAccepted");
				i.putExtra("server_id", messageServerId);
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
			} else {
				MyApp.mLog.writeln("Nepodarilo sa ulozit zakazku, serverId:"+job.getMessageServerId(), MyLog.ERROR);
			}
		} else {
			// OrderAccepted is still broadcast below even when no matching order was found.
			MyApp.mLog.writeln("Objednavka==null", MyLog.WARNING);
		}
		
		//Notifikuje aktivitu ze je objednavka povolena
		Intent i = new Intent("sk.quadevio.nca.messages.OrderAccepted");
		i.putExtra("server_id", messageServerId);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		
		// The reply is sent even when the move failed.
		return true; //POTVRDZUJE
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
