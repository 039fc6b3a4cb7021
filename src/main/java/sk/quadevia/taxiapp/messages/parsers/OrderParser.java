/*
 * Maps one semicolon-separated order message to ContentValues the same way JobParser does, except
 * that field 6 carries both a send date and a planned date, and no acceptance, rejection,
 * completion or car_count values are written.
 */
package sk.quadevia.taxiapp.messages.parsers;

import android.content.ContentValues;

import java.text.ParseException;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.service.MyLog;

public class OrderParser implements IMessageParser {

	@Override
	public ContentValues parse(String data) {
		String [] fields = data.split(";");
		ContentValues values = new ContentValues();
		
		values.put("dispatcher_id", fields[1]);
		values.put("driver_id", MyAppUtils.getLoggedInDriver());
		values.put("car_id", fields[3]);
		values.put("server_id", fields[4]);
		values.put("message", fields[5]);
		// datum odoslania#datum planovanej zakazky
		String [] dates = fields[6].split("#");
		// "a#b" gives date_sent from a and date_job from b; with a single date date_job is not put
		// at all, and a field of only "#" splits to an empty array so neither key is set.
		if (dates.length>0) {
			try {
				values.put("date_sent", MyDateUtils.getDateFormatServer().parse(dates[0]).getTime());
			} catch (ParseException e) {
				values.putNull("date_sent");
				MyApp.mLog.writeln("Nespravny format datumu odoslania", MyLog.ERROR);
			} 
		}
		if (dates.length>1) {
			try {
				values.put("date_job", MyDateUtils.getDateFormatServer().parse(dates[1]).getTime());
			} catch (ParseException e) {
				values.putNull("date_job");
				MyApp.mLog.writeln("Nespravny format datumu planovanej zakazky", MyLog.ERROR);
			} 
		}
		values.put("date_receipt", MyAppUtils.now());
		// Field 7 is not read; fields 8 to 10 must exist or the indexing throws.
		values.put("job_id", fields[8]);
		values.put("place_from", fields[9]);
		values.put("place_to", fields[10]);
		if (fields.length>11) {
			// Same "lat,lon" handling as JobParser: under two parts stores both coordinates as
			// null, and a missing field puts neither key.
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
		// Field 13 is skipped; timeout is put only when field 14 exists.
		if (fields.length>14) values.put("timeout", fields[14]);
		return values;
	}

}
