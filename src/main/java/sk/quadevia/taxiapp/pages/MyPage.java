/*
 * Base class for the screens shown inside an activity that implements IMainActivity. A subclass
 * sets pageId in its constructor and builds its view in onCreatePage through initialiseLayout,
 * which inflates the layout, wires an optional exit button to closePage and prepares a spinner
 * progress dialog. The remaining methods are overridable hooks for service connection, receiver
 * registration, refresh, selection, menus and dialogs. Teardown goes through onDestroyPage, which
 * unregisters receivers only if onRegisterReceivers ran and then releases the view tree; onFinish
 * additionally drops the activity and inflater references.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public abstract class MyPage {

	public final static int PAGE_MENU = 0;
	public final static int PAGE_PREFERENCES = 1;
	public final static int PAGE_JOBS = 2;
	public final static int PAGE_NAVIGATION = 4;
	public final static int PAGE_BUSY = 8;
	public final static int PAGE_LOG = 7;
	public final static int PAGE_DISPATCHERS = 16;
	public final static int PAGE_STANDS = 32;
	public final static int PAGE_MESSAGES = 64;
	public final static int PAGE_ORDERS = 128;
	public final static int PAGE_COMPOSE_MESSAGE = 1024;
	public final static int PAGE_BREAK = 2048;
	public final static int PAGE_HELP = 4096;
	
	public final static String MYPAGE_DATA = "mypage_data";
	public final static String MYPAGE_ID = "mypage_id";
	
	public final static String EVENT_OPEN_PAGE = "sk.quadevio.nca.pages.OpenPageEvent";
	public final static String EVENT_CLOSE_PAGE = "sk.quadevio.nca.pages.ClosePageEvent";
	
	protected Activity mActivity;
	protected LocalService mBoundService;
	protected int pageId;
	protected View mLayout;
	protected String title;
	protected boolean isSelected = false;
	protected LayoutInflater mInflater;
	protected ProgressDialog progressDialog;
	protected Bundle data;
	/**
	 * Set only by the base onRegisterReceivers, so an override that skips the super call leaves
	 * its receivers registered after onDestroyPage.
	 */
	private boolean hasRegisteredReceivers;
	
	public MyPage(String title, Activity activity) {

		this.title = title;
		this.mActivity = activity;
		// Starts as an empty bundle and setData keeps it non-null, so getData never returns null.
		this.data = new Bundle();
		mInflater = (LayoutInflater) mActivity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	protected boolean initialiseLayout() {
		return initialiseLayout(R.layout.page_mypage);
	}
	
	/**
	 * Returns false and leaves mLayout null when inflation throws InflateException; any code that
	 * then reads mLayout must first check this result.
	 */
	protected boolean initialiseLayout(int resLayout) {
		
		mLayout = null;
		
		try {			
			mLayout = mInflater.inflate(resLayout, null);
		}
		catch(InflateException ex) {			
			MyApp.mLog.writeln(ex.getMessage(), MyLog.ERROR);
			return false;
		}
		
		// The exit button is optional: a layout without R.id.btnExit simply gets no close handler.
		Button btnExit = (Button) mLayout.findViewById(R.id.btnExit);
		
		if (btnExit != null) { 
			btnExit.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					closePage();
				}
			});			
		}
		
		// Created on each layout initialisation but not shown here; onDestroyPage dismisses it.
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mActivity.getText(R.string.wait_please));
		progressDialog.setIndeterminate(true);
		
		return true;
	}
	
	public abstract void onCreatePage();
	
	public void onServiceIsConnected() {}
	
	public void onRegisterReceivers() {
		hasRegisteredReceivers = true;
	}
	
	protected void onUnregisterReceivers() {}
	
	public void onRefreshPage() {}
	
	/**
	 * Expects mLayout to be set, because unbindDrawables dereferences the view it is given before
	 * any null check.
	 */
	public void onDestroyPage() {
		
		MyApp.mLog.writeln("Uvolnujem prostriedky volby id:" + pageId, MyLog.NONE);
		
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		if (hasRegisteredReceivers) {
			onUnregisterReceivers();
		}

		unbindDrawables(mLayout);

		// Cleared so that a second destroy call does not unregister the same receivers again.
		hasRegisteredReceivers = false;
		mLayout = null;
	}
	
	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and emptying
	 * every ViewGroup after its children are visited; AdapterView is left intact because its
	 * removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        
	    	if(!(view instanceof AdapterView))
    			((ViewGroup) view).removeAllViews();
	        
	    }
		
	}
	
	public void onSaveInstanceState(Bundle outState) {}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){}

	/**
	 * Returns null before onCreatePage has built the layout and after onDestroyPage has cleared
	 * it.
	 */
	public View onIstantiatePage() {
		return mLayout;
	}
	
	public void onPageSelected() {
		isSelected = true;
	}
	
	public void onPageUnselected() {
		isSelected = false;
	}
	
	public Dialog onCreateDialog(int id, Bundle data) {
		return null;
	}
	
	/**
	 * After this the page holds no activity, so openPage, closePage and setTitle can no longer be
	 * used on it.
	 */
	public void onFinish() {
		
		onDestroyPage();
		
		mLayout = null;
		mInflater = null;
		mActivity = null;
	}
	
	/**
	 * Casts the activity to IMainActivity, so any page whose activity does not implement it fails
	 * with ClassCastException here and in closePage.
	 */
	protected synchronized void openPage(int id, Bundle data) {
		((IMainActivity)mActivity).openPage(id, data);
	}
	
	/**
	 * Asks the host to close the page with this page's pageId, which each subclass assigns in its
	 * constructor.
	 */
	protected synchronized void closePage() {
		((IMainActivity)mActivity).closePage(pageId);
	}

	public void onPrepareOptionsMenu(Menu menu){}
	
	public boolean onOptionsItemSelected(MenuItem item) {return false;}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Also tells the host to refresh the displayed title, so mActivity must still be set.
	 */
	public void setTitle(String title) {
		this.title = title;
		((IMainActivity) mActivity).refreshTitle();
	}

	public View getLayout() {
		return mLayout;
	}
	
	public int getId() {
		return pageId;
	}

	public Bundle getData() {
		return data;
	}

	/**
	 * A null argument is replaced with an empty bundle.
	 */
	public void setData(Bundle data) {
		this.data = data == null ? new Bundle() : data;
	}
	
	public void setBoundService(LocalService boundService) {
		mBoundService = boundService;
	}
}
