/*
 * Screen shown while the car carries a customer. Once the service is connected, a car not yet
 * marked busy starts a new ride measurement from the last known location, reports the busy event
 * and saves the busy start time; dateStart is then read from that saved time. The ride ends
 * through finishJob, reached either from the payment dialog or from a taximeter payment broadcast,
 * or through cancelJob after a confirmation dialog. Both endings report the car as free, stop the
 * ride measurement, clear the saved busy time and close the page. The page also lets the driver
 * change the destination from a list of points of interest, call the switchboard, open navigation
 * and send a job-finish message.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class PageBusy extends MyPage {

	/**
	 * Loaded in onServiceIsConnected and sent as the start time in the finish event, so it stays 0
	 * if the job ends before the service connects.
	 */
	private long dateStart;

	private Button btnCancel;
	private Button btnDone;
	private Button btnCall;
	private Button btnNavigation;
	private TextView txtPlaceTo;
	private View btnFree;
	private Dialog dialogPOI;
	private Cursor mCursorPOI;

	/**
	 * Handles the taximeter payment broadcast: missing price or distance extras become 0. The job
	 * is finished first, then a NOTIFICATION broadcast acknowledges it with the incoming id, or 0
	 * when absent.
	 */
	private BroadcastReceiver receiverCustomerPayment = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			MyApp.mLog.writeln("Platba z taxametra", MyLog.INFO);

			Double price = intent.getDoubleExtra("price", 0);
			Double distance = intent.getDoubleExtra("distance", 0);

			finishJob(price, distance);

			Intent intentResponse = new Intent("sk.quadevia.taxiapp.NOTIFICATION");
			intentResponse.putExtra("id", intent.getLongExtra("id", 0));

			mActivity.sendBroadcast(intentResponse);
		}
	};
	
	/**
	 * Only requests the activity's managed confirmation dialog; onCreateDialog builds it and its
	 * yes button calls cancelJob.
	 */
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mActivity.showDialog(MainActivity.DIALOG_BUSY_CANCEL_QUESTION, null);			
		}
	};
	
	/**
	 * When showing navigation throws ActivityNotFoundException, falls back to freeNavigate with no
	 * destination.
	 */
	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			try {
				MyApp.mNavigation.show();			
			} catch (ActivityNotFoundException ex) {
				MyApp.mNavigation.freeNavigate(mActivity, null);
			}
		}
	};
	
	/**
	 * Prefills the payment dialog with price 0 and the ride distance divided by 1000, so for
	 * example 12345 becomes 12.345, which createDoneDialog shows as decimalFormat_2 renders it.
	 */
	private View.OnClickListener mOnDoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Bundle args = new Bundle();

			args.putDouble("price", 0);
			args.putDouble("distance", LocalService.mRide.getDistance() / 1000.0);
			
			mActivity.showDialog(MainActivity.DIALOG_BUSY_DONE, args);
			MyAppUtils.showKeyboard();
		}
	};
	
	/**
	 * ACTION_CALL dials the switchboard number straight away rather than opening the dialer.
	 */
	private View.OnClickListener mOnCallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"
					+ MyAppUtils.getSwitchboardNumber()));

			mActivity.startActivity(intent);
		}
	};
	
	/**
	 * Hides the button after sending, so this layout cannot send the same message twice.
	 */
	private View.OnClickListener mOnFreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mBoundService.sendMessage(OutgoingMessageUtils
					.getMessageJobFinish(0), true);
			
			btnFree.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener mOnPlaceToClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialogPOI.show();			
		}		
	};

	public PageBusy(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_BUSY;
	}

	/**
	 * The POI cursor is loaded before the dialog because the dialog's list reads its rows; it
	 * stays open until onDestroyPage.
	 */
	public void onCreatePage() {

		super.initialiseLayout(R.layout.page_busy);

		mCursorPOI = MyApp.mDbHelper.getCursorPOI();
		dialogPOI = createPOIDialog();
		
		btnCancel = (Button) mLayout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(mOnCancelClickListener);
		
		btnNavigation = (Button) mLayout.findViewById(R.id.btnNavigation);
		btnNavigation.setOnClickListener(mOnNavigationClickListener);
		
		// Navigation is enabled only when hasPermission(4L) holds.
		btnNavigation.setEnabled(MyApp.mEncryption
				.hasPermission(4L));
		
		btnDone = (Button) mLayout.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(mOnDoneClickListener);

		btnCall = (Button) mLayout.findViewById(R.id.btnCall);
		btnCall.setOnClickListener(mOnCallClickListener);
		// The call button appears only when the switchboard is on.
		btnCall.setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE
				: View.GONE);
		
		
		btnFree = mLayout.findViewById(R.id.btnFree);
		btnFree.setOnClickListener(mOnFreeClickListener);
		
		txtPlaceTo = (TextView) mLayout.findViewById(R.id.txtTo);
		txtPlaceTo.setOnClickListener(mOnPlaceToClickListener);
	}

	
	
	/**
	 * Dismisses the POI dialog before closing the cursor it lists, and releases both before the
	 * base class tears down the layout.
	 */
	public void onDestroyPage() {
		
		if(dialogPOI != null) {
			dialogPOI.dismiss();
		}
		
		if(mCursorPOI != null) {
			mCursorPOI.close();			
		}
		
		super.onDestroyPage();
	}

	/**
	 * Needs mBoundService to be set. When the car is already marked busy, the ride is not
	 * restarted and only the start time is reloaded.
	 */
	public void onServiceIsConnected() {

		super.onServiceIsConnected();

		if (!MyAppUtils.isCarBusy()) {

			// zachyti GPS - posledne znamu polohu pri zmene zaujatosti auta
			MyAppUtils.saveAutoAcceptance(false);
			// Stops any earlier measurement before marking the customer boarded and starting a new
			// one from the last location.
			LocalService.mRide.stop();
			LocalService.mRide.setCustomerBoarded(true);
			LocalService.mRide.start(MyAppUtils.getLastLocation());

			// posle info o zaujatosti
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_BUSY),
					true);

			// ulozi cas zaujatosti
			MyAppUtils.saveCarIsBusy(MyAppUtils.now());
			((IMainActivity) mActivity).refreshStatus();

		}

		// Read after the save above, so a ride started just now gets the time that was just
		// stored.
		dateStart = MyAppUtils.getCarBusyStart();

		Log.i("dateStart", "=" + dateStart);
	}

	@Override
	public void onRegisterReceivers() {

		super.onRegisterReceivers();

		// Registered with the taximeter permission, so only senders holding it reach this
		// receiver; the super call sets the flag that lets onDestroyPage unregister it.
		mActivity.registerReceiver(receiverCustomerPayment,
				new IntentFilter("sk.quadevia.taxiapp.CUSTOMER_PAYMENT"), MyApp.EXTERNAL_APP_PERMISSION_TAXIMETER, null);
	}

	@Override
	protected void onUnregisterReceivers() {

		super.onUnregisterReceivers();
		mActivity.unregisterReceiver(receiverCustomerPayment);
	}

	/**
	 * For DIALOG_BUSY_DONE without args, price and distance stay null and the dialog fields start
	 * empty. Any id other than the two handled returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {

		Double price = null;
		Double distance = null;
		MyDialog dialog = null;

		switch (id) {
		case MainActivity.DIALOG_BUSY_DONE:

			if (args != null) {
				price = args.getDouble("price", 0);
				distance = args.getDouble("distance", 0);
			}

			dialog = createDoneDialog(price, distance);
			break;

		case MainActivity.DIALOG_BUSY_CANCEL_QUESTION:

			dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION).setPositiveButton(
					mActivity.getText(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancelJob();
						}
					}).setNegativeButton(mActivity.getText(R.string.no), null);

			dialog.setTitle(mActivity.getText(R.string.cancel));
			dialog.setMessage(mActivity.getText(R.string.cancel_job_question));

			break;
		}

		return dialog;
	}

	/**
	 * Values are formatted with decimalFormat_2 and any comma is replaced by a dot so that
	 * Double.parseDouble can read them back; for example "12,35" becomes "12.35".
	 */
	private MyDialog createDoneDialog(Double price, Double distance) {

		View view = mInflater.inflate(R.layout.dialog_payment, null);

		final EditText txtPayment = (EditText) view
				.findViewById(R.id.txtPayment);

		final EditText txtDistance = (EditText) view
				.findViewById(R.id.txtDistance);

		if (price != null) {
			txtPayment.setText(OutgoingMessageUtils.decimalFormat_2.format(
					price).replace(",", "."));
		}

		if (distance != null) {
			txtDistance.setText(OutgoingMessageUtils.decimalFormat_2.format(
					distance).replace(",", "."));
		}

		MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION).setPositiveButton(
				mActivity.getText(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Empty fields are treated as 0 before parsing; text that still fails to
						// parse logs a warning, shows MESSAGE_20 and does not finish the job.
						if (txtPayment.getText().length() == 0) {
							txtPayment.setText("0");
						}

						if (txtDistance.getText().length() == 0) {
							txtDistance.setText("0");
						}

						try {

							MyApp.mLog
									.writeln("Vodic zadal platbu: ", MyLog.INFO);
							MyApp.mLog.writeln(
									"Suma: " + txtPayment.getText(), MyLog.NONE);
							MyApp.mLog.writeln("Vzdialenost: "
									+ txtDistance.getText(), MyLog.NONE);

							double payment = Double.parseDouble(txtPayment
									.getText().toString());

							double distance = Double.parseDouble(txtDistance
									.getText().toString());

							finishJob(payment, distance);

							MyAppUtils.hideKeyboard(mActivity);
							// Removing the managed dialog makes the next showDialog call
							// onCreateDialog again with fresh args instead of reusing the cached
							// dialog.
							mActivity.removeDialog(MainActivity.DIALOG_BUSY_DONE);

						} catch (NumberFormatException ex) {

							if (ex.getMessage() != null
									&& ex.getMessage().trim().length() > 0) {

								MyApp.mLog.writeln("Platba: " + ex.getMessage(),
										MyLog.WARNING);
							}

							MyToast.makeText(mActivity,
									MyApp.MyMessage.MESSAGE_20).show();
						}
					}
				}).setNegativeButton(mActivity.getText(R.string.cancel), null);

		// The title shows the ride's start time and the current time, each formatted with
		// dateFormatTime.
		String title = MyDateUtils.dateFormatTime.format(LocalService.mRide
				.getStartTime())
				+ " - "
				+ MyDateUtils.dateFormatTime.format(MyAppUtils.now());

		dialog.setTitle(title);
		dialog.setIcon(R.drawable.ic_money);
		dialog.setView(view);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

				// Guarded because onFinish clears mActivity, and the dialog may be dismissed after
				// that.
				if (mActivity != null) {
					mActivity.removeDialog(MainActivity.DIALOG_BUSY_DONE);
				}
			}
		});

		return dialog;
	}

	/**
	 * The index comes from the single-choice list built on the same cursor, so it matches a cursor
	 * position. The new destination is sent, logged with longitude before latitude, and shown in
	 * txtPlaceTo.
	 */
	private void changePlaceTo(int index) {

		mCursorPOI.moveToPosition(index);
		
		String poi = mCursorPOI.getString(mCursorPOI.getColumnIndex("name"));
		double latitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("latitude"));
		double longitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("longitude"));
				
		mBoundService.sendMessage(OutgoingMessageUtils
				.getMessagePlaceTo(0, poi, latitude, longitude), true);
		
		MyApp.mLog.writeln("Zmena ciela v stave obsadeny: dlzka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(longitude).replace(",", ".") 
				+ ",sirka:"
				+ OutgoingMessageUtils.decimalFormat_6.format(latitude).replace(",", "."), MyLog.NONE);
		
		txtPlaceTo.setText(poi);
	}
	
	private Dialog createPOIDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
        .setIcon(R.drawable.ic_map)
        .setTitle(mActivity.getText(R.string.poi))
        .setSingleChoiceItems(mCursorPOI, -1, "name", 
        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int index) {
		            	changePlaceTo(index);
		            	dialog.dismiss();
		            }
        	
        });
        
        return builder.create();
	}
	
	/**
	 * The payment event is sent before the free status update and uses dateStart. The ride is
	 * stopped and the busy time reset to 0 before the page closes itself last.
	 */
	private void finishJob(double payment, double distance) {
		
		// posli info na server
		mBoundService.sendMessage(getMessageEvent(payment, dateStart), true);
		
		// posli aktualizaciu stavu na server
		mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE),
				true);
		
		MyApp.mLog.writeln("Dokoncena zakazka (obsadeny)", MyLog.INFO);
		
		MyToast.makeText(mActivity,
				MyApp.MyMessage.MESSAGE_10).show();

		// zastavime meranie
		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();
		
		MyAppUtils.saveCarIsBusy(0);
		
		((IMainActivity) mActivity).refreshStatus();

		// zatvorime obsadeny
		closePage();
	}
	
	/**
	 * Same teardown as finishJob, but with no payment event, log entry or toast.
	 */
	private void cancelJob() {
		
		// posli info na server
		mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE),
				true);
		
		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();
		
		MyAppUtils.saveCarIsBusy(0);
		
		((IMainActivity) mActivity).refreshStatus();
		
		// zatvorime obsadeny
		closePage();
	}

	/**
	 * Builds a semicolon-separated event: the fixed prefix, the busy start and the current time in
	 * server format, then the payment as Java prints a double, so 12.5 ends the text with "12.5".
	 */
	private String getMessageEvent(double payment, long dateStart) {

		return "evt;6;"
				+ MyDateUtils.dateFormatServer.format(dateStart)
				+ ";"
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow())
				+ ";" + payment;
	}
}
