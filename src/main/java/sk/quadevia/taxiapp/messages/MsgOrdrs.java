/*
 * Stores several orders from one server message: parse takes the second ";" field, splits it into
 * orders on "|" and each order into attributes on "%", and parseAttributes maps those attributes,
 * plus the logged-in driver and car and the receipt time, to orders columns. action inserts every
 * prepared row and sends one NewOrders broadcast however many inserts succeeded, and getReply
 * acknowledges with the parsed suffix.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * uklada do DB viacero prijatych objednavok naraz
 * dataDb - obsahuje pole (ArrayList) ContentValues s udajmi do DB tabulky "orders"
 */
public class MsgOrdrs implements ISocketMessage {
//Atributy
	private ArrayList<ContentValues> dataDb;
	private String notification;
//Konstanty
	public static final String PREFIX = "ordrs";

//Konstruktor
	public MsgOrdrs() { }

//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;
		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			//Objednavky su oddelene znakom "|", ich atributy znakom "%"
			dataDb = new ArrayList<ContentValues>();
			// Only field 1 is read; for "ordrs;A|B;x" the orders are A and B.
			String data = str_message.split(";")[1];
			String[] atds = data.split("\\|");
			String[] singleOrdersStr;
			
			for (String singleStr : atds) {
				singleOrdersStr = singleStr.split("%");
				dataDb.add(parseAttributes(singleOrdersStr));
			}

			return true;
		}
		return ok;
	}

	/**
	 * Indexes 0 to 4 are read without a length check, so each order needs at least five
	 * attributes; indexes 5 to 8 are optional and are simply left out when absent.
	 */
	private ContentValues parseAttributes(String[] atds) {
		ContentValues a = new ContentValues();
		a.put("dispatcher_id", atds[0]);
		a.put("driver_id", MyAppUtils.getLoggedInDriver());
		a.put("car_id", MyAppUtils.getLoggedInCar());
		a.put("server_id", atds[1]);
		a.put("message", atds[2]);
		// The fourth attribute holds the send date and the planned job date joined by "#"; each is
		// parsed with the server date format to epoch milliseconds, and a date that fails to parse
		// is stored as NULL with an error logged.
		String[] str = atds[3].split("#");
		if (str.length > 0) {	//datum odoslania na dispatcherovi
			try {
				a.put("date_sent", MyDateUtils.getDateFormatServer().parse(str[0]).getTime());
			} catch (ParseException ex) {
				a.putNull("date_sent");
				MyApp.mLog.writeln("Nespravny format datumu odoslania", MyLog.ERROR);
			}
		}
		if (str.length > 1) {	//datum naplanovaneho zahajenia zakazky na dispatcherovi
			try {
				a.put("date_job", MyDateUtils.getDateFormatServer().parse(str[1]).getTime());
			} catch (ParseException ex) {
				a.putNull("date_job");
				MyApp.mLog.writeln("Nespravny format datumu planovanej zakazky", MyLog.ERROR);
			}
		}
		a.put("date_receipt", MyAppUtils.now());
		a.put("job_id", atds[4]);
		if (atds.length > 5) a.put("place_from", atds[5]);
		if (atds.length > 6) a.put("place_to", atds[6]);
		if (atds.length > 7) {
			// Coordinates come as "lat,lon": "48.1,17.1" gives latitude 48.1 and longitude 17.1,
			// while a value without a comma sets both to NULL.
			str = atds[7].split(",");
			if (str.length > 1) {
				a.put("from_latitude", str[0]);
				a.put("from_longitude", str[1]);
			} else {
				a.putNull("from_latitude");
				a.putNull("from_longitude");
			}
		}
		if (atds.length > 8) {
			str = atds[8].split(",");
			if (str.length > 1) {
				a.put("to_latitude", str[0]);
				a.put("to_longitude", str[1]);
			} else {
				a.putNull("to_latitude");
				a.putNull("to_longitude");
			}
		}
		return a;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		
		long id;
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		// Each insert runs on its own with no transaction, so a duplicate is skipped and the other
		// orders are kept.
		for (ContentValues a : dataDb) {
			try {
				id = mDb.insertOrThrow("orders", "date_receipt", a);
				MyApp.mLog.writeln("Objednavka ulozena, interne id = " +id, MyLog.NONE);
			} catch (SQLException e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
				// A "constraint failed" message is logged as a server id already processed.
				if (e.getMessage().contains("constraint failed")) MyApp.mLog.writeln("Server poslal ID kt. uz bolo raz spracovane!", MyLog.WARNING);
			}
		}
		//NOTIFIKUJEM AKTIVITU aby sa obnovila informacia o novych objednavkach
		Intent i = new Intent("sk.quadevio.nca.messages.NewOrders");
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(i);
		
		// True is returned even if every insert failed.
		return true; //ULOZIT SPRAVU
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return true;
	}

}
