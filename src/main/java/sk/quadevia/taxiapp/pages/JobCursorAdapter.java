/*
 * Binds job rows from a cursor to list views and decides which action buttons each row shows. The
 * constructor restores the active job by matching the saved active id against the cursor's
 * server_id column, and setActiveJob saves the id back, so the next adapter finds the same job.
 * newView inflates one of four row layouts and attaches a holder and shared click listeners;
 * bindView loads a fresh Job into the holder and sets visibility from the active job and the
 * ride's boarded state. Listeners find the holder through the row tag and call protected hooks
 * that are empty here, so behaviour comes from overriding them.
 */
package sk.quadevia.taxiapp.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.service.LocalService;

public class JobCursorAdapter extends CursorAdapter {
	/**
	 * Row layouts picked by rowLayoutIndex; valid indices are 0 to 3, and any other value makes
	 * List.get throw in newView.
	 */
	private final List<Integer> idRowStyles = Arrays.asList(R.layout.row_job,R.layout.row_job2,R.layout.row_job3, R.layout.row_job4);
	/**
	 * Read only in newView, so a new index affects rows inflated afterwards; views already created
	 * and recycled keep their layout.
	 */
	private int rowLayoutIndex;
	/**
	 * Null means no job is active; rows are matched to it by message server id in bindView.
	 */
	private Job activeJob = null;
	private Job focusedJob = null; // Zakazka ukazana na stranke jobs
	/**
	 * Static, so one value is shared by every adapter instance; true hides the free-soon button on
	 * the active row, and activating a job resets it to false.
	 */
	protected static boolean freeSoon;

	public JobCursorAdapter(Context context, Cursor c) {
		// autoRequery is off, so the adapter does not requery the cursor on content changes by
		// itself.
		super(context, c, false);
		// -1 is the saved marker for no active job. The loop does not stop at a match, so with
		// duplicate server_id rows the last one becomes active; the cursor is left past the end,
		// and CursorAdapter moves it to each row before binding.
		if (MyAppUtils.getActiveJobId() != -1) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (c.getLong(c.getColumnIndex("server_id")) == MyAppUtils.getActiveJobId()) {
					activeJob = new Job();
					activeJob.fillAttributes(c);
				}
				c.moveToNext();
			}
		}
		// Loads the persisted boarded flag into the shared ride so the isCustomerOnBoard checks in
		// bindView start from it.
		LocalService.mRide.setCustomerBoarded(MyAppUtils.isCustomerBoarded());
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// The holder is reused across rows but gets a new Job on each bind, so the job kept as
		// active or focused is not overwritten when its row view shows another job.
		JobRowHolder holder = (JobRowHolder) view.getTag();
		holder.job = new Job();
		holder.getJob().fillAttributes(c);
		// Header line is the dispatcher name followed by the send time in dateFormatTime.
		holder.txtDispatcher.setText(holder.getJob().getDispatcherName() + " " + MyDateUtils.dateFormatTime.format(holder.getJob().getDateSent()));
		holder.txtMessage.setText(holder.getJob().getMessage());
		holder.txtPage.setText(holder.getJob().getPosition());
		holder.txtPlaceFrom.setText(holder.getJob().getAdressFrom().getAdress(null));
		holder.txtPlaceTo.setText(holder.getJob().getAdressTo().getAdress(null));
		// With no active job every row offers activate and cancel and hides the ride buttons; call
		// depends on the switchboard setting, play on the pickup address holding a URL.
		if (activeJob == null) {
			// nie je nastavena ziadna zakazka ako aktivna
			holder.btnActivate.setVisibility(View.VISIBLE);
			holder.btnCancel.setVisibility(View.VISIBLE);
			holder.btnDone.setVisibility(View.GONE);
			holder.btnNavigation.setVisibility(View.GONE);
			holder.btnNotFound.setVisibility(View.GONE);
			holder.btnBoarded.setVisibility(View.GONE);
			holder.btnFreeSoon.setVisibility(View.GONE);
			holder.txtPage.setTextColor(Color.WHITE);
			holder.txtPlaceTo.setEnabled(false);
			holder.btnCall.setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE : View.GONE);
			holder.btnPlayFrom.setVisibility(holder.getJob().getAdressFrom().containsUrl() ? View.VISIBLE : View.GONE);
		} else if (holder.getJob().getMessageServerId() == activeJob.getMessageServerId()) {
			// nastavena aktivna zakazka
			holder.btnActivate.setVisibility(View.GONE);
			// Before boarding, this row shows not-found, boarded, navigation and call (if the
			// switchboard is on); after boarding it shows done, plus free-soon unless freeSoon is
			// already set.
			holder.btnCancel.setVisibility(View.VISIBLE);
			holder.btnNavigation.setVisibility(View.VISIBLE);
			holder.btnNotFound.setVisibility(LocalService.mRide.isCustomerOnBoard() ? View.GONE : View.VISIBLE);
			holder.txtPage.setTextColor(Color.GREEN);
			holder.btnDone.setVisibility(LocalService.mRide.isCustomerOnBoard() ? View.VISIBLE : View.GONE);
			holder.btnBoarded.setVisibility(LocalService.mRide.isCustomerOnBoard() ? View.GONE : View.VISIBLE);
			holder.btnFreeSoon.setVisibility(LocalService.mRide.isCustomerOnBoard() && !freeSoon ? View.VISIBLE : View.GONE);
			// The destination is clickable only on the active row, the same condition
			// mOnPlaceToClickListener checks.
			holder.txtPlaceTo.setEnabled(true);
			holder.btnCall.setVisibility(!LocalService.mRide.isCustomerOnBoard() && MyAppUtils.isSwitchboardOn() ? View.VISIBLE : View.GONE);
			holder.btnPlayFrom.setVisibility(LocalService.mRide.isCustomerOnBoard() || !holder.getJob().getAdressFrom().containsUrl() ? View.GONE : View.VISIBLE);
			// The label shows clicks minus one: getNotFoundClick 3 gives "… 2x"; at 0 the text is
			// not touched on this bind.
			if (holder.getJob().getNotFoundClick() > 0) {
			  holder.btnNotFound.setText(context.getText(R.string.notfound) + " " + (holder.getJob().getNotFoundClick() - 1) + "x");
			}
		} else {
			// aktivna je ina zakazka
			holder.btnActivate.setVisibility(View.GONE);
			// Another job is active, so this row loses every job action and keeps only call and
			// play.
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnDone.setVisibility(View.GONE);
			holder.btnNavigation.setVisibility(View.GONE);
			holder.btnNotFound.setVisibility(View.GONE);
			holder.btnBoarded.setVisibility(View.GONE);
			holder.btnFreeSoon.setVisibility(View.GONE);
			holder.txtPage.setTextColor(Color.WHITE);
			holder.txtPlaceTo.setEnabled(false);
			holder.btnCall.setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE : View.GONE);
			holder.btnPlayFrom.setVisibility(holder.getJob().getAdressFrom().containsUrl() ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int resId = idRowStyles.get(getRowLayoutIndex());
		View view = View.inflate(context, resId, null);
		JobRowHolder holder = new JobRowHolder();
		holder.txtPlaceFrom = (TextView) view.findViewById(R.id.txtFrom);
		holder.txtPlaceTo = (TextView) view.findViewById(R.id.txtTo);
		holder.txtMessage = (TextView) view.findViewById(R.id.txtMessage);
		holder.txtDispatcher = (TextView) view.findViewById(R.id.txtDispatcher);
		holder.txtPage = (TextView) view.findViewById(R.id.txtPage);
		holder.btnActivate = (Button) view.findViewById(R.id.btnActivate);
		holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);
		holder.btnDone = (Button) view.findViewById(R.id.btnDone);
		holder.btnNavigation = (Button) view.findViewById(R.id.btnNavigation);
		holder.btnNotFound = (Button) view.findViewById(R.id.btnNotFound);
		holder.btnBoarded = (Button) view.findViewById(R.id.btnBoarded);
		holder.btnFreeSoon = (Button) view.findViewById(R.id.btnFree);
		holder.btnCall = (Button) view.findViewById(R.id.btnCall);
		holder.btnPlayFrom = (Button) view.findViewById(R.id.btnPlayFrom);
		// One listener instance serves all rows; each finds its row through the view tree instead
		// of holding a job.
		holder.btnActivate.setOnClickListener(mOnActivateClickListener);
		holder.btnCancel.setOnClickListener(mOnCancelClickListener);
		holder.btnNotFound.setOnClickListener(mOnNotFoundClickListener);
		holder.btnDone.setOnClickListener(mOnDoneClickListener);
		holder.txtPlaceTo.setOnClickListener(mOnPlaceToClickListener);
		holder.btnNavigation.setOnClickListener(mOnNavigationClickListener);
		holder.btnBoarded.setOnClickListener(mOnBoardedClickListener);
		holder.btnCall.setOnClickListener(mOnCallClickListener);
		holder.btnPlayFrom.setOnClickListener(mOnPlayFromClickListener);
		holder.btnFreeSoon.setOnClickListener(mOnFreeSoonClickListener);
		// Checked once per inflated view, so a later permission change shows only in views created
		// afterwards.
		holder.btnNavigation.setEnabled(MyApp.mEncryption.hasPermission(4L));
		// bindView and all row listeners read the holder back from this tag.
		view.setTag(holder);
		return view;
	}    
    
    /**
     * Caches the row's views so bindView skips findViewById; job holds the Job last bound to that
     * row, which the listeners act on.
     */
    private class JobRowHolder {
		TextView txtPlaceFrom, txtPlaceTo, txtMessage, txtDispatcher, txtPage;
		Button btnActivate, btnCancel, btnNavigation, btnDone, btnNotFound, btnBoarded, btnCall, btnPlayFrom, btnFreeSoon;	
		private Job job = new Job();
		public Job getJob() {
			return job;
		}
    }
    
	int getRowLayoutIndex() {
		return rowLayoutIndex;
	}

	void setRowLayoutIndex(int layoutIndex) {
		// The hook runs before the field changes, so inside onChangeLayout getRowLayoutIndex still
		// returns the old index.
		onChangeLayout(this.rowLayoutIndex, layoutIndex);
		this.rowLayoutIndex = layoutIndex;
		
	}
	
	void setNoActiveJob() {
		// Clears the active job and saves -1, so the next constructor restores none.
		setActiveJob(null);
	}

	/**
	 * Nastavuje zakazku, ktora sa ma spracovat, uhradit, atd.
	 * @param activeJob
	 */
	private  void setActiveJob(Job activeJob) {
		this.activeJob = null;
		this.activeJob = activeJob;
		// Saving the id keeps MyAppUtils.getActiveJobId in step with this field; the constructor
		// reads it back.
		if (this.activeJob != null) {
			MyAppUtils.saveActiveJobId(activeJob.getMessageServerId());
		} else {
			MyAppUtils.saveActiveJobId(-1L);
		}	
	}
	
	/**
	 * Nastavuje zakazku zobrazenu na stranke jobs podla click
	 */
	private void setFocusedJob(Job focusedJob) {
		this.focusedJob = focusedJob;
	}

	public Job getActiveJob() {
		return activeJob;
	}
	
	public Job getFocusedJob() {
		return focusedJob;
	}

	/**
	 * Empty hooks called by the row listeners; the listeners update adapter state first, so a hook
	 * can read getActiveJob or getFocusedJob.
	 */
	protected void onChangeLayout(int oldStyle, int style) {/*define in correct implementation*/};
	protected void onActivateJob(Job job) {};
	protected void onCancelJob(Job job) {};
	protected void onDoneJob(Job job) {};
	protected void onNotFoundCustomer(Job job, Button button) {};
	protected void onCustomerOnBoard(Job job) {};
	protected void onCall() {};
	protected void onFreeSoon(Job job) {};
	protected void onChangePOI(Job job) {};
	protected void onNavigation(Job job) {};
	
	private View.OnClickListener mOnActivateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The clicked button sits two levels below the row root, which carries the holder tag.
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			// The active job is set before the hook runs, and nothing here rebinds rows, so the
			// buttons change only when rows are bound again. freeSoon is cleared after the hook,
			// which still sees the old value.
			setActiveJob(holder.getJob());
			holder.getJob().getInfo();
			onActivateJob(holder.getJob()); 
			freeSoon =false;
		}
	};
	
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			// Only cancel sets the focused job, and it does so before the hook can read it.
			setFocusedJob(holder.getJob());
			onCancelJob(holder.getJob());
		}
	};

	private View.OnClickListener mOnDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			onDoneJob(holder.getJob());
		}
	};
	
	private View.OnClickListener mOnNotFoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			// The button is passed so the hook can change its label or state.
			onNotFoundCustomer(holder.getJob(), holder.btnNotFound);
		}
	};
	
	private View.OnClickListener mOnBoardedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			onCustomerOnBoard(holder.getJob());
		}
	};

	private View.OnClickListener mOnCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// No row lookup, since calling is not tied to a job.
			onCall();
		}
	};
	
	private View.OnClickListener mOnPlayFromClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			File file = holder.getJob().getAudiotrack();
			// Plays only if the audio file exists; current speech is stopped first so the two do
			// not overlap.
			if (file.exists()) {
				// Stop all sound
				MyAppSoundUtils.stopSpeak();
				MyAppSoundUtils.playSoundViaTTS("[PlaceFrom]", file.getAbsolutePath() , 0L, 0, null);
			}
		}
	};
	
	private View.OnClickListener mOnFreeSoonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			onFreeSoon(holder.getJob());

		}
	};
	
	private View.OnClickListener mOnPlaceToClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			// Acts only on the active job's row, matching the enabled destination text in
			// bindView.
			if (holder.getJob().getMessageServerId() == activeJob.getMessageServerId()) onChangePOI(holder.getJob());
		}
	};
	
	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View row = (View)view.getParent().getParent();
			JobRowHolder holder = (JobRowHolder)row.getTag();
			onNavigation(holder.getJob());
		}
	};

	
}
