/*
 * Holds one dispatched order loaded from a database cursor row, with helpers that derive its audio
 * file, its row label and whether it has become active. fillAttributes must run on a positioned
 * cursor before the getters hold data; until then the Long dates are null and the numbers are
 * zero. The two Adress objects are created once and refreshed from the place strings on every
 * getter call. Activation is measured from the receipt time against a fixed five-second delay,
 * which isActive and getActivationTimeout share.
 */
package sk.quadevia.taxiapp.domain;

import android.database.Cursor;
import android.util.Log;

import java.io.File;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;

public class Order {
	private long id, jobServerId, messageServerId;
	private String message, dispatcherName, placeFrom, placeTo, order;
	private double fromLongitude, toLongitude, fromLatitude, toLatitude;
	private long dispatcherId, driverId, carId;
	private Long dateSent, dateReceipt, dateAccept, dateJob;
	/**
	 * After fillAttributes, timeout holds milliseconds, because the stored seconds are scaled by
	 * 1000.
	 */
	private int position, timeout = 0;
	private Adress adressFrom = new Adress(), adressTo = new Adress();
	

	/**
	 * Copies the cursor's current row into the fields. The cursor must already be moved onto a
	 * row, because position -1 (before the first row) is rejected with an exception. Columns are
	 * looked up by name, so the query must supply every column read here.
	 */
	public void fillAttributes(Cursor cursor) throws Exception {
		if (cursor.getPosition() == -1)	// bol cursor vobec nastaveny?
			throw new Exception("Nenastaveny index kurzora");
		else {
			id = cursor.getLong(cursor.getColumnIndex("_id"));
			jobServerId = cursor.getLong(cursor.getColumnIndex("job_id"));
			messageServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
			dispatcherId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));
			driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
			carId = cursor.getLong(cursor.getColumnIndex("car_id"));
			message = cursor.getString(cursor.getColumnIndex("message"));
			dispatcherName = cursor.getString(cursor.getColumnIndex("name"));
			placeFrom = cursor.getString(cursor.getColumnIndex("place_from"));
			placeTo = cursor.getString(cursor.getColumnIndex("place_to"));
			fromLongitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
			toLongitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
			fromLatitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
			toLatitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
			dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
			dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));
			dateAccept = cursor.getLong(cursor.getColumnIndex("date_accept"));
			dateJob = cursor.getLong(cursor.getColumnIndex("date_job"));
			// The stored value is in seconds; for example, 30 becomes 30000.
			timeout = 1000 * cursor.getInt(cursor.getColumnIndex("timeout"));
			position = cursor.getPosition();
			// Builds a one-based label from the row index and the row count; for example, position
			// 0 of 5 rows gives "1/5".
			order = (position + 1) + "/" + cursor.getCount();
		}
	}

	public Adress getAdressFrom() {
		// Each call returns the same Adress instance, with its source reset from the current
		// placeFrom.
		adressFrom.setSource(placeFrom);
		return adressFrom;
	}
	public Adress getAdressTo() {
		adressTo.setSource(placeTo);
		return adressTo;
	}
	public File getAudiotrack() {
		// The path is plain concatenation with no separator added; for example, server id 42 gives
		// PATH_DOWNLOADS followed directly by "42.mp3".
		return new File(MyApp.PATH_DOWNLOADS  +messageServerId + ".mp3");
	}
	public long getId() {
		return id;
	}
	public long getJobServerId() {
		return jobServerId;
	}
	public long getMessageServerId() {
		return messageServerId;
	}
	public String getMessage()	{
		return message;
	}
	public long getDispatcherId() {
		return dispatcherId;
	}
	public long getDriverId() {
		return driverId;
	}
	public long getCarId() {
		return carId;
	}
	public String getDispatcherName() {
		return dispatcherName;
	}
    public double getFromLongitude() {
        return fromLongitude;    	
    }	
    public double getToLongitude() {
        return toLongitude;    	
    }	
    public double getFromLatitude() {
        return fromLatitude;    	
    }	
    public double getToLatitude() {
        return toLatitude;    	
    }	
    public String getOrder()	{
        return order;
    }
	public Long getDateAccept()	{
		return dateAccept;
	}
	public Long getDateJob()	{
		return dateJob;
	}
	public Long getDateReceipt()	{
		return dateReceipt;
	}
	public Long getDateSent()	{
		return dateSent;
	}
	public int getPosition()	{
		return position;
	}
	public void getInfo() {
		Log.i("Order", "id = " + id);
		Log.i("Order", "jobServerId = " + jobServerId);
		Log.i("Order", "messageServerid = " + messageServerId);
		Log.i("Order", "placeFrom = " + placeFrom);
		Log.i("Order", "placeTo = " + placeTo);
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public  void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Ci je objednavka aktivna.
	 * Aktivna znamena, ze od prijatia ubehlo viac ako 5 sekund.
	 */
	public boolean isActive() {
		// A null receipt time counts as inactive. The comparison is strict, so an order received
		// 6000 ms ago is active and one received exactly 5000 ms ago is not.
		return (dateReceipt != null && (MyAppUtils.now() - dateReceipt) > 5000L);
	}

	/**
	 * Vráti orientačný čas (v sekundach) do aktivácie objednávky,
	 * t.j. kolko zostava z 5 sekund od prijatia (najmenej 0).
	 */
	public int getActivationTimeout(){
		int timeout = 0;
		if (dateReceipt != null) {
			// Seconds are rounded, e.g. 3700 ms left gives 4.
			float seconds = (5000L - (MyAppUtils.now() - dateReceipt)) / 1000f;
			// Once the five-second mark has passed the difference goes negative, so it is clamped
			// to 0 rather than rounded.
			if (seconds < 0.0f) {
				timeout = 0;
			} else {
				timeout = Math.round(seconds);
			}
		}
		return timeout;
	}

}
