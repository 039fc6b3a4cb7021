/*
 * Turns a server stands message into a list of Stand objects, saves that list to the local
 * "stands" table and hands it to the service's location listener, then broadcasts it inside the
 * app. parse must succeed before action or getReply is called, because it sets both standsList and
 * notification. The static refreshed flag is shared by all instances, so only the first action
 * that finds it false rewrites the table and the listener. Every later action only rebroadcasts
 * its own list.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.domain.Stand;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgStands implements ISocketMessage {

	public static final String PREFIX = "stands";
	
	/**
	 * Static, so one flag covers every instance of this class. Nothing in this class sets it back
	 * to false.
	 */
	public static boolean refreshed = false;	//znacka ci boli stanovistia uz ulozene a nastavene listeneru
	//vdaka nej sa stanovista nemusia zbytocne znova reinicializovat
	
	public static final String EXTRA_STANDS = "sk.quadevio.nca.messages.Stands";
	
	private String notification;
	private ArrayList<Stand> standsList;

	@Override
	public synchronized boolean parse(String message) {	//do stringu si rozparsujem message a nastavim vlastny state (pre akciu a odpoved)

		// When parseSuffix returns null the message is refused here, and standsList keeps whatever
		// an earlier parse left in it.
		notification = IncomingMessageUtils.parseSuffix(message); //ak by vracalo null, tak to nie je moja sprava				
		if (notification == null) {
			return false;	
		} else {
			standsList = new ArrayList<Stand>();
		}
		
		String[] s = message.split(";");
		// The loop skips field 0 and stops before the last two fields. For "stands;A;B;x;y" split
		// into 5 fields, it handles i=1 and i=2 and breaks at i=3 (length-2). Fewer than four
		// fields means no stand is read, yet parse still returns true.
		for (int i = 1; i < s.length - 1; i++) {
			if (i == s.length - 2) {
				//predposledna polozka sa uz nespracovava
				break;
			}
			
			String[] data = s[i].split("_");
			// A record with fewer than eight '_' parts aborts the whole parse with false, but
			// stands read before it stay in standsList. A number that fails to parse only drops
			// its own record. Decimal commas are changed to dots first, so "48,15" is read as
			// 48.15.
			if (data.length >= 8) {
				try {
					Stand stand = new Stand(data[0],
                                                        Integer.parseInt(data[1]),
                                                        Integer.parseInt(data[2]),
                                                        Integer.parseInt(data[3]),
                                                        Long.parseLong(data[4]),
                                                        Double.parseDouble(data[5].replace(",", ".")),
                                                        Double.parseDouble(data[6].replace(",", ".")),
                                                        Double.parseDouble(data[7].replace(",", ".")));
					this.standsList.add(stand);
				} catch (NumberFormatException e) {
					Log.e("MsgGetStands.parse()", "Problem pri parsovani cisla: " + e.getMessage());
				}
			} else {
				return false;
			}
		}
		
		return true;
	}

	

	@Override
	public synchronized boolean action(LocalService service) {
		// The table is cleared and refilled only on the first action while refreshed is false, so
		// a later stands message updates the UI broadcast but not the database or the listener.
		if(!refreshed) {
			//vymazem stare stanovistia z DB a zapisem nove
			SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
			mDb.delete("stands", null, null);
			Iterator<Stand> iter = standsList.iterator();
			while (iter.hasNext()) {
				Stand stand = iter.next();
				// The capacity of 5 matches the five columns written below. "name" is passed as
				// the null-column hack for insert.
				ContentValues cv = new ContentValues(5);
				cv.put("serverid", stand.getServerId());
				cv.put("lat", stand.getLat());
				cv.put("lng", stand.getLng());
				cv.put("radius", stand.getRadius());
				cv.put("name", stand.getName());
				mDb.insert("stands", "name", cv);
			}
			
			MyApp.mLog.writeln("Stanovistia boli uspesne ulozene do DB", MyLog.NONE);

			service.mLocationListener.setStands(standsList);
			refreshed = true;
		}
		
		//update stanovisk v UI
		Intent intent = new Intent("sk.quadevio.nca.messages.UpdateStands");
		// Sent on every action, whether or not the database was rewritten, so UI receivers always
		// get this message's list.
		intent.putExtra(EXTRA_STANDS, standsList);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
		
		return true;
	}


	@Override
	public synchronized String getReply() {
		// Acknowledges the message by echoing the suffix from parse. If parse never ran,
		// notification is still null here.
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return true;
	}

}
