package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Parses a dispatcher list of "id_name" fields and, in action, replaces the whole dispatchers
 * table with it, then saves the update time. Unlike the car and driver lists, it keeps no existing
 * rows and sends no broadcast. COLUMN_NAME is the name column shared by those other list messages.
 */
public class MsgDispatchersList implements ISocketMessage {

	public static final String PREFIX = "usrlst";
	public static final String COLUMN_NAME = "name";
	private ArrayList<ContentValues> dataDb;
	private String notification;
	
	@Override
	synchronized public boolean parse(String line) {
		boolean parsed = false;
		notification = IncomingMessageUtils.parseSuffix(line);
		if (notification!=null) {
			dataDb = new ArrayList<ContentValues>();
			String[] data = line.split(";");
			// The same field range as the other lists applies: fields 0 and 1 and the final
			// notification field are not rows.
			for (int i=2; i<data.length-1; i++) {
				String[] dis = data[i].split("_");
				ContentValues values = new ContentValues(3);
				if (dis.length>0) {
					values.put(BaseColumns._ID, dis[0]);
				} else 
					return parsed;
				if (dis.length>1) {
					values.put(COLUMN_NAME, dis[1]);
				} else
					values.putNull(MsgDispatchersList.COLUMN_NAME);
				dataDb.add(values);
			}
			parsed = true;
		}   
		return parsed;
	}

	@Override
	synchronized public boolean action(LocalService mService) {
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		// Every row is cleared first, so an empty list leaves the table empty.
		mDb.delete("dispatchers", null, null);
		for (ContentValues contentValues : dataDb) {
			mDb.insert("dispatchers", 
					COLUMN_NAME, contentValues);
		}
		MyAppUtils.saveLastUpdate("app.last_update_dispatchers", MyAppUtils.now());
		return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return true;
	}
}
