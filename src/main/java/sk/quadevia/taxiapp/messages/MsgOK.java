package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.Date;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Server odpoveda na pripojenie sa dokym zariadenia
 * pridelim datum a cas servera aby som mal synchronizovany cas
 */
public class MsgOK implements ISocketMessage {
//Atributy
	private Date dateServer = null;  
//Konstruktor
	public MsgOK() { }
//Konstanty
	public static String PREFIX = "OK"; 
	
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		// If there is no suffix, serverTime is null and parsing fails, so dateServer stays null
		// and false is returned.
		String serverTime = IncomingMessageUtils.parseSuffix(str_message); 
		try {
			dateServer = MyDateUtils.getDateFormatServer().parse(serverTime);
			// The correction is server time minus local time, for example a server 5000 ms ahead
			// gives +5000.
			MyApp.mTimeCorrection = dateServer.getTime() - new Date().getTime(); //aktualizujem rozdiel casu voci serveru
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A parse failure on a reused instance still leaves the old dateServer non-null.
		return (dateServer != null);
	}

	/**
	 * This assumes parse succeeded, because dateServer is dereferenced below.
	 */
	@Override
	public synchronized boolean action(LocalService service) {
		//Povolenie zariadenia
		LocalService.setDeviceAccepted(true);

		//Zobrazujem logy
		MyApp.mLog.writeln("Aplikacny server je pripojeny", MyLog.INFO);
		MyApp.mLog.writeln("Datum a cas na serveri: "+MyDateUtils.dateFormat.format(dateServer), MyLog.NONE);
		MyApp.mLog.writeln("Server povolil zariadenie id:"+MyAppUtils.getLoggedInDevice(), MyLog.NONE);
		MyApp.mNotificationHelper.showPermanentNotification(0, MyApp.mContext.getText(R.string.server_connected), false);
		
		//Ukladam datum a cas
		MyAppUtils.saveServerTime(dateServer.getTime());

		//Objednavky mazem - tie cakaju na anulovanie zariadenim
		MyApp.mDbHelper.getTableOrders().deleteAll();

		//Rucim Activity ktore pracuju s casom aby zaktualizovali datum a cas
		Intent i =new Intent("sk.quadevio.nca.messages.ServerTimeUpdated");
		// The time broadcast is sent before DeviceAccepted, so listeners see the new time when
		// they handle acceptance.
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		//Rucim Activitu, ktora pise ze je prihlaseny "Prihlaseny k serveru" 
		i = new Intent("sk.quadevio.nca.messages.DeviceAccepted");
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);

		return false;
	}

	@Override
	public synchronized String getReply() {
		return null; //netreba odpoved
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
