/*
 * Tracks whether the car is on a ride. A ride starts when the reported speed exceeds a configured
 * threshold and ends after a configured number of minutes without such speed. A RideTimeoutTask
 * posted on a Handler counts those minutes down; analyzeSpeed refills the count while the speed
 * stays high, and reaching zero calls stop. Start and stop send position and end-of-ride messages
 * through the LocalService and persist the active flag. While LocalService.mRide reports a
 * customer on board, start keeps the accumulated distance and start time, and stop leaves the ride
 * active.
 */
package sk.quadevia.taxiapp.domain;

import android.location.Location;
import android.os.Handler;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.IRideListener;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class Ride {
	private LocalService mService;
	private boolean isCustomerBoarded;
	private boolean isActive;
	private long startTime;
	private double distance;
	private Handler mHandler;
	private RideTimeoutTask mRideTimeoutTask;
	private IRideListener rideListener;

	public Ride(LocalService service) {
		this.mService = service;
		// The Handler is bound to the looper of the thread that builds the Ride, so the countdown
		// task runs on that thread.
		this.mHandler = new Handler();
		this.mRideTimeoutTask = new RideTimeoutTask();
		this.startTime = MyAppUtils.now();
		this.distance = 0.0f;
	}

	/**
	 * Zaciatok jazdy.
	 * Ak posledny koniec jazdy nie je prilis stary, odosle sa jeho poloha, inak aktualna poloha.
	 */
	public void start(Location location) {
		setActive(true);
		mRideTimeoutTask.restart();
		// Posting runs the task at once. Its first run already takes one off the countdown, and it
		// then reposts itself every minute.
		mHandler.post(mRideTimeoutTask);
		MyApp.mLog.writeln("Zaciatok jazdy", MyLog.INFO);
		if (!LocalService.mRide.isCustomerOnBoard()) {
			this.resetCounter();
		}
		// If the previous ride ended recently, its end location is reported as the starting point
		// instead of the current fix. getLastRideEnd must not return null, because isRideOld reads
		// its time.
		if (!isRideOld(MyAppUtils.getLastRideEnd())) {
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastRideEnd()), true, "(zaciatok jazdy)", null);
		}
		else {
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(location), true, "(zaciatok jazdy)", null);
		}

		if (rideListener != null) rideListener.onStart(location);
	}



	public void stop() {
		if(isActive) {
			// Pending countdown runs are cancelled before the customer check. With a customer on
			// board, the ride therefore stays active with no countdown scheduled, and only start
			// posts the task again.
			if (mHandler != null && mRideTimeoutTask != null) mHandler.removeCallbacks(mRideTimeoutTask);
			if (!LocalService.mRide.isCustomerOnBoard()) {
				if (this.isActive()) {
					// The final position is sent while the ride is still flagged active; the flag
					// is then cleared before the end-of-ride message is sent.
					mService.sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastLocation()), true, "(stop)", null);
					setActive(false);
					mService.sendMessage(OutgoingMessageUtils.getMessageDrvend(), true, "(koniec jazdy)", null);
					MyAppUtils.saveLastLocation(1, MyAppUtils.getLastLocation());
					MyApp.mLog.writeln("Koniec jazdy (" + MyDateUtils.dateFormatTime.format(startTime) + "-"
							+ MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + ")", MyLog.INFO);
					MyApp.mLog.writeln("Dlzka jazdy: " + OutgoingMessageUtils.decimalFormat_2.format(distance) + " m", MyLog.INFO);
					MyApp.mLog.writeln("Trvanie jazdy: " + MyAppUtils.getAge(MyAppUtils.now() - startTime), MyLog.INFO);
				}
				resetCounter();
			}
		}
	}

	public void analyzeSpeed(int speed, Location location) {
		// Only speeds strictly above the threshold count. An equal or lower speed leaves the
		// countdown running toward stop.
		if (speed > MyAppUtils.getRideStartSpeed()) {	// presahuje rychlost pocatocnu hranicu ?
			if (!isActive()){	// zacina sa nova jazda
				this.start(location);
			}
			else
				mRideTimeoutTask.restart();	// presahuje, este ale v priebehu jazdy
		}
	}

	/**
	 * Vynulovanie casoveho udaju a najazdenej vzdialenosti.
	 */
	private void resetCounter() {
		 MyApp.mLog.writeln("Resetujem pocitadlo jazdy.", MyLog.WARNING);
		startTime = MyAppUtils.now();	// vynulovanie startovacieho casu
		distance = 0.0;					// vynulovanie najazdenej vzdialenosti
	}

	public void addDistance(double value) {
		distance = distance + value;
	}

	public boolean isActive() {
		return isActive;
	}
	/**
	 * Every change to the flag is also persisted through MyAppUtils, not only held in memory.
	 */
	public void setActive(boolean active) {
		this.isActive = active;
		MyAppUtils.saveRideIsActive(active);
	}
	public int getStopCountdown() {
		// Minutes left before the automatic stop.
		return mRideTimeoutTask.countdown;
	}
	public double getDistance() {
		return distance;
	}
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * For a ride timeout of 2, the runs at minutes 0 and 1 lower the count to 1 and then 0, and
	 * the run at minute 2 stops the ride. The ride therefore ends about N minutes after the last
	 * restart.
	 */
	private class RideTimeoutTask implements Runnable {
		int countdown;

		public RideTimeoutTask() {
			countdown = MyAppUtils.getRideTimeout();
		}

		@Override
		public void run() {
			if (countdown == 0) {
				mHandler.removeCallbacks(this);
				// The count is refilled so that the next start begins from the full timeout.
				countdown = MyAppUtils.getRideTimeout();
				stop();
			} else {
				countdown--;
				mHandler.postDelayed(this, 60 * 1000);	// dalsie odpocitanie o minutu
			}
		}
		void restart() {
			countdown = MyAppUtils.getRideTimeout();
		}

	}
	public boolean isCustomerOnBoard() {
		return isCustomerBoarded;
	}
	public void setCustomerBoarded(boolean boarded) {
		this.isCustomerBoarded = boarded;
		MyAppUtils.saveCustomerIsBoarded(boarded);
	}

	public void setRideListener(IRideListener listener) {
		rideListener = listener;
	}

	/**
	 * Compares the age of the location's timestamp with the timeout in milliseconds; for example,
	 * a 600000 ms timeout and a ride end 11 minutes ago gives true.
	 */
	public static boolean isRideOld(Location lastRideEnd) {
		return (MyAppUtils.now() - lastRideEnd.getTime() > MyAppUtils.getRideTimeoutInMillis());
	}

}
