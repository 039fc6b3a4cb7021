/*
 * Holds one dispatch job: server ids, dispatcher, driver and car, pickup and drop-off text with
 * coordinates, and sent, receipt, accept, reject and done times. It is filled either from the
 * current row of a database cursor, which also records where that row sits in the result set, or
 * from an Order, which stamps the accept time as now and clears reject and done. Pickup and
 * drop-off text is exposed through two reused Adress objects that are resynced on every getter
 * call. The audio file path is derived from the message server id.
 */
package sk.quadevia.taxiapp.domain;

import android.database.Cursor;
import android.util.Log;

import java.io.File;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;

public class Job {
	/**
	 * Local row key from the "_id" column; only the cursor fill sets it, so it stays 0 on a job
	 * built from an Order.
	 */
	private long id;
	private long jobServerId;
	private long messageServerId;
	private long dispatcherId;
	private String dispatcherName;
	private long driverId;
	private long carId;
	private String message;
	private String placeFrom;
	private String placeTo;
	private double fromLongitude;
	private double fromLatitude;
	private double toLatitude;
	private double toLongitude;
	/**
	 * Boxed so that a time can be null, which only the Order fill and the setters produce; the
	 * cursor fill always assigns a value read with getLong.
	 */
	private Long dateSent;
	private Long dateReceipt;
	private Long dateAccept;
	private Long dateReject;
	private Long dateDone;
	private int timeout = 0;
	private int carCount;
	/**
	 * Human-readable "row/total" label built in the cursor fill, e.g. "1/5".
	 */
	private String position;
	private int cursorPosition;
	private int notFoundClick = 0;
	
	/**
	 * One Adress per direction is reused, so a caller holding the object returned by a getter sees
	 * its source replaced on the next getter call.
	 */
	private Adress adressFrom = new Adress();
	private Adress adressTo = new Adress();
	
	public Job() {
	}
	
	/**
	 * The cursor must already point at a row and contain every column named below.
	 */
	public void fillAttributes(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		jobServerId = cursor.getLong(cursor.getColumnIndex("job_id"));
		messageServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
		dispatcherId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));
		// The dispatcher's name is not in the row, so each fill makes a separate lookup by id
		// through the shared database helper.
		dispatcherName = MyApp.mDbHelper.getTableDispatcher().getName(dispatcherId);
		driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
		carId = cursor.getLong(cursor.getColumnIndex("car_id"));
		message = cursor.getString(cursor.getColumnIndex("message"));
		placeFrom = cursor.getString(cursor.getColumnIndex("place_from"));
		placeTo = cursor.getString(cursor.getColumnIndex("place_to"));
		fromLongitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
		toLongitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
		fromLatitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
		toLatitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));
		dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
		dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));
		dateAccept = cursor.getLong(cursor.getColumnIndex("date_accept"));
		dateReject = cursor.getLong(cursor.getColumnIndex("date_rejected"));
		dateDone = cursor.getLong(cursor.getColumnIndex("date_done"));
		timeout = cursor.getInt(cursor.getColumnIndex("timeout"));  
		carCount = cursor.getInt(cursor.getColumnIndex("car_count")); 
		notFoundClick = cursor.getInt(cursor.getColumnIndex("notfound_click"));
		// Positions are zero-based; the label adds one, so row 0 of a 5-row result gives "1/5".
		cursorPosition = cursor.getPosition();
		position = new StringBuilder(String.valueOf(cursorPosition + 1)).append("/").append(cursor.getCount()).toString();
	}

	/**
	 * Leaves id, timeout, carCount, notFoundClick, position and cursorPosition as they were, so an
	 * unused Job keeps their defaults.
	 */
	public void fillAttributes(Order order) {
		message = order.getMessage();
		carId = order.getCarId();
		driverId = order.getDriverId();
		jobServerId = order.getJobServerId();
		messageServerId = order.getMessageServerId();
		dispatcherId = order.getDispatcherId();
		dispatcherName = order.getDispatcherName();
		placeFrom = order.getAdressFrom().getSource();
		placeTo = order.getAdressTo().getSource();
		fromLongitude = order.getFromLongitude();
		toLongitude = order.getToLongitude();
		fromLatitude = order.getFromLatitude();
		toLatitude = order.getToLatitude();
		dateSent = order.getDateSent();
		dateReceipt = order.getDateReceipt();
		// Copying an Order counts as accepting it, so the accept time is set to now.
		dateAccept = MyAppUtils.now();
		dateReject = null;
		dateDone = null;
	}
	
	/**
	 * The Adress is resynced from placeFrom on each call, so it follows any change made by a later
	 * fill.
	 */
	public Adress getAdressFrom() {
		adressFrom.setSource(placeFrom);
		return adressFrom;
	}
	
	public Adress getAdressTo() {
		adressTo.setSource(placeTo);
		return adressTo;
	}
	
	/**
	 * The downloads path is joined directly to the id with no separator added, e.g. id 42 gives
	 * PATH_DOWNLOADS + "42.mp3". Creating the File object does not check that the file exists.
	 */
	public File getAudiotrack() {
		return new File(new StringBuilder(String.valueOf(MyApp.PATH_DOWNLOADS)).append(messageServerId).append(".mp3").toString());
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
	
	public long getDispatcherId() {
		return dispatcherId;
	}

	public String getMessage() {
		return message;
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

	public String getPosition() {
		return position;
	}

	public long getDriverId() {
		return driverId;
	}

	public long getCarId() {
		return carId;
	}

	public Long getDateSent() {
		return dateSent;
	}

	public Long getDateReceipt() {
		return dateReceipt;
	}

	public Long getDateAccept() {
		return dateAccept;
	}

	public Long getDateReject() {
		return dateReject;
	}

	public Long getDateDone() {
		return dateDone;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public int getCursorPosition() {
		return cursorPosition;
	}
	
	/**
	 * Despite its name it returns nothing; it writes the ids and place strings to logcat.
	 */
	public void getInfo() {
		Log.i("Job", "id = " + id);
		Log.i("Job", "serverId = " + jobServerId);
		Log.i("Job", "messageServerid = " + messageServerId);
		Log.i("Job", "placeFrom = " + placeFrom);
		Log.i("Job", "placeTo = " + placeTo);
	}

	public void setJobServerId(long jobServerId) {
		this.jobServerId = jobServerId;
	}

	public void setMessageServerId(long messageServerId) {
		this.messageServerId = messageServerId;
	}

	public void setDispatcherId(long dispatcherId) {
		this.dispatcherId = dispatcherId;
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setDispatcherName(String dispatcherName) {
		this.dispatcherName = dispatcherName;
	}

	public void setFromLongitude(double fromLongitude) {
		this.fromLongitude = fromLongitude;
	}

	public void setToLongitude(double toLongitude) {
		this.toLongitude = toLongitude;
	}

	public void setFromLatitude(double fromLatitude) {
		this.fromLatitude = fromLatitude;
	}

	public void setToLatitude(double toLatitude) {
		this.toLatitude = toLatitude;
	}

	public void setDateSent(Long dateSent) {
		this.dateSent = dateSent;
	}

	public void setDateReceipt(Long dateReceipt) {
		this.dateReceipt = dateReceipt;
	}

	public void setDateAccept(Long dateAccept) {
		this.dateAccept = dateAccept;
	}

	public void setDateReject(Long dateReject) {
		this.dateReject = dateReject;
	}

	public void setDateDone(Long dateDone) {
		this.dateDone = dateDone;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getCarCount() {
		return carCount;
	}

	public void setCarCount(int carCount) {
		this.carCount = carCount;
	}

	public int getNotFoundClick() {
		return notFoundClick;
	}

	public void setNotFoundClick(int notFoundClick) {
		this.notFoundClick = notFoundClick;
	}
}
