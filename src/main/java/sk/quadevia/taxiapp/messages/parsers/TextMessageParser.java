/*
 * Maps a semicolon-separated text message to ContentValues: fields 1 and 3 to 6 fill dispatcher,
 * car, server id, text and send date, the driver is the logged-in one, and read and reply dates
 * start as null.
 */
package sk.quadevia.taxiapp.messages.parsers;

import android.content.ContentValues;
import android.util.Log;

import java.text.ParseException;

import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.MyDateUtils;

public class TextMessageParser implements IMessageParser {

	@Override
	public ContentValues parse(final String data) {
		String [] fields = data.split(";");
		ContentValues values = new ContentValues();
		// nie je to odpoved
		values.putNull("date_read");
		values.putNull("date_reply");
	
		values.put("dispatcher_id", fields[1]);
		values.put("driver_id", MyAppUtils.getLoggedInDriver());
		values.put("car_id", fields[3]);
		values.put("server_id", fields[4]);
		values.put("message", fields[5]);
		// A bad send date leaves only date_sent out.
		values.put("date_receipt", MyAppUtils.now());
		try {
			// A parse failure goes only to the Android log, not to MyApp.mLog as in the job
			// parsers.
			values.put("date_sent", MyDateUtils.getDateFormatServer().parse(fields[6]).getTime());
		} catch (ParseException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
	
		return values;
	}

}
