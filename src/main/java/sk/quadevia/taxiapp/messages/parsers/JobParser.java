/*
 * Maps one semicolon-separated job message to ContentValues by fixed field position. The driver
 * comes from the logged-in driver instead of the message, and date_receipt is stamped with the
 * current time. Acceptance, rejection and completion dates start as null.
 */
package sk.quadevia.taxiapp.messages.parsers;

import android.content.ContentValues;

import java.text.ParseException;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.service.MyLog;

public class JobParser implements IMessageParser{

	@Override
	public ContentValues parse(String data) {
		// Fields 1, 3 to 6 and 8 to 10 are read without a length check, so the message needs at
		// least 11 fields; split also drops trailing empty fields, which shortens the array.
		String [] fields = data.split(";");
		ContentValues values = new ContentValues();
		values.put("dispatcher_id", fields[1]);
		values.put("driver_id", MyAppUtils.getLoggedInDriver());
		values.put("car_id", fields[3]);
		values.put("server_id", fields[4]);
		values.put("message", fields[5]);
		try {
			// Stored as epoch milliseconds parsed with the server date format; a parse failure
			// stores null and logs an error instead.
			values.put("date_sent", MyDateUtils.getDateFormatServer().parse(fields[6]).getTime());
		} catch (ParseException e) {
			values.putNull("date_sent");
			MyApp.mLog.writeln("Nespravny format datumu", MyLog.ERROR);
		}
		values.put("date_receipt", MyAppUtils.now());
		values.putNull("date_accept");
		values.putNull("date_rejected");
		values.putNull("date_done");
	
		values.put("job_id", fields[8]);
		values.put("place_from", fields[9]);
		values.put("place_to", fields[10]);
		if (fields.length>11) {
			// Expects "lat,lon": "48.1,17.1" gives from_latitude "48.1" and from_longitude "17.1";
			// fewer than two parts stores both as null, and with no field 11 neither key is put.
			String [] from = fields[11].split(",");
			if (from.length>1) {
				values.put("from_latitude", from[0]);
				values.put("from_longitude", from[1]);
			} else {
				values.putNull("from_latitude");
				values.putNull("from_longitude");
			}
		}
		if (fields.length>12) {
		String [] to = fields[12].split(",");
			if (to.length>1) {
				values.put("to_latitude", to[0]);
				values.put("to_longitude", to[1]);
			} else {	
				values.putNull("to_latitude");
				values.putNull("to_longitude");
			}
		}
		// Field 13 is not read; timeout and car_count are put only when their fields exist and are
		// otherwise left out.
		if (fields.length>14) values.put("timeout", fields[14]);
		if (fields.length>15) values.put("car_count", fields[15]);
		return values;
	}

}
