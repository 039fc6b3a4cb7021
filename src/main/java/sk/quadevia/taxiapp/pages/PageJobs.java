/*
 * A pager page that lists the driver's accepted jobs from the local database and carries each one
 * through its life: activation, customer-not-found notices, boarding, change of destination,
 * finishing with a payment, or cancellation. The jobs and POI cursors open in onCreatePage and
 * close in onDestroyPage. refreshJobs swaps in a fresh jobs cursor and re-syncs the info labels
 * and the auto-acceptance checkbox. The JobCursorAdapter is only built in onServiceIsConnected, so
 * any code that dereferences mAdapter assumes the service has connected. Taximeter broadcasts and
 * in-process job broadcasts feed the same finish, boarding and refresh paths as the row buttons,
 * and all of them share ride tracking through LocalService.mRide.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.IOnSendMessageListener;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;
import sk.quadevia.taxiapp.widgets.MyCheckBox;

/**
 * Implements IOrderEvents so that changes to orders only refresh the info labels, because the
 * label shows the order count while no job is listed.
 */
public class PageJobs extends MyPage implements IOrderEvents {

	private ListView listView;
	private TextView txtInfoData;
	private TextView txtInfoAutoAcceptance;
	private MyCheckBox chkAutoAcceptance;
	private Dialog dialogCancel;
	private Dialog dialogPOI;
	/**
	 * Owned by the page and read by the adapter; refreshJobs closes it and replaces it with a
	 * fresh query, and onDestroyPage closes it.
	 */
	private Cursor mCursorJobs;  // zakazky
	/**
	 * Stays open for the page's lifetime because the POI dialog's list is bound to it and
	 * changePlaceTo reads rows from it by position.
	 */
	private Cursor mCursorPOI;
	private JobCursorAdapter mAdapter;
	/**
	 * Menu item ids in row-style order; the index of the selected id becomes the adapter's row
	 * layout index, e.g. R.id.style_3 maps to 2.
	 */
	private final List<Integer> idRowStyles = Arrays.asList(
			new Integer[]{R.id.style_1, R.id.style_2, R.id.style_3, R.id.style_4});
	
	// event - auto acceptance
	private CompoundButton.OnCheckedChangeListener mOnAutoAcceptChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saved before refreshInfo, which reads isAutoAcceptance back to decide whether the
			// auto-acceptance label shows.
			MyAppUtils.saveAutoAcceptance(isChecked);
			refreshInfo();
		}
	};
	
	
	/*
	 * broadcastReceivers
	 */

	private BroadcastReceiver receiverCustomerPayment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A payment only counts while a job is active; otherwise the broadcast is ignored and
			// no notification is sent back.
			if (mAdapter.getActiveJob() != null) {
				MyApp.mLog.writeln("Platba z taxametra", MyLog.INFO);
				// Missing extras default to 0, so the job is then finished with a zero price or
				// distance rather than rejected.
				Double price = intent.getDoubleExtra("price", 0);
				Double distance = intent.getDoubleExtra("distance", 0);
				// finishJob deletes the job and sends the finish message before the notification
				// goes out.
				finishJob(price, distance);
				// send notify
				Intent intentResponse = new Intent("sk.quadevia.taxiapp.NOTIFICATION");
				// Echoes the incoming broadcast's id so the receiver of the notification can match
				// it; 0 when the extra is absent.
				intentResponse.putExtra("id", intent.getLongExtra("id", 0));
				mActivity.sendBroadcast(intentResponse);
			}
		}
	};
	
	private BroadcastReceiver receiverCustomerGoton = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Boarding from the taximeter is ignored unless a job is active, because
			// customerOnBoard reads the active job's server id.
			if (mAdapter.getActiveJob() != null) {
				MyApp.mLog.writeln("Info z taxametra, ze zakaznik nastupil", MyLog.INFO);
				customerOnBoard();
			}
		}
	};
	
	private BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshJobs(); 
		}
	};
	private BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// MsgJobCanceled has cleared the saved active job when the dispatcher canceled it
			if (MyAppUtils.getActiveJobId() == -1) mAdapter.setNoActiveJob();
			refreshJobs(); 
		}
	};
	
	private BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshJobs(); 
		}
	};

	public PageJobs(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_JOBS;
	}

	@Override
	public void onCreatePage() {
		super.initialiseLayout(R.layout.page_jobs);
		// Same query that refreshJobs repeats; the count decides the checkbox visibility below and
		// the info label in refreshInfo.
		mCursorJobs = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs(); 
		mCursorPOI = MyApp.mDbHelper.getCursorPOI(); 
		
		int autoAcceptVisibility = View.INVISIBLE;
		// The checkbox shows only when the feature is enabled and no accepted job is listed;
		// refreshJobs applies the same rule later.
		if (MyAppUtils.isAutoAcceptanceEnabled() && mCursorJobs.getCount() <= 0) {
			autoAcceptVisibility = View.VISIBLE;
		}
		
		txtInfoData = (TextView) mLayout.findViewById(R.id.txtInfo);
		txtInfoAutoAcceptance = (TextView) mLayout.findViewById(R.id.txtAutoAcceptInfo);
		// refreshInfo needs mCursorJobs and both text views, so it runs only after they are
		// assigned.
		refreshInfo();
		
		chkAutoAcceptance = (MyCheckBox) mLayout.findViewById(R.id.chkAutoAccept);
		chkAutoAcceptance.setVisibility(autoAcceptVisibility);
		chkAutoAcceptance.setOnCheckedChangeListener(mOnAutoAcceptChangeListener);
		chkAutoAcceptance.setCheckedText(mActivity.getText(R.string.first_on_the_station).toString());
		chkAutoAcceptance.setUncheckedText(mActivity.getText(R.string.first_on_the_station_request).toString());
		chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
				
		listView = (ListView) mLayout.findViewById(R.id.listView1);  
		listView.setItemsCanFocus(false);
		
		// Both dialogs are built once here; the POI dialog binds mCursorPOI, so that cursor must
		// be open first.
		dialogCancel = createCancelDialog();
		dialogPOI = createPOIDialog();
		
		MyAppUtils.hideKeyboard(mActivity);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		MyDialog dialog = null;
		switch (id) {
		case MainActivity.DIALOG_JOB_DONE:
			// Without args both stay null and the dialog fields start empty; with args, missing
			// keys default to 0.
			Double price = null;
			Double distance = null;
			if (args != null) {
				price = args.getDouble("price", 0);
				distance = args.getDouble("distance", 0);
			}
			dialog = createDoneDialog(price, distance);
			break;
		default:
			break;
		}
		// Any id other than DIALOG_JOB_DONE yields null.
		return dialog;
	}

	@Override
	public void onRefreshPage() {
		super.onRefreshPage();
				
		// Re-attaching the adapter and scrolling to the active job's row happens only when a job
		// is active.
		if (listView != null && mAdapter != null) {
			if (mAdapter.getActiveJob() != null) {
				listView.setAdapter(mAdapter);
				listView.invalidateViews();
				listView.setSelection(mAdapter.getActiveJob().getCursorPosition());
			}
		}
		
		// Re-syncs the checkbox with the stored setting, which the listener or other code may have
		// changed.
		chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		
		chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
	}

	@Override
	public void onDestroyPage() {
		if (dialogCancel != null) {
			dialogCancel.dismiss();
		}
		if (dialogPOI != null) {
			dialogPOI.dismiss();
		}
		// Cursors are closed here, and mAdapter is nulled so that a later refreshJobs only swaps
		// its own cursor and touches no adapter.
		if (mCursorJobs != null) {
			mCursorJobs.close();
		}
		if (mCursorPOI != null) {
			mCursorPOI.close();
		}
		mAdapter = null;
		
		super.onDestroyPage();
	}

	
	
	/*
	 * registracia broadcast receivers
	 */

	@Override
	public void onRegisterReceivers() {
		super.onRegisterReceivers();
		
		// Job lifecycle notices arrive in-process through LocalBroadcastManager, so they are
		// unregistered through the same manager.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(
				receiverJobCanceled, new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(
				receiverJobAccepted, new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(
				receiverJobReserved, new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
		
		// Taximeter broadcasts are system-wide; the permission argument accepts only senders
		// holding MyApp.EXTERNAL_APP_PERMISSION_TAXIMETER, and the null handler runs onReceive on
		// the main thread.
		mActivity.registerReceiver(
				receiverCustomerPayment, new IntentFilter("sk.quadevia.taxiapp.CUSTOMER_PAYMENT"), MyApp.EXTERNAL_APP_PERMISSION_TAXIMETER, null);
		mActivity.registerReceiver(
				receiverCustomerGoton, new IntentFilter("sk.quadevia.taxiapp.CUSTOMER_GOTON"), MyApp.EXTERNAL_APP_PERMISSION_TAXIMETER, null);
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverJobCanceled);
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverJobAccepted);
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverJobReserved);
		
		// Unregistered from the activity they were registered on.
		mActivity.unregisterReceiver(receiverCustomerPayment);
		mActivity.unregisterReceiver(receiverCustomerGoton);
	}	
	
	
	/*
	 * menu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mActivity.getMenuInflater().inflate(R.menu.jobs, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		// indexOf gives -1 for items that are not style entries; those items and re-picking the
		// current style return false.
		int style = idRowStyles.indexOf(item.getItemId());
		if (style != -1 && style != mAdapter.getRowLayoutIndex()) {
			mAdapter.setRowLayoutIndex(style);
			MyAppUtils.saveJobLayoutIndex(mAdapter.getRowLayoutIndex());
			status = true;
		}
		return status;
	}
	
	
	/*
	 * events
	 */

	@Override
	public void onServiceIsConnected() {
		super.onServiceIsConnected();
		
		// Created only after the service connects because several row handlers send through
		// mBoundService.
		this.mAdapter = new JobCursorAdapter(mActivity, mCursorJobs) {
			
			@Override
			protected void onActivateJob(Job job) {
				MyApp.mLog.writeln("Zakazka aktivovana serverId:" + job.getMessageServerId(), MyLog.INFO);
				
				// Setting the adapter again and invalidating rebinds every row with the new active
				// job, then scrolls to its row.
				listView.setAdapter(mAdapter);
				listView.invalidateViews();
				listView.setSelection(job.getCursorPosition());
			}

			@Override
			protected void onCancelJob(Job job) {
				dialogCancel.show();
			}

			@Override
			protected void onDoneJob(Job job) {
				Bundle args = new Bundle();
				// The price starts at 0 and the ride tracker's distance is divided by 1000;
				// onCreateDialog reads both back from this bundle.
				args.putDouble("price", 0);
				// distance is in Km
				args.putDouble("distance", LocalService.mRide.getDistance() / 1000);
				mActivity.showDialog(MainActivity.DIALOG_JOB_DONE, args);
				
				MyAppUtils.showKeyboard();
			}

			@Override
			protected void onNotFoundCustomer(final Job job, final Button btn) {
				// The button stays disabled until the send callback returns, so repeated taps
				// cannot send overlapping notices.
				btn.setEnabled(false);
				// The counter holds the next number to send: the first tap turns 0 into 1 and
				// sends 1, and success shows "1x" and stores 2, so the second tap sends 2.
				if (job.getNotFoundClick() == 0)
					job.setNotFoundClick(1);
				String message = getMessageEventCustomerNotFound(job);
				mBoundService.sendMessage(message, false, null, new IOnSendMessageListener() {					
					@Override
					public void send(boolean isSent) {
						if (isSent) {
							btn.setText(mActivity.getText(R.string.notfound) 
									+ " " + job.getNotFoundClick() + "x");
							job.setNotFoundClick(job.getNotFoundClick() + 1); 
							// Stored so the count survives a cursor refresh.
							MyApp.mDbHelper.getTableJobs().updateJob(job);
							MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_15).show();
						} else {
							// On failure the counter is left unchanged, so the next tap resends
							// the same number.
							MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_16).show();
						}
						btn.setEnabled(true);
					}
				});
			}

			@Override
			protected void onCustomerOnBoard(Job job) {
				customerOnBoard();
			}
			
			@Override
			protected void onCall() {
				Intent intent = new Intent(Intent.ACTION_CALL);
				// ACTION_CALL dials straight away rather than opening the dialer, and that needs
				// the phone-call permission.
				intent.setData(Uri.parse("tel:" + MyAppUtils.getSwitchboardNumber()));
				mActivity.startActivity(intent);
			}

			@Override
			protected void onChangePOI(Job job) {
				dialogPOI.show();
			}

			@Override
			protected void onNavigation(Job job) {
				// If no activity can handle the navigation request, freeNavigate is given the
				// whole job instead of the coordinates.
				try {
					MyApp.mNavigation.show();
					MyApp.mNavigation.navigate(
							job.getFromLongitude(),
							job.getFromLatitude(),
							job.getToLongitude(),
							job.getToLatitude());
				} catch(ActivityNotFoundException e) {
					MyApp.mNavigation.freeNavigate(mActivity, job);
				}
			}
			
			@Override
			protected void onFreeSoon(Job job) {
				// Sends the finish message early, then sets the adapter's freeSoon flag and
				// redraws the rows.
				mBoundService.sendMessage(OutgoingMessageUtils.getMessageJobFinish(job.getMessageServerId()), true);
				freeSoon = true;
				listView.invalidateViews();
			}
			
			@Override
			protected void onChangeLayout(int oldLayout, int newLayout) {
				super.onChangeLayout(oldLayout, newLayout);

				// Setting the adapter again makes the ListView drop recycled rows so they inflate
				// with the new layout.
				listView.setAdapter(mAdapter);
				listView.invalidateViews();
				if (mAdapter.getActiveJob() != null) {
					listView.setSelection(mAdapter.getActiveJob().getCursorPosition());
				}
			}
		};
		
		// Restores the row style saved by onOptionsItemSelected.
		mAdapter.setRowLayoutIndex(MyAppUtils.getJobLayoutIndex());
	}

	
	/*
	 * others
	 */
	
	private void cancelJob() {
		// Cancellation works on the focused job, which need not be the active one.
		if (mAdapter.getFocusedJob() == null) {
			MyApp.mLog.writeln("Zakazka je null", MyLog.ERROR);
			return;
		}

		// The job is deleted and the list refreshed before the rejection is sent with the focused
		// job's ids.
		MyApp.mDbHelper.getTableJobs().deleteJob(mAdapter.getFocusedJob());
		refreshJobs(); 
		// vysle info o odmietnuti zakazky
		OutgoingMessageUtils.sendRejectionOfJob(mBoundService, 
				mAdapter.getFocusedJob().getDispatcherId(), 
				mAdapter.getFocusedJob().getMessageServerId(),
				mAdapter.getFocusedJob().getJobServerId());

		// When the last job is gone, the car is reported free and the status bar refreshed.
		if (MyApp.mDbHelper.getTableJobs().getJobCount() == 0) {
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);
			((IMainActivity)mActivity).refreshStatus();
		}
		
		// Ride tracking is reset and the position status set to stand-out.
		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();
		mBoundService.setStatusPosition(LocalService.POS_STATUS_STAND_OUT);
		((IMainActivity)mActivity).refreshStatus();
		// Clears the active job even when the canceled job was a different one.
		mAdapter.setNoActiveJob();
		listView.invalidateViews();
	}

	private void finishJob(double payment, double distance) {
		// Finishing always applies to the active job; without one, nothing is deleted or sent.
		if (mAdapter.getActiveJob() == null) {
			MyApp.mLog.writeln("Zakazka je null", MyLog.ERROR);
			return;
		}

		MyApp.mDbHelper.getTableJobs().deleteJob(mAdapter.getActiveJob());
		refreshJobs(); 
		// odosle informaciu o dokonceni
		String message = OutgoingMessageUtils.getMessageMsgn(
				mAdapter.getActiveJob().getDispatcherId(),
				mAdapter.getActiveJob().getMessageServerId(),
				mAdapter.getActiveJob().getJobServerId(),
				true,
				true,
				false,
				true,
				LocalService.mRide.getStartTime(),
				MyAppUtils.now(),
				payment,
				distance);
		// The message carries the active job's dispatcher, message and job server ids, the ride
		// start time, now, the payment and the distance.
		mBoundService.sendMessage(message, true);
		
		if (MyApp.mDbHelper.getTableJobs().getJobCount() == 0) {
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);
			((IMainActivity)mActivity).refreshStatus();
		}		

		// This logs the active job's id, so setNoActiveJob must come after it.
		MyApp.mLog.writeln("Dokoncena zakazka serverID:" + mAdapter.getActiveJob().getMessageServerId(), MyLog.INFO);
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_10).show();
		
		LocalService.mRide.setCustomerBoarded(false);
		LocalService.mRide.stop();
		mAdapter.setNoActiveJob();
		listView.invalidateViews();
	}
	
	private void changePlaceTo(int selectedPOIposition) {
		// The dialog's position is the row index in mCursorPOI.
		mCursorPOI.moveToPosition(selectedPOIposition);
		String name = mCursorPOI.getString(mCursorPOI.getColumnIndex("name"));
		double latitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("latitude"));
		double longitude = mCursorPOI.getDouble(mCursorPOI.getColumnIndex("longitude"));
		// update DB
		ContentValues values = new ContentValues(3);
		// The destination name is stored with a leading '#'.
		values.put("place_to", "#" + name);
		values.put("to_latitude", latitude);
		values.put("to_longitude", longitude);
		// Updates the active job's row, so an active job is required.
		MyApp.mDbHelper.update("jobs", values, "_id=" + mAdapter.getActiveJob().getId());
		
		// Refreshed first so the list shows the new destination before the message is sent.
		refreshJobs();
		listView.invalidateViews();
		// odosle informaciu o zmene ciela
		mBoundService.sendMessage(
				OutgoingMessageUtils.getMessagePlaceTo(
						mAdapter.getActiveJob().getMessageServerId(),
						name, latitude, longitude), true);
		
		// The comma replacement gives a dot decimal separator whatever the locale, e.g.
		// "17,123456" becomes "17.123456".
		MyApp.mLog.writeln("Zmena ciela: dlzka:" + OutgoingMessageUtils.decimalFormat_6.format(longitude).replace(",", ".") 
				+ ",sirka:" + OutgoingMessageUtils.decimalFormat_6.format(latitude).replace(",", "."), MyLog.NONE);
	}
	
	/**
	 * Builds event 13 as semicolon-separated fields, e.g. "evt;13;<date>;<serverId>;2;-513" on the
	 * second tap.
	 */
	private String getMessageEventCustomerNotFound(Job job) {
		// event code
		return "evt;13;"
				// date
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow()) + ";"
				// server id
				+ job.getMessageServerId() + ";"
				// not found clicks
				+ job.getNotFoundClick() + ";-513";
	}
	
	private void customerOnBoard() {
		// Only the first boarding restarts the ride from the last known location, so distance is
		// measured from boarding.
		if (!LocalService.mRide.isCustomerOnBoard()) {
			LocalService.mRide.stop();
			LocalService.mRide.start(MyAppUtils.getLastLocation());
			LocalService.mRide.setCustomerBoarded(true);

			// reset the destination on the server
			mBoundService.sendMessage(
					OutgoingMessageUtils.getMessagePlaceTo(
							mAdapter.getActiveJob().getMessageServerId(),
							"", 0d, 0d), true);
			
			MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_22).show();
			listView.invalidateViews();
		}
	}

	private Dialog createCancelDialog() {
		MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION)
			.setPositiveButton(mActivity.getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Yes cancels the focused job; No just closes the dialog.
					cancelJob();
				}
			})
			.setNegativeButton(mActivity.getText(R.string.no), null);
		dialog.setTitle(mActivity.getText(R.string.cancel));
		dialog.setMessage(mActivity.getText(R.string.cancel_job_question));
		 
		return dialog;	
	}

	private MyDialog createDoneDialog(Double price, Double distance) {
		View view = mInflater.inflate(R.layout.dialog_payment, null);
		final EditText txtPayment = (EditText)view.findViewById(R.id.txtPayment);
		final EditText txtDistance = (EditText)view.findViewById(R.id.txtDistance);
		
		if (price != null) {
			// Formatted with a dot decimal so Double.parseDouble in the OK handler can read it
			// back.
			txtPayment.setText(OutgoingMessageUtils.decimalFormat_2.format(price).replace(",", "."));
		}
		if (distance != null) {
			txtDistance.setText(OutgoingMessageUtils.decimalFormat_2.format(distance).replace(",", "."));
		}
		
		MyDialog dialog = new MyDialog(mActivity, MyDialog.TYPE_QUESTION)
				.setPositiveButton(mActivity.getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Empty fields count as 0.
						if (txtPayment.getText().length() == 0) {
							txtPayment.setText("0");
						}
						if (txtDistance.getText().length() == 0) {
							txtDistance.setText("0");
						}
						try {
							MyApp.mLog.writeln("Vodic zadal platbu: ", MyLog.INFO);
							MyApp.mLog.writeln("Suma: " + txtPayment.getText(), MyLog.NONE);
							MyApp.mLog.writeln("Vzdialenost: " + txtDistance.getText(), MyLog.NONE);
							// Unparsable text throws here, so finishJob is skipped and a toast is
							// shown instead.
							double payment = Double.parseDouble(txtPayment.getText().toString());
							double distance = Double.parseDouble(txtDistance.getText().toString());
							
							finishJob(payment, distance);
							MyAppUtils.hideKeyboard(mActivity);
						} catch (NumberFormatException e) {
							if (e.getMessage() != null && e.getMessage().trim().length() > 0) {
								MyApp.mLog.writeln("Platba: " + e.getMessage(), MyLog.WARNING);
							}
							MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_20).show();
						}
					}
				})
				.setNegativeButton(mActivity.getText(R.string.cancel), null);
		// The title shows the ride's start time and the current time.
		String time = MyDateUtils.dateFormatTime.format(LocalService.mRide.getStartTime()) + " - "
			+ MyDateUtils.dateFormatTime.format(MyAppUtils.now()); 
		dialog.setTitle(time);
		dialog.setIcon(R.drawable.ic_money);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// removeDialog drops the cached dialog so the next showDialog rebuilds it through
				// onCreateDialog with fresh values.
				if (mActivity != null) {
					mActivity.removeDialog(MainActivity.DIALOG_JOB_DONE);
				}
			}
		});

		return dialog;	
	}
	
	private Dialog createPOIDialog() {
		AlertDialog.Builder myDialogBox = new AlertDialog.Builder(mActivity)
			.setIcon(R.drawable.ic_map)
			.setTitle(mActivity.getText(R.string.poi))
			.setSingleChoiceItems(mCursorPOI, -1, "name", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
					// The new destination is sent first; customerOnBoard then sends an empty
					// destination only if the customer was not yet aboard.
					changePlaceTo(position);
					customerOnBoard();
					dialog.dismiss();
				}
			});
		 
		return myDialogBox.create();	
	}
	
	private void refreshJobs() {
		// The old cursor is closed and the adapter moved to the new one.
		if (mCursorJobs != null) mCursorJobs.close();
		mCursorJobs = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs(); 
		if (mAdapter != null) {
			mAdapter.changeCursor(mCursorJobs);
		}

		int autoAcceptVisibility;
		if (MyAppUtils.isAutoAcceptanceEnabled() && mCursorJobs.getCount() <= 0) {
			autoAcceptVisibility = View.VISIBLE;
		} else {
			autoAcceptVisibility = View.INVISIBLE;
		}
		chkAutoAcceptance.setVisibility(autoAcceptVisibility);
		chkAutoAcceptance.setChecked(MyAppUtils.isAutoAcceptance());
		refreshInfo();
		
		// With no jobs left, the page switches to the stands page if the pager holds one.
		if (mCursorJobs.getCount() == 0 && ((IMainActivity)mActivity).getPagerAdapter().getPositionOfPage(PAGE_STANDS) != -1) {
			((IMainActivity)mActivity).openPage(PAGE_STANDS, null);
		}
	}
	
	private void refreshInfo() {
		int visibility, visibilityAutoAcceptance;
		// Does nothing until onCreatePage has opened the jobs cursor.
		if (mCursorJobs != null) {
			if (mCursorJobs.getCount() > 0) {
				visibility = View.INVISIBLE;
			} else {
				visibility = View.VISIBLE;
			}
			
			// The label follows the stored choice from isAutoAcceptance, while the checkbox
			// visibility follows isAutoAcceptanceEnabled.
			if (mCursorJobs.getCount() == 0 && MyAppUtils.isAutoAcceptance()) {
				visibilityAutoAcceptance = View.VISIBLE;
			} else {
				visibilityAutoAcceptance = View.INVISIBLE;
			}
			
			if (visibility == View.VISIBLE) {
				// The info label shows the order count, or the no-data text when it is zero.
				int ordersCount = MyApp.mDbHelper.getTableOrders().getOrderCount();
				txtInfoData.setText(ordersCount == 0 ? mActivity.getText(R.string.no_data) : (mActivity.getText(R.string.orders) + " - " + ordersCount)); 
			}
			
			txtInfoData.setVisibility(visibility);
			txtInfoAutoAcceptance.setVisibility(visibilityAutoAcceptance);
			((IMainActivity) mActivity).refreshStatus();
		}
	}

	
	/*
	 * interface IOrderEvents
	 */

	@Override
	public void onOrderAccepted() {
		// Each order event only refreshes the labels, since orders never enter the jobs list here.
		refreshInfo();
	}

	@Override
	public void onOrderReserved() {
		refreshInfo();
	}

	@Override
	public void onOrderCanceled() {
		refreshInfo();
	}

	@Override
	public void onOrdersDeleted() {
		refreshInfo();
	}

	@Override
	public void onNewOrder() {
		refreshInfo();
	}

	@Override
	public void onNewOrders() {
		refreshInfo();
	}
	

}
