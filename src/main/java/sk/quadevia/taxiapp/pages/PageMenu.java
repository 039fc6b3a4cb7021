/*
 * Builds the main menu page: a grid of buttons that open other pages, plus an info line with the
 * version, device, car and driver. Each button, and its on, off and denied icons, is keyed by the
 * same bit value that is passed in as a page id, so setIconOn/Off/Denied and setEnabled change a
 * button by its page id. In onCreatePage, a page open in the pager gets the on icon, and a key the
 * licence does not allow gets the denied icon and no click listener. The page also builds the
 * job-found, break-start, break-stop and help dialogs for the activity, and its options menu gives
 * access to the busy page and to the break.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cz.talriria.bor3.CommLib;

import java.util.HashMap;

import sk.quadevia.taxiapp.IBindServiceActivity;
import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

public class PageMenu extends MyPage {
	private Button btnJobs;
	private Button btnOrders;
	/**
	 * The key 4096 (help) has no entry in the icon maps, so any icon call for it looks up 0.
	 */
	private HashMap<Integer, Button> buttons; 
	private SparseIntArray iconsOn;
	private SparseIntArray iconsOff;
	private SparseIntArray iconsDenied;
	private Dialog dialogHelp;
	private Dialog dialogBreak;
	
	public PageMenu(String title, Activity activity) {
    	super(title, activity);
    	
    	pageId = PAGE_MENU;
    	buttons = new HashMap<Integer, Button>();
    	
    	// SparseIntArray.get returns 0 for a missing key, and passing 0 to
    	// setCompoundDrawablesWithIntrinsicBounds leaves that side without a drawable.
    	iconsOff = new SparseIntArray();
    	iconsOff.put(1, R.drawable.ic_menu_preferences);
    	iconsOff.put(2, R.drawable.ic_menu_job);
    	iconsOff.put(4, R.drawable.ic_menu_navigation);
    	iconsOff.put(8, R.drawable.ic_menu_busy);
    	iconsOff.put(16, R.drawable.ic_menu_dispatchers);
    	iconsOff.put(32, R.drawable.ic_menu_home);
    	iconsOff.put(64, R.drawable.ic_menu_talking);
    	iconsOff.put(128, R.drawable.ic_menu_orders);
    	
    	iconsOn = new SparseIntArray();
    	iconsOn.put(1, R.drawable.ic_menu_preferences2);
    	iconsOn.put(2, R.drawable.ic_menu_job2);
    	iconsOn.put(4, R.drawable.ic_menu_navigation2);
    	iconsOn.put(8, R.drawable.ic_menu_busy2);
    	iconsOn.put(16, R.drawable.ic_menu_dispatchers2);
    	iconsOn.put(32, R.drawable.ic_menu_home2);
    	iconsOn.put(64, R.drawable.ic_menu_talking2);
    	iconsOn.put(128, R.drawable.ic_menu_orders2);
    	
    	iconsDenied = new SparseIntArray();
    	iconsDenied.put(1, R.drawable.ic_menu_preferences3);
    	iconsDenied.put(2, R.drawable.ic_menu_job3);
    	iconsDenied.put(4, R.drawable.ic_menu_navigation3);
    	iconsDenied.put(8, R.drawable.ic_menu_busy3);
    	iconsDenied.put(16, R.drawable.ic_menu_dispatchers3);
    	iconsDenied.put(32, R.drawable.ic_menu_home3);
    	iconsDenied.put(64, R.drawable.ic_menu_talking3);
    	iconsDenied.put(128, R.drawable.ic_menu_orders3);
    }

      @Override
    public void onCreatePage() {
		// When initialiseLayout returns false, no views are looked up and no listeners are bound.
		if(!initialiseLayout(R.layout.page_menu)) return;

        TextView txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
        txtInfo.setTextSize(15);
        String info = "" + mActivity.getText(R.string.version) + ":<>" + MyApp.VersionName + "</>, " + mActivity.getText(R.string.device) + ":<>" + MyAppUtils.getLoggedInDevice() + "</>, Db:<>13</>" +
        				"<br>" + mActivity.getText(R.string.car) + ":<>" + MyAppUtils.getLoggedInCarName() + "</>" +
        				"<br>" + mActivity.getText(R.string.driver) + ":<>" + MyAppUtils.getLoggedInDriverName() + "</>";
        // The short placeholders are swapped for white FONT tags, which Html.fromHtml renders as
        // coloured values.
        info = info.replace("<>", "<FONT COLOR='white'>");
        info = info.replace("</>", "</FONT>");
        
        txtInfo.setText(Html.fromHtml(info));
        
        Button btnPreferences = (Button) mLayout.findViewById(R.id.btnSendLog);
        btnJobs  = (Button) mLayout.findViewById(R.id.button2);
        Button btnNavigation = (Button) mLayout.findViewById(R.id.button3);
        Button btnStands  = (Button) mLayout.findViewById(R.id.button6);
        Button btnMessages = (Button) mLayout.findViewById(R.id.button7);
        btnOrders  = (Button) mLayout.findViewById(R.id.button8);
        Button btnHelp  = (Button) mLayout.findViewById(R.id.button10);
        
        // Clearing first drops buttons from an earlier layout, so they are neither resized nor
        // changed by icon calls.
        buttons.clear();
        buttons.put(1, btnPreferences);
        buttons.put(2, btnJobs);
        buttons.put(4, btnNavigation);
        buttons.put(32, btnStands);
        buttons.put(64, btnMessages);
        buttons.put(128, btnOrders);
        buttons.put(4096, btnHelp);
        
        // setIconOn ignores any page id without a matching button, so only pages that have a menu
        // button change.
        for(MyPage page : ((IMainActivity) mActivity).getPagerAdapter().getPages()) {
        	setIconOn(page.getId());
        }
       
        if(CommLib.isApplicationRunning()) setIconOn(PAGE_NAVIGATION);
        
        // ak nemame licenciu na urcitu funkciu, tak nastavim zakazanu ikonu
        for(Integer pageId : buttons.keySet()) {
        	// This runs after the on-icon pass, so a denied icon replaces an on icon for the same
        	// key.
        	if(!MyApp.mEncryption.hasPermission(pageId)) setIconDenied(pageId);
        }
        
        // nastavim vysku a sirku buttonov podla rozlisenia displeja
        int screenHeight = ((IBindServiceActivity) mActivity).getDisplayMetrics().heightPixels - 45;
        int screenWidth = ((IBindServiceActivity) mActivity).getDisplayMetrics().widthPixels;
        
        int width;
        int height;
        int orientation = mActivity.getResources().getConfiguration().orientation;
        // For example, a 720x1280 portrait display gives width 360 and height (1280-45)/5 = 247,
        // while a 1280x720 landscape display gives width 320 and height (720-45)/2 = 337, which
        // the next check caps at 320.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	width = screenWidth / 4;
            height = screenHeight / 2;
        } else {
        	width = screenWidth / 2;
            height = screenHeight / 5;
        }
        
        // vyska buttonu nebude vacsia ako sirka
        if(height > width) height = width;
        
        for(Button b : buttons.values()) {
        	b.setWidth(width);
        	b.setHeight(height);
        }
        
        // nastavenia
        if(MyApp.mEncryption.hasPermission(1L)) btnPreferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// otvorim stranku s nastaveniami
				openPage(PAGE_PREFERENCES, null);
			}
        });
        
        // joby - zoznam jobov
        if(MyApp.mEncryption.hasPermission(2L)) btnJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// zobrazim stranku s jobmi
				openPage(PAGE_JOBS, null);
			}
        });
        
 	   // navigacia
        if(MyApp.mEncryption.hasPermission(4L)) btnNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// otvorim mapu navigacie
				openPage(PAGE_NAVIGATION, null);
			}
        });
        
        // stanovistia
        if(MyApp.mEncryption.hasPermission(32L)) btnStands.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// zobrazim stranku so stanovistami
				openPage(PAGE_STANDS, null);
			}
        });
        
        // zobrazi message komunikaciu
        if(MyApp.mEncryption.hasPermission(64L)) btnMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle arguments = new Bundle(); 
				arguments.putInt("actual_page", PageMessages.PART_INBOX); // otvorim na strane 3 (index 2)
				openPage(PAGE_MESSAGES, arguments);
			}
        });
        
        // zobrazi tabulku s objednavkami
        if(MyApp.mEncryption.hasPermission(128L)) btnOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// zobrazim stranku s objednavkami
				openPage(PAGE_ORDERS, null);
			}
        });
        
        // otvori help screen
        btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The activity routes this id back to onCreateDialog, which builds the help
				// dialog.
				mActivity.showDialog(MainActivity.DIALOG_HELP, null);
			}
        });
        
    }

    /**
     * Not cancelable, so the driver has to answer yes or no.
     */
    public Dialog createDialogBreakTimeStart() {
    	MyDialog d = new MyDialog(mActivity, MyDialog.TYPE_QUESTION);
        d.setCancelable(false);
        d.setTitle(mActivity.getString(R.string.breaktime));
        d.setMessage(mActivity.getString(R.string.question_breaktime_start));
        	
        d.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// odoslem messgage
				mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_BREAKTIME_START), true);
	            dialog.dismiss();
	            
	            mActivity.showDialog(MainActivity.DIALOG_BREAKTIME_STOP, null); // dialog ze mame prestavku
			}
        });
        
        d.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
        });
        
        return d;
    }
    
    public Dialog createDialogBreakTimeStop() {
    	// Also not cancelable; its only button ends the break, so each break-start message is
    	// paired with a stop message.
    	MyDialog d = new MyDialog(mActivity, MyDialog.TYPE_INFO);
        d.setCancelable(false);
        d.setTitle(mActivity.getString(R.string.breaktime));
        d.setMessage(mActivity.getString(R.string.question_breaktime_stop));
        	
        d.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// odoslem messgage
				mBoundService.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_BREAKTIME_STOP), true);
	            dialog.dismiss();
			}
        });
        return d;
    }
    
    public Dialog createDialogHelp() {
    	// Kept in a field so that both the OK button and onFinish can dismiss it.
    	dialogHelp = new Dialog(mActivity, android.R.style.Theme);
    	View view = mInflater.inflate(R.layout.dialog_help, null);
    	
    	WebView webView = (WebView) view.findViewById(R.id.webView);
    	Button btnOk = (Button) view.findViewById(R.id.btnOk);
    	
    	webView.setInitialScale(100);
    	// The page is requested with the device IMEI and the ids of the logged-in car and driver
    	// as query parameters.
    	webView.loadUrl("https://orders.example/?imei=" + MyAppUtils.getIMEI() + "&idvozidla=" + MyAppUtils.getLoggedInCar() + "&idvodica=" + MyAppUtils.getLoggedInDriver());
    	webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    	
    	WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	
    	btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelp.dismiss();
			}
        });
    	
    	dialogHelp.setTitle(mActivity.getString(R.string.help));
    	dialogHelp.setContentView(view);
    	dialogHelp.setCancelable(true);
    	
    	return dialogHelp;
    }
    
    @Override
    public void onPageSelected() {
    	// Both counts are read from the database again each time the page is selected, so the
    	// button titles stay current.
    	super.onPageSelected();
    	
    	refreshJobsTitle();
    	refreshOrdersTitle();
    }
    
    /**
     * vypocita pocet jobov a vypise ho na title buttonu
     */
    public void refreshJobsTitle() {
        int jobCount = MyApp.mDbHelper.getTableJobs().getJobCount();
        btnJobs.setText(mActivity.getText(R.string.jobs) + " (" + jobCount + ")");
    }
    
    /**
     * vypocita pocet objednavok a vypise ho na title buttonu
     */
    public void refreshOrdersTitle() {
    	int orderCount = MyApp.mDbHelper.getTableOrders().getOrderCount();
        btnOrders.setText(mActivity.getText(R.string.orders) + " (" + orderCount + ")");
    }
    
    @Override
    public void onFinish() {
    	super.onFinish();
    	
    	// After these are cleared, setIconOn/Off/Denied and setEnabled find no button and do
    	// nothing.
    	iconsOn.clear();
    	iconsOff.clear();
    	iconsDenied.clear();
    	buttons.clear();
    	if(dialogHelp != null) dialogHelp.dismiss();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
    	// An id not handled here returns null.
    	Dialog d = null;
    	String msg;
    	
    	switch (id) {
	        case MainActivity.DIALOG_JOB_FOUND:
	        	msg = mActivity.getText(R.string.job_found).toString();
	        	d = new MyDialog(mActivity, msg, MyDialog.TYPE_WARNING);
	            break;
	        case MainActivity.DIALOG_BREAKTIME_START: // ziskam dialog na overovanie prehlasenia zaciatku prestavky
	        	d = createDialogBreakTimeStart();
	            break;
	        case MainActivity.DIALOG_BREAKTIME_STOP: // ziskam dialog s oznamom ze som na prestavke
	        	d = createDialogBreakTimeStop();
	        	break;
	        case MainActivity.DIALOG_HELP: // ziskam dialog s helpom
	        	d = createDialogHelp();
	        	break;
	        default:
	        	break;
        }

        return d;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// The item ids reuse page constants, so onOptionsItemSelected can compare them directly
    	// with PAGE_BUSY and PAGE_BREAK.
    	menu.add(0, PAGE_BUSY, 0, R.string.busy);
    	menu.add(0, PAGE_BREAK, 0, R.string.breaktime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == PAGE_BUSY) openPage(PAGE_BUSY, null); // obsadeny bez zakazky
    	if (item.getItemId() == PAGE_BREAK) mActivity.showDialog(MainActivity.DIALOG_BREAKTIME_START, null); // zaciatok prestavky
    	// Returns false for every item, including the two handled above.
    	return false;
    }

    public void setIconOn(int pageId) {
    	// A page id with no button is ignored; a button whose key is missing from iconsOn gets
    	// drawable 0, that is, no top icon.
    	Button b = buttons.get(pageId);
    	if (b != null) b.setCompoundDrawablesWithIntrinsicBounds(0, iconsOn.get(pageId), 0, 0);
    }
    
    public void setIconOff(int pageId) {
    	Button b = buttons.get(pageId);
    	if (b != null) b.setCompoundDrawablesWithIntrinsicBounds(0, iconsOff.get(pageId), 0, 0);
    }
    
    public void setIconDenied(int pageId) {
    	Button b = buttons.get(pageId);
    	if (b != null) b.setCompoundDrawablesWithIntrinsicBounds(0, iconsDenied.get(pageId), 0, 0);
    }
    
    public void setEnabled(int pageId, boolean enabled) {
    	// Disabling is separate from the denied icon and does not change which icon is shown.
    	Button b = buttons.get(pageId);
    	if (b != null) b.setEnabled(enabled);
    }
}
