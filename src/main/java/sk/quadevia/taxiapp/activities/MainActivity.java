/*
 * Runs the main screen: a ViewPager of closable pages (menu, jobs, orders, messages and others)
 * that reacts to in-process broadcasts from the bound LocalService and to the driver's buttons.
 * onCreate rebuilds or creates the pages, registers every receiver and starts the idle-brightness
 * loop. Once the service binds, onServiceIsConnected gives it to each page, and openPage does the
 * same for pages opened later. Most receivers bring the app forward, refresh the status icon and
 * page titles, open a page, or pass order events to pages that implement IOrderEvents. A page
 * chosen while the activity is in the background is kept in requestOpenPageId and opened in
 * onStart. onLogout undoes the startup side effects and ends the session.
 */
package sk.quadevia.taxiapp.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Debug;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import sk.quadevia.taxiapp.IGpsDisplay;
import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyPageTitle;
import sk.quadevia.taxiapp.MyPagerAdapter;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.PreferenceUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Adress;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.domain.StandOrder;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.pages.IOrderEvents;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.pages.PageBusy;
import sk.quadevia.taxiapp.pages.PageComposeMessage;
import sk.quadevia.taxiapp.pages.PageDispatchers;
import sk.quadevia.taxiapp.pages.PageJobs;
import sk.quadevia.taxiapp.pages.PageLog;
import sk.quadevia.taxiapp.pages.PageMenu;
import sk.quadevia.taxiapp.pages.PageMessages;
import sk.quadevia.taxiapp.pages.PageOrders;
import sk.quadevia.taxiapp.pages.PagePreferences;
import sk.quadevia.taxiapp.pages.PageStands;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MainActivity extends BindServiceActivity implements IMainActivity,
        IGpsDisplay {

    /**
     * The menu page, created first and kept for the activity's life; openPage and closePage switch
     * its icons, so it must be set before either is called.
     */
    private PageMenu mPageMenu;
    /**
     * Saved-state keys: the index of the visible page, the ids of the open pages in pager order,
     * and the per-page bundles, which line up index for index with those ids.
     */
    private static final String SAVED_ACTUAL_PAGE = "actual_page";
    private static final String SAVED_OPENED_PAGES = "opened_pages";
    private static final String SAVED_OPENED_PAGES_DATA = "opened_pages_data";
    private MyPageTitle mPageTitle;
    private ViewPager mViewPager;
    private MyPagerAdapter mPagerAdapter;
    /**
     * Per-page state bundles restored from saved state and handed to the adapter in onCreate; null
     * on a fresh start.
     */
    private Bundle[] mPagesData;
    private Button btnStatus;
    private Button btnAutoAcceptance;
    private Button btnExit;
    private Button btnPrev;
    private View btnNext;
    private Button btnTest;
    private ImageView imgLocker;
    private TextView txtGps;

    /**
     * Request code for the job confirmation screen; onActivityResult uses it to pick which page
     * opens on the next onStart.
     */
    private static final int REQUEST_OPEN_PAGE_JOBS = 1;
    private static final int REQUEST_ENABLE_BLUETOOTH = 30;

    /**
     * Dialog ids that onCreateDialog does not handle itself go to the pager adapter, so pages
     * build their own dialogs under this shared numbering.
     */
    public static final int DIALOG_NAVIGATION_NOT_FOUND = 1;
    public static final int DIALOG_QUIT_APPLICATION = 2;
    public static final int DIALOG_PROVIDERS_NOT_FOUND = 3;
    public static final int DIALOG_JOB_FOUND = 4;
    public static final int DIALOG_SENT_MESSAGE_PREVIEW = 5;
    public static final int DIALOG_BUSY_CANCEL_QUESTION = 6;
    public static final int DIALOG_PASSWORD = 8;
    public static final int DIALOG_CHANGE_PASSWORD1 = 9;
    public static final int DIALOG_CHANGE_PASSWORD2 = 10;
    public static final int DIALOG_STAND_REJECT_JOB = 11;
    public static final int DIALOG_MESSAGE_TEMPLATES = 12;
    public static final int DIALOG_WARNING_SERVER_DISCONNECTED = 13;
    public static final int DIALOG_BREAKTIME_START = 14;
    public static final int DIALOG_BREAKTIME_STOP = 15;
    public static final int DIALOG_HELP = 16;
    public static final int DIALOG_JOB_DONE = 17;
    public static final int DIALOG_BUSY_DONE = 18;
    public static final int DIALOG_ACCEPT_ORDER = 19;
    public static final int REQUEST_GET_DISPATCHERS= 20;
     
    /**
     * Intent extras for a one-time dialog shown from onCreate: its text and its MyDialog type,
     * which defaults to 0.
     */
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";

    /**
     * Extras read by the forced-logout receiver: whether to wipe stored drivers and cars, and
     * whether the service should stop at once.
     */
    public static final String EXTRA_DEVICE_ID_CHANGED = "device_id_changed";
    public static final String EXTRA_STOP_IMEDIATELLY = "stop_imediatelly";
    
    /**
     * Only one stand-order dialog is kept; a new broadcast dismisses the old one before showing
     * the next.
     */
    private MyDialog dialogOrderOnStand;
    /**
     * Stand arrival dialog, rebuilt by createDialogPositionStatus on each service connection and
     * retitled by the position-status receiver.
     */
    private Dialog dialogPositionStatus;

    /* Future activities */
    private Integer requestOpenPageId = null;

    /**
     * Time of the last touch, set at construction so the one-minute idle count starts when the
     * activity is created.
     */
    private long lastInteraction = MyAppUtils.now();
    
    /**
     * Event - kliknutie na tlacidlo EXIT.
     */
    private View.OnClickListener mOnExitClickListener = new View.OnClickListener() {
        // The result depends on which page is visible: the menu asks to quit, or to cancel busy
        // status; the busy page asks to cancel; any other page is closed.
        public void onClick(View arg0) {

            MyPage page;

            switch (mPagerAdapter.getPage(mPageTitle.getActualPage())
                    .getId()) {

                case MyPage.PAGE_MENU:
                    // A busy car cannot quit from the menu directly; the busy page is brought up
                    // first and the cancel question shows over it.
                    if (MyAppUtils.isCarBusy()) {
                        openPage(MyPage.PAGE_BUSY, null);
                        showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
                    } else {
                        showDialog(DIALOG_QUIT_APPLICATION, null);
                    }
                    break;

                case MyPage.PAGE_BUSY:
                    showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
                    break;

                default:
                    // Closing the visible page leaves the pager on a neighbour, and closePage
                    // tells that page it is now selected.
                    page = mPagerAdapter.getPage(mPageTitle.getActualPage());
                    closePage(page.getId());
                    break;
            }
        }
    };

    /**
     * Kliknutie na tlacidlo "Vlavo"
     */
    private View.OnClickListener mOnPrevPageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Does nothing on the first page, so the index never goes negative.
            if (mPageTitle.getActualPage() > 0) {
                mViewPager.setCurrentItem(mPageTitle.getActualPage() - 1, true);
            }
        }
    };

    /**
     * Kliknutie na tlacidlo "Vpravo"
     */
    private View.OnClickListener mOnNextPageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPageTitle.getActualPage() < mPagerAdapter.getCount()) {
                mViewPager.setCurrentItem(mPageTitle.getActualPage() + 1, true);
            }
        }
    };
    
    private View.OnClickListener mOnTestClickListener = new View.OnClickListener() {
        // Sends a system-wide, not local, payment broadcast with fixed values (id 1, price 25.0,
        // distance 10.0), so components outside this activity can be exercised from the test
        // button.
        public void onClick(View v) {
            Intent intent = new Intent("sk.quadevia.taxiapp.CUSTOMER_PAYMENT");
            intent.putExtra("id", 1L);
            intent.putExtra("price", 25.0);
            intent.putExtra("distance", 10.0);
            sendBroadcast(intent);

        }
    };

    /**
     * Udalosti vyvolane telefonom (blokovanie prichadzajucich hovorov).
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the ringing state is handled; call answered and idle states pass through
            // unchanged.
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    MyApp.mLog.writeln(
                            "Prichadzajuci hovor - blokovany",
                            MyLog.WARNING);
                    // Reaches the hidden telephony interface through reflection and calls endCall
                    // on it; any failure, such as the method not being found, is only logged, and
                    // the call keeps ringing.
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        Class<?> c = Class.forName(telephonyManager.getClass()
                                .getName());
                        Method m = c.getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        ITelephony telephonyService = (ITelephony) m
                                .invoke(telephonyManager); // ITelephony
                        ITelephony.class.getMethod("endCall").invoke(telephonyService);
                    } catch (Exception e) {
                        MyApp.mLog.writeln(e.getMessage(),
                                MyLog.ERROR);
                    }
                    break;
            }
        }
    };

    /**
     * Udalost - spojenie na server nie je dostupny.
     */
    private BroadcastReceiver receiverWarningServerDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // During an active call the app is not pulled to the front, but the warning dialog is
            // still queued so it is seen on return.
            if(!MyAppUtils.isCallActive()) {
	            Intent newIntent = MyAppUtils.getMainIntent();
	            MyApp.mContext.startActivity(newIntent);
            }
            // showDialog caches this dialog; the device-accepted receiver removes it so it can be
            // shown again on the next disconnect.
            showDialog(DIALOG_WARNING_SERVER_DISCONNECTED, null);
        }
    };

    /**
     * Udalost - server vratil platny cas.
     */
    private BroadcastReceiver receiverServerTimeUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The licence check runs against the server's time, not the device clock, so the date
            // must be set before decrypt.
            MyApp.mEncryption
                    .setActualDate(MyAppUtils.getServerTime());
            try {
                MyApp.mEncryption.decrypt(
                        MyAppUtils.getIMEI(),
                        MyAppUtils.getLicenseKey());
                // An expired licence or any decryption error logs the driver out; the false
                // argument lets the service stop in its normal way rather than at once.
                if (MyApp.mEncryption.isDateExpired()) {
                    onLogout(false);
                }
            } catch (Exception e) {
                MyApp.mLog.writeln(e.getMessage(),
                        MyLog.ERROR);
                onLogout(false);
            }
        }
    };

    /**
     * Udalost - GPS neaktivna.
     */
    private BroadcastReceiver receiverProvidersDisabled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDialog(DIALOG_PROVIDERS_NOT_FOUND, null);
        }
    };

    private BroadcastReceiver receiverStandRejectJob = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDialog(DIALOG_STAND_REJECT_JOB, null);
        }
    };

    /**
     * Udalost - vodic uspesne prihlaseny na zariadenie.
     */
    private BroadcastReceiver receiverDeviceAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // removeDialog rather than dismissDialog, so the cached server-disconnected warning is
            // also dropped.
            MainActivity.this.removeDialog(DIALOG_WARNING_SERVER_DISCONNECTED);
        }
    };

    /**
     * Udalost - vodic sa nepodarilo prihlasenie na zariadenie.
     */
    private BroadcastReceiver receiverDeviceNotAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike onLogout, the OK button logs the service out directly with an immediate stop
            // and finishes, skipping the Bluetooth, telephony and backup steps.
            MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.LOGIN_DENIED);
            MyDialog dialog = MyAppUtils.createLoginDeniedDialog(MainActivity.this);
            dialog.setPositiveButton(getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                    	    MainActivity.this.mBoundService.onLogout(true);
                    	    finish();
                        }
                    });
            dialog.show();
        }
    };

    private BroadcastReceiver receiverNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // New-message, job, order and forced-logout broadcasts are ignored while no driver is
            // logged in.
            if(LocalService.isLoggedIn()) {
	    	    if(!MyAppUtils.isCallActive()) {
		        	Intent newIntent = MyAppUtils.getMainIntent();
		        	MyApp.mContext.startActivity(newIntent);
	            }
	            Intent intentPreview = new Intent(MainActivity.this,
	                    MessagePreviewActivity.class);
	            // The two flags are distinct bits, so adding them gives the same value as OR-ing
	            // them; an existing preview screen is reused and brought forward.
	            intentPreview
	                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(intentPreview);
            }
        }
    };

    private BroadcastReceiver receiverSentMessageDelivered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(LocalService.isLoggedIn()) {
	            // The extras must be present; getExtras would be null otherwise and the lookup
	            // would throw.
	            String textMessage = intent.getExtras().getString("message");
	            String dispatcher = intent.getExtras().getString("name");
	            
	            String content = getText(R.string.delivered_to_dispatcher)+" ("+dispatcher+") : "+textMessage;
	            // Writes the text into the shared MESSAGE_24 entry before showing it, so that
	            // entry always holds the most recent delivery text.
	            MyApp.MyMessage.MESSAGE_24.setMessage(content);
	            MyToast.makeText(context, MyApp.MyMessage.MESSAGE_24).show();
            }
        }
    };

    private BroadcastReceiver receiverNewJob = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Logged before the login check so that ignored jobs still show up in the log.
        	MyApp.mLog.writeln("Prisla udalost: 'NOVA ZAKAZKA'",MyLog.WARNING);
            if(!LocalService.isLoggedIn()) {
            	MyApp.mLog.writeln("Vozidlo nie je prihlasene, preto zakazku ignorujeme.",MyLog.WARNING);
            }
            else {
	    	    if(!MyAppUtils.isCallActive()) {
		        	Intent newIntent = MyAppUtils.getMainIntent();
		        	MyApp.mContext.startActivity(newIntent);
	            }
	            Intent intentConfirmation = null;
	
	            // The speech-recognition variant of the confirmation screen replaces the touch one
	            // when that preference is on.
	            Class<?> clazz = JobConfirmationActivity.class;
	            if (MyAppUtils.isSpeechRecognizerOn()) {
	                clazz = JobConfirmationActivitySTT.class;
	            }
	            // In test mode a TestTask handles the job with the bound service, and no
	            // confirmation screen opens.
	            if(MyAppUtils.isTestOn()) {
	            	new TestTask(MainActivity.this,mBoundService, intent).start();
	            }
	            else {
		            intentConfirmation = new Intent(MainActivity.this, clazz);
		            intentConfirmation
		                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		            // All job extras from the broadcast are passed on, and the result comes back
		            // in onActivityResult under REQUEST_OPEN_PAGE_JOBS.
		            intentConfirmation.putExtras(intent.getExtras());
		            MainActivity.this
		                    .startActivityForResult(intentConfirmation, REQUEST_OPEN_PAGE_JOBS);
	            }
            }
        }
    };

    private BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(LocalService.isLoggedIn()) {
	            // Read but not used by the steps that follow.
	            long messageServerId = intent.getExtras().getLong("server_id");
	
	                // Ak uz neostala ziadna zakazka ...
	                if (MyApp.mDbHelper.getTableJobs().getJobCount() == 0) {
	                    // Oznamime serveru, ze zakazka UZ NEBOLA PRIJATA !
	                    MainActivity.this.mBoundService.sendMessage(
	                            OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);
	                }
	                // The jobs title is refreshed whether or not other jobs remain.
	                mPageMenu.refreshJobsTitle();
	
	                // MsgJobCanceled has already cleared the active job id; its message tells which was canceled
	                if (getText(R.string.active_job_canceled).toString().equals(intent.getStringExtra("message"))) {
                        MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_6)
                            .show();
	                }
                    else {
	                        MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5)
                                .show();
	                }
	
	                // Cancelling a job moves the car's position status to out of stand, then
	                // refreshStatus redraws the status icon.
	                MainActivity.this.mBoundService
	                        .setStatusPosition(LocalService.POS_STATUS_STAND_OUT);
	                refreshStatus();
            }
        }
    };

    /**
     * Udalost - rezervovana zakazka. Zmena stavu.
     */
    private BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the status icon changes; pages are not told of the reservation.
            refreshStatus();
        }
    };

    /**
     * Udalost - zakazka odoslana vodicovi.
     */
    private BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    	    // As in the other receivers, the app is not brought forward while a call is in
    	    // progress.
    	    if(!MyAppUtils.isCallActive()) {
	        	Intent newIntent = MyAppUtils.getMainIntent();
	        	MyApp.mContext.startActivity(newIntent);
            }
            mPageMenu.refreshJobsTitle();
            refreshStatus();

            // Ak je zapnute automaticke potvrdzovanie, tak
            // otvorime pred-obrazovku pre stlacenie tlacidla START.
            if (intent.getBooleanExtra("autoAcceptance", false)) {
                openPage(MyPage.PAGE_JOBS, null);
            }
            
            // Spustit jazdu
            LocalService.mRide.stop(); // Ak by bola aktivna
            // The ride starts from the last known location, which may be older than the moment of
            // acceptance.
            LocalService.mRide.start(MyAppUtils.getLastLocation());
        }
    };

    /*
     * Udalost - vodic bol automaticky odhlaseny zo systemu.
     */
    private BroadcastReceiver receiverForceLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        if(LocalService.isLoggedIn()) {
	            boolean isDeviceIdChanged = intent.getExtras().getBoolean(
	                    EXTRA_DEVICE_ID_CHANGED);
	            boolean stopImediatelly = intent.getExtras().getBoolean(
	                    EXTRA_STOP_IMEDIATELLY);
	
	            // A changed device id means the stored driver and car rows no longer apply, so
	            // both tables are cleared before logout.
	            if (isDeviceIdChanged) {
	                MyApp.mDbHelper.deleteAll("drivers");
	                MyApp.mDbHelper.deleteAll("cars");
	            }
	
	            // finish is called before onLogout, which calls finish again at its end; the
	            // immediate-stop flag goes through to the service.
	            finish();
	            onLogout(stopImediatelly);
	        }
        }
    };

    /**
     * Udalost - nova objednavka
     */
    private BroadcastReceiver receiverNewOrder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(LocalService.isLoggedIn()) {
	            if(!MyAppUtils.isCallActive()) {
		        	Intent newIntent = MyAppUtils.getMainIntent();
		        	MyApp.mContext.startActivity(newIntent);
	            }
	            // Brightness goes to half so the new order is visible even if the idle task has
	            // dimmed the screen.
	            setBrightness(0.5f);
	            // Defaults to -1 when missing; the value names the cached audio file, so a missing
	            // id gives "-1.mp3".
	            long messageServerId = intent.getLongExtra("server_id", -1);
	            String source = intent.getStringExtra("place_from");
	            final Adress adress = new Adress(source);
	            // An address carrying a URL is played from downloaded audio: the new-order sound
	            // first, then the file. A failed download logs the URL and shows an error toast.
	            // Without a URL, the address is spoken through TTS.
	            if(adress.containsUrl()) {
	                DownloadTask downloadTask = new DownloadTask(adress.getUrl(), messageServerId+".mp3") {
	                    protected void onDone(File file) {
	                        super.onDone(file);
                            MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_ORDER);
	                        if(file!=null) {
                                MyAppSoundUtils.playSoundViaTTS("[PlaceFrom]", file.getAbsolutePath(), 0L, 0, null);
	                        }
	                        else { // Chyba stiahnutia audia
	                            MyApp.mLog.writeln("Nepodarilo sa stiahnut subor "+adress.getUrl(), MyLog.WARNING);
                                MyToast.makeText(MainActivity.this, R.string.error).show();
	                        }
	                    };
	                };
	                downloadTask.execute();
	            }
                else {
                    MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_ORDER);
                    MyAppSoundUtils.speak(adress.getTTS());
                }
                // The orders page is opened, or refreshed if already open, before pages get the
                // event, so PageOrders exists when onNewOrder runs.
                mPageMenu.refreshOrdersTitle();
                openPage(MyPage.PAGE_ORDERS, null);
                // Page callbacks run only once the service is bound and the adapter has built its
                // pages; before that the event reaches only the title and the open page.
                if (isServiceConnected() && mPagerAdapter.isInitialized()) {
                    for (MyPage page : mPagerAdapter.getPages()) {
                        if(page instanceof IOrderEvents) ((IOrderEvents)page).onNewOrder();
                    }
                }
            }
        }
    };
    
    /**
     * Udalosti - nove objednavky
     */
    private BroadcastReceiver receiverNewOrders = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        if(LocalService.isLoggedIn()) {
	            if(!MyAppUtils.isCallActive()) {
		        	Intent newIntent = MyAppUtils.getMainIntent();
		        	MyApp.mContext.startActivity(newIntent);
	            }
	            // Same pattern as a single new order, but only the refresh sound plays; no address
	            // is announced.
	            setBrightness(0.5f);
                MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.ORDERS_REFRESH);
                mPageMenu.refreshOrdersTitle();
                openPage(MyPage.PAGE_ORDERS, null);
                if (isServiceConnected() && mPagerAdapter.isInitialized()) {
                    for (MyPage page : mPagerAdapter.getPages()) {
                        if(page instanceof IOrderEvents) ((IOrderEvents)page).onNewOrders();
                    }
                }
	        }
        }
    };

    /**
     * Udalost - rezervovana objednavka
     */
    private BroadcastReceiver receiverOrderReserved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the orders title and order-aware pages change; no page is opened.
            if (LocalService.isLoggedIn()) {
                mPageMenu.refreshOrdersTitle();
                if (isServiceConnected() && mPagerAdapter.isInitialized()) {
                    for (MyPage page : mPagerAdapter.getPages()) {
                        if (page instanceof IOrderEvents) {
                            ((IOrderEvents) page).onOrderReserved();
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Udalost - objednavka prijata
     */
    private BroadcastReceiver receiverOrderAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pages learn of accepted and deleted orders only under the same service and adapter
            // checks; no title is refreshed here.
            if (LocalService.isLoggedIn() && isServiceConnected()
                    && mPagerAdapter.isInitialized()) {
                for (MyPage page : mPagerAdapter.getPages()) {
                    if (page instanceof IOrderEvents) {
                        ((IOrderEvents) page).onOrderAccepted();
                    }
                }
            }
        }
    };
    
    /**
     * Udalost - objednavky vymazane
     */
    private BroadcastReceiver receiverOrderDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocalService.isLoggedIn() && isServiceConnected()
                    && mPagerAdapter.isInitialized()) {
                for (MyPage page : mPagerAdapter.getPages()) {
                    if (page instanceof IOrderEvents) {
                        ((IOrderEvents) page).onOrdersDeleted();
                    }
                }
            }
        }
    };
    
    /**
     * Udalost - zrusena objednavka
     */
    private BroadcastReceiver receiverOrderCanceled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocalService.isLoggedIn()) {
                mPageMenu.refreshOrdersTitle();
                if (isServiceConnected() && mPagerAdapter.isInitialized()) {
                    for (MyPage page : mPagerAdapter.getPages()) {
                        if (page instanceof IOrderEvents) {
                            ((IOrderEvents) page).onOrderCanceled();
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver receiverPositionStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            if(status==LocalService.POS_STATUS_STAND_IN) {
                if(mBoundService!=null && mBoundService.getActiveStand()!=null) {
                    // dialogPositionStatus is first built in onServiceIsConnected, which has run
                    // once mBoundService is set.
                    dialogPositionStatus.setTitle(mBoundService.getActiveStand().getName()+" "+MyDateUtils.dateFormatTime.format(new Date()));
                }
                refreshStatus();
                // The dialog shows only when the sender asks for it and the dialog has been built.
                boolean showDialog = intent.getBooleanExtra("showDialog", false);
                if(showDialog && dialogPositionStatus!=null) {
                    // Counts as a touch: it resets the idle timer and restores the brightness so
                    // the stand dialog is readable.
                    onUserInteraction();
                    dialogPositionStatus.show();
                }
            }
            else if(status==LocalService.POS_STATUS_STAND_OUT) {
                // Leaving the stand closes an open arrival dialog before the icon is redrawn.
                if(dialogPositionStatus!=null) dialogPositionStatus.dismiss();
                refreshStatus();
            }
        }
    };
    
    private BroadcastReceiver receiverOrderOnStand = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is iterated without a null check, so the broadcast must carry it under this
            // key.
            Collection<StandOrder> standOrder = intent.getParcelableArrayListExtra("sk.quadevio.nca.messages.StandOrder");
            String s = "";
            // Each entry becomes one line with a markup break, e.g. order 2 for car "AB" gives "2.
            // AB<br>".
            for(StandOrder so : standOrder) {
                s += so.getOrder()+". "+so.getCarName()+"<br>";
            }
            if(dialogOrderOnStand != null) dialogOrderOnStand.dismiss();
            dialogOrderOnStand = new MyDialog(MainActivity.this, s, MyDialog.TYPE_INFO);
            dialogOrderOnStand.show();
            // The dialog counts as activity, which keeps the idle task from dimming the screen
            // under it.
            onUserInteraction(); // Prevent idle
        }
    };

    /**
     * Udalost - prichadzajuci hovor
     */
    private BroadcastReceiver receiverCallReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The number is reported to the server only when present; LocationActivity and the
            // main screen are then started whether or not a driver is logged in.
            String number = null;
            if (intent != null)
                number = intent.getStringExtra("number");
            if (number != null)
                mBoundService.sendMessage(OutgoingMessageUtils.getMessageCallReceived(number), true);

            Intent intentLocation = new Intent(MainActivity.this,
                    LocationActivity.class);
            MainActivity.this.startActivity(intentLocation);

    	    Intent newIntent = MyAppUtils.getMainIntent();
    	    MyApp.mContext.startActivity(newIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With this flag set, another instance already holds the task, so this one stops before
        // any views, receivers or the idle loop are set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            MyApp.mLog.writeln("Prevencia proti spusteniu dalsej instancie", MyLog.WARNING);
            this.finish(); // Don't open another copy of activity.
            return;
        }
        
        // Logs native heap and Java heap use at start-up.
        memoryInfo();
        
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainActivity.super.setContentView(R.layout.main);

        // Marks the main screen as running; onLogout clears the mark.
        MyAppUtils.saveMainActivityRunning(true);

        MyApp.mLog.writeln("MainActivity: onCreate ("+(mScreenOrientation==Configuration.ORIENTATION_LANDSCAPE?"Landscape":"Portrait")+")", MyLog.NONE);
        imgLocker = (ImageView) findViewById(R.id.imgLocker);
        imgLocker.setHapticFeedbackEnabled(false);
        txtGps = (TextView) findViewById(R.id.txtGps);
        btnStatus = (Button) findViewById(R.id.btnStatus);
        btnAutoAcceptance = (Button) findViewById(R.id.btnAutoAcceptance);
        btnExit = (Button) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(mOnExitClickListener);
        btnPrev = (Button) findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(mOnPrevPageClickListener);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(mOnNextPageClickListener);
        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(mOnTestClickListener);

        // The status button opens the stand dialog only when a stand is active and the dialog is
        // not already showing; dialogPositionStatus exists once the service has connected.
        btnStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mBoundService!=null && mBoundService.getActiveStand()!=null) {
                    if(!dialogPositionStatus.isShowing()) {
                        dialogPositionStatus.show();
                    }
                }
            }
        });

        int actualPage = 0;
        mPagerAdapter = new MyPagerAdapter();
        // Pages are rebuilt in their saved order so the saved page index and bundles still line
        // up; the menu page is picked out while rebuilding.
        if (savedInstanceState != null) {
            actualPage = savedInstanceState.getInt(SAVED_ACTUAL_PAGE);
            int[] pagesId = savedInstanceState.getIntArray(SAVED_OPENED_PAGES);
            for (int i = 0; i < pagesId.length; i++) {
                MyPage page = createPage(pagesId[i]);
                if (pagesId[i] == MyPage.PAGE_MENU)
                    mPageMenu = (PageMenu) page;
                mPagerAdapter.addPage(page);
            }
            // The instanceof check keeps mPagesData null when the saved array is missing or of
            // another type.
            if (savedInstanceState.getParcelableArray(SAVED_OPENED_PAGES_DATA) instanceof Bundle[])
                mPagesData = (Bundle[]) savedInstanceState
                        .getParcelableArray(SAVED_OPENED_PAGES_DATA);
        }
        else {
            // Relies on id 0 producing the menu page in createPage; any other page type would make
            // the cast throw.
            mPageMenu = (PageMenu)createPage(0);
            mPagerAdapter.addPage(mPageMenu);
        }
        
        // Pripoj strankovaci komponent
        mViewPager = (ViewPager) MainActivity.super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mPageTitle = new MyPageTitle(mViewPager, this);
        mPageTitle.setActualPage(actualPage);

        // Page data must be set before createPages so restored pages start from their saved
        // bundles.
        mPagerAdapter.setPagesData(mPagesData);
        mPagerAdapter.createPages();

        // A static one-shot flag, so help shows on the first main screen after it is set, not on
        // each recreation.
        if (MyAppUtils.showHelp) {
            MyAppUtils.showHelp = false;
            showDialog(DIALOG_HELP, null);
        }

        // Registered only under this permission; onDestroy unregisters under the same check, so
        // the two must stay in step.
        if(MyApp.mEncryption.hasPermission(512L)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiverNewMessage,
                    new IntentFilter("sk.quadevio.nca.messages.NewMessage"));
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process; each receiver
        // registered here is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverDeviceAccepted,
                new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverDeviceNotAccepted,
                new IntentFilter("sk.quadevio.nca.messages.DeviceNotAccepted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverProvidersDisabled,
                new IntentFilter(
                        "sk.quadevio.nca.service.ProvidersDisabled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverJobAccepted,
                new IntentFilter(
                        "sk.quadevio.nca.messages.JobAccepted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverJobCanceled,
                new IntentFilter(
                        "sk.quadevio.nca.messages.JobCanceled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverJobReserved,
                new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverNewJob,
                new IntentFilter("sk.quadevio.nca.messages.NewJob"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverNewOrder,
                new IntentFilter("sk.quadevio.nca.messages.NewOrder"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverNewOrders,
                new IntentFilter("sk.quadevio.nca.messages.NewOrders"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverSentMessageDelivered,
                new IntentFilter(
                        "sk.quadevio.nca.messages.SentMessageReceived"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverServerTimeUpdated,
                new IntentFilter(
                        "sk.quadevio.nca.messages.ServerTimeUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverStandRejectJob,
                new IntentFilter(
                        "sk.quadevio.nca.messages.StandRejectJob"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverForceLogout,
                new IntentFilter("sk.quadevio.nca.messages.ForceLogout"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverOrderReserved,
                new IntentFilter(
                        "sk.quadevio.nca.messages.OrderReserved"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverOrderAccepted,
                new IntentFilter(
                        "sk.quadevio.nca.messages.OrderAccepted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverOrderDeleted,
                new IntentFilter(
                        "sk.quadevio.nca.messages.OrdersDeleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverOrderCanceled,
                new IntentFilter(
                        "sk.quadevio.nca.messages.OrderCanceled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverWarningServerDisconnected, new IntentFilter(
                        "sk.quadevio.nca.service.WarningServerDisconnectedEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverPositionStatus, new IntentFilter(
                        "sk.quadevio.nca.messages.PositionStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverOrderOnStand, new IntentFilter(
                        "sk.quadevio.nca.messages.OrderOnStand"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverCallReceived, new IntentFilter("sk.quadevia.taxiapp.CALL_RECEIVED"));
	    MyApp.mLog.writeln("Udalosti hlavnej aktivity zaregistrovane", MyLog.NONE);

        /* Chcem zastavit prijem hovorov ? */
        if (MyAppUtils.isBlockingIncommingCallsOn()) {
            try {
                TelephonyManager telephonymanager = (TelephonyManager) this
                        .getSystemService(TELEPHONY_SERVICE);
                telephonymanager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
            }
        }
        
        /* Zapnut Bluetooth ? */
        if(MyAppUtils.isBluetoothOnStartup()) {
            // Turns Bluetooth on at start when the preference asks for it; onLogout may turn it
            // off again.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.enable();
        }

        // The message shows once: the extra is then set to "", which the trimmed-length check
        // rejects when the activity is recreated with the same intent.
        if (getIntent().getStringExtra(EXTRA_MESSAGE) != null
                && getIntent().getStringExtra(EXTRA_MESSAGE).trim().length() > 0) {
            MyDialog d = new MyDialog(MainActivity.this,
                    getIntent().getStringExtra(EXTRA_MESSAGE), getIntent().getIntExtra(EXTRA_MESSAGE_TYPE, 0));
            getIntent().putExtra(EXTRA_MESSAGE, "");
            d.show();
        }
        
        // With no jobs but waiting orders, the orders page is queued for onStart rather than
        // opened here.
        if (MyApp.mDbHelper.getTableJobs().getJobCount() == 0 && MyApp.mDbHelper.getTableOrders().getOrderCount() > 0) {
            requestOpenPageId = MyPage.PAGE_ORDERS;
        }
        
        // Starts the brightness loop on the handler inherited from the base activity; it reposts
        // itself every ten seconds.
        mHandler.post(idleTask);
    }

    @Override
    protected void onDestroy() {
    	MyApp.mLog.writeln("MainActivity: onDestroy",MyLog.NONE);
    	
    	// Open dialogs are dismissed so they do not outlive the activity's window.
    	if(dialogPositionStatus!=null) dialogPositionStatus.dismiss();
    	if(dialogOrderOnStand!=null) dialogOrderOnStand.dismiss();

        // Mirrors the registrations in onCreate one for one; a receiver left registered would keep
        // this destroyed activity in memory.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverDeviceAccepted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverDeviceNotAccepted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverProvidersDisabled);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverJobAccepted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverJobCanceled);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverJobReserved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverNewJob);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverNewOrder);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverNewOrders);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverSentMessageDelivered);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverServerTimeUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverStandRejectJob);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverForceLogout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverOrderAccepted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverOrderDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverOrderReserved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverOrderCanceled);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverWarningServerDisconnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverPositionStatus);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverOrderOnStand);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiverCallReceived);
        if(MyApp.mEncryption.hasPermission(512L)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    receiverNewMessage);
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        MyApp.mLog.writeln("Udalosti hlavnej aktivity odregistrovane", MyLog.NONE);

        if (mPagerAdapter != null) { // null when onCreate finished a copy brought to the front
            mPagerAdapter.finish();
            mPagerAdapter = null;
            mViewPager.removeAllViews(); // Important not to point on fields in a
                                         // destroyed activity
            mViewPager.destroyDrawingCache();
            mViewPager = null;
            mPageMenu = null;
        }
        super.onDestroy();
        MyApp.mLog.writeln("Aplikacia ukoncena", MyLog.INFO);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Stored brightness is on a 0–20 scale; e.g. a stored 10 gives 10 / 20.0f = 0.5f of full
        // brightness.
        setBrightness(MyAppUtils.getBrightness() / 20.0f);
        super.onResume();
    }

    @Override
    protected void onStart() {
        MyApp.mLog.writeln("App: onStart", MyLog.NONE);

        // Recreates the app-wide text-to-speech engine if it was released while the screen was
        // away.
        if(MyApp.mTTS==null) MyApp.getInstance().createTTS();

        // A page queued by onCreate or onActivityResult is opened once and cleared; otherwise the
        // titles are redrawn.
        if (requestOpenPageId != null) {
            openPage(requestOpenPageId, null);
            requestOpenPageId = null;
        } else {
            mPageTitle.refresh();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        MyApp.mLog.writeln("App: onStop", MyLog.NONE);
        super.onStop();
    }

    /* Volam potom ked sa pripoji service */
    @Override
    protected void onServiceIsConnected() {
        super.onServiceIsConnected();

        // Registers this activity to receive GPS updates for the txtGps line.
        mBoundService.mLocationListener.addGpsDisplay(this);

        // Connects to the server only when mobile data is enabled and no connection is open yet.
        if (mBoundService != null && MyAppUtils.isDataNetworkOn() && !LocalService.isServerConnected())
            mBoundService.connectServer();

        if (mBoundService != null && mBoundService.mLocationManager != null
                && !mBoundService.mLocationManager.isProviderEnabled("gps"))
            showDialog(DIALOG_PROVIDERS_NOT_FOUND, null);

        // Pages that exist before the service binds are wired here; pages opened later are wired
        // in openPage.
        if (mPagerAdapter != null) {
            for (MyPage page : mPagerAdapter.getPages()) {
                page.setBoundService(mBoundService);
                page.onServiceIsConnected();
                page.onRegisterReceivers();
            }
            // A busy car always comes back to the busy page after reconnecting.
            if (MyAppUtils.isCarBusy()) {
            	openPage(MyPage.PAGE_BUSY, null);
            }
        }

        // Unread inbox messages open the preview screen, gated by the same permission as the
        // new-message receiver.
        if (MyApp.mEncryption!=null 
                && MyApp.mEncryption.hasPermission(512L)
                && MyApp.mDbHelper.getTableInbox()
                        .getUnreadMessageCount() > 0) {
            Intent intentPreview = new Intent(MainActivity.this,
                    MessagePreviewActivity.class);
            intentPreview.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentPreview);
        }

        // Long-pressing the lock icon vibrates for one second and sends an event with time, code
        // 7, to the server.
        imgLocker.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                MainActivity.this.mBoundService.sendMessage(
                        OutgoingMessageUtils.getMessageEventWithTime(7), true);
                return true;
            }
        });

        // Login receipt ?
        if (MainActivity.this.getIntent().getBooleanExtra("login", false)) {
        	// The login flag is cleared before sending so a later reconnect does not send the
        	// login message again.
        	MainActivity.this.getIntent().putExtra("login", false);
        	String message = OutgoingMessageUtils.getMessageLogin(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar());
            mBoundService.sendMessage(message,true,"Prihlasenie", null);
        }

        // The stand dialog is rebuilt after each connection so its title uses the current active
        // stand.
        createDialogPositionStatus();
        refreshStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyApp.mLog.writeln("App: onSaveInstanceState", MyLog.NONE);
        // Pages write their state first; the collected bundles and page ids are saved as arrays in
        // the same order.
        mPagerAdapter.onSaveInstanceState();
        mPagesData = mPagerAdapter.getPagesData();
        outState.putIntArray(SAVED_OPENED_PAGES, mPagerAdapter.getPagesId());
        outState.putParcelableArray(SAVED_OPENED_PAGES_DATA, mPagesData);
        outState.putInt(SAVED_ACTUAL_PAGE, mPageTitle.getActualPage());
        super.onSaveInstanceState(outState);
    }

    /**
     * Stlacenie tlacidla SPAT.
     */
    @Override
    public void onBackPressed() {
        // Je otvorene hlavne menu -> riesime Konec.
        // Inak zobrazim uvodne menu.
        switch(mPagerAdapter.getPage(mPageTitle.getActualPage()).getId()) {
            // From the menu, back behaves like EXIT, except that the orientation is locked while
            // the quit question is open; its "No" button unlocks it.
            case MyPage.PAGE_MENU:
                if (MyAppUtils.isCarBusy()) {
                    openPage(MyPage.PAGE_BUSY, null);
                    showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
                }
                else {
                    super.lockScreenOrientation();
                    showDialog(DIALOG_QUIT_APPLICATION, null);
                }
                break;
            // Page id 1024 is the compose-message page: back returns to the messages page if it is
            // open, otherwise to the first page.
            case 1024:
                if(mPagerAdapter.getPositionOfPage(MyPage.PAGE_MESSAGES)>=0) {
                    openPage(MyPage.PAGE_MESSAGES, null);
                }
                else {
                    mViewPager.setCurrentItem(0, true);
                }
                break;
            // From any other page, back scrolls to the first page without closing anything.
            default:
                mViewPager.setCurrentItem(0, true);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = null;
        String message = "";
        // Only the five activity-level dialogs are built here; every other id goes to the adapter,
        // which may return null for an id it does not know.
        switch (id) {
        case DIALOG_NAVIGATION_NOT_FOUND:
            message = getText(R.string.navigation_not_found).toString();
            dialog = new MyDialog(MainActivity.this, message, MyDialog.TYPE_WARNING);
            break;
        case DIALOG_QUIT_APPLICATION:
            dialog = createDialogQuitApplication();
            break;
        case DIALOG_PROVIDERS_NOT_FOUND:
            dialog = createDialogProvidersDisabled();
            break;
        case DIALOG_STAND_REJECT_JOB:
            message = getText(R.string.stand_reject_job).toString();
            dialog = new MyDialog(MainActivity.this, message, MyDialog.TYPE_INFO);
            break;
        case DIALOG_WARNING_SERVER_DISCONNECTED:
            message = getText(R.string.check_data_connection).toString();
            dialog = new MyDialog(MainActivity.this, message, MyDialog.TYPE_WARNING);
            break;
        default:
            dialog = mPagerAdapter.createDialog(id, bundle);
        }
        return dialog;
    }

    /**
     * Pripravenie menu
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each opening from the visible page's items.
        menu.clear();
        mPagerAdapter.getPage(mPageTitle.getActualPage()).onPrepareOptionsMenu(
                menu);
        // A page with no menu items opens preferences instead, and returning false keeps the empty
        // menu hidden.
        if (menu.size() == 0) {
            openPage(MyPage.PAGE_PREFERENCES, null);
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ak sa u nejakej stranky zmenil stav, tak toto sa vykona.
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A page returns true when the item changed its state, so the adapter redraws.
        if (mPagerAdapter.getPage(mPageTitle.getActualPage())
                .onOptionsItemSelected(item))
            mPagerAdapter.notifyDataSetChanged();
        return super.onContextItemSelected(item);
    }

    public void refreshTitle() {
    	mPageTitle.refresh();
    }

	public PageMenu getPageMenu() {
		return mPageMenu;
	}

    private void createDialogPositionStatus() {
        // Dismisses a previous instance before it is replaced, so it does not stay on screen
        // unreferenced.
        if(dialogPositionStatus!=null) dialogPositionStatus.dismiss();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_stand_arrival, null);
        Button btnStandArrival = (Button) layout.findViewById(R.id.btnStandArrival);
        Button btnStandOrder = (Button) layout.findViewById(R.id.btnStandOrder);
        Button btnStorno = (Button) layout.findViewById(R.id.btnStorno);

        
        btnStandArrival.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyApp.mLog.writeln("Vodic potvrdil, ze je na stanovisku", MyLog.NONE);
                if(mBoundService.getActiveStand() != null) {
                    String message = OutgoingMessageUtils.getMessageStandEnter(mBoundService.getActiveStand().getServerId());
                    mBoundService.sendMessage(message, true);
		            // A uloz kedy sme zaregistrovali vjazd na stanovisko > zalezi pre pocitanie prestoja.
		            MyAppUtils.saveStandEnter(MyAppUtils.now());
                }
                mBoundService.setStatusPosition(LocalService.POS_STATUS_STAND_IN);
                refreshStatus();
                dialogPositionStatus.dismiss();
	            // Each of the three buttons clears this flag when it closes the dialog.
	            MyAppUtils.showDialogStandArrival = false;
            }
        });
        
        btnStandOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyApp.mLog.writeln("Vodic poziadal o poradie na stavisku", MyLog.NONE);
                if(mBoundService.getActiveStand() != null) {
                    // The order request goes to the server; its reply arrives as an order-on-stand
                    // broadcast.
                    mBoundService.sendMessage(OutgoingMessageUtils.getMessageStandOrder(mBoundService.getActiveStand().getServerId()), true);
                }
                dialogPositionStatus.dismiss();
        		MyAppUtils.showDialogStandArrival = false;
            }
        });

        btnStorno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogPositionStatus.dismiss();
        		MyAppUtils.showDialogStandArrival = false;
            }
        });

        // Uses the full-screen platform theme; the title holds only the stand name here, and the
        // position-status receiver adds the time later.
        dialogPositionStatus = new Dialog(this, android.R.style.Theme);
        if(mBoundService!=null && mBoundService.getActiveStand()!=null)
            dialogPositionStatus.setTitle(mBoundService.getActiveStand().getName());
        dialogPositionStatus.setContentView(layout);
    }

    /**
     * Dialog - GPS nenajdena
     * 
     * @return Navrat: dialog
     */
    private Dialog createDialogProvidersDisabled() {
        // A warning dialog with the positive button as its only action.
        MyDialog dialog = new MyDialog(
                MainActivity.this,
                getText(R.string.question_gps_provider_disabled).toString(), MyDialog.TYPE_WARNING, 0, DialogInterface.BUTTON_POSITIVE);
        dialog.setTitle(getText(R.string.warning));
        return dialog;
    }

    /**
     * Dialog: ci naozaj chceme UKONCIT aplikaciu z hlavneho menu.
     * Spusti sa po stlaceni KONEC.
     */
    private Dialog createDialogQuitApplication() {
        // The checks run in order and each later match overwrites the message, so a busy status
        // without a job wins over stored jobs, which win over an active ride; e.g. a ride with
        // stored jobs shows the job-found text.
        String message = getText(R.string.question_end_app).toString();
        
        boolean hasJob = MyApp.mDbHelper.getTableJobs().getJobCount()>0;

        if(MyAppUtils.isRideActive()) {
            message = getText(R.string.ride_is_active)+" !\n"+getText(R.string.question_end_app_ride);
        }
        if(hasJob) { // job is active
            message = getText(R.string.job_found)+" !\n"+getText(R.string.question_end_app);
        }
        if(MyAppUtils.isJobActive()) { // status is busy without job
            message = getText(R.string.job_is_active)+" !\n"+getText(R.string.question_end_app);
        }

        MyDialog dialog = new MyDialog(MainActivity.this, message, MyDialog.TYPE_QUESTION, 0, DialogInterface.BUTTON_NEGATIVE)
                .setPositiveButton(getText(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onLogout(false);
                    }
                }).setNegativeButton(getText(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.unlockScreenOrientation();
                                removeDialog(DIALOG_QUIT_APPLICATION); // the warnings are built anew next time
                            }
                        });
        dialog.setTitle(getText(R.string.quit));
        // The question icon is shown only when there is no ride, job row or busy status; otherwise
        // it is the warning icon.
        dialog.setIcon( (!MyAppUtils.isRideActive() && !MyAppUtils.isJobActive() && !hasJob) ? R.drawable.ic_ask :  R.drawable.ic_warning );
        // Not cancelable, so the driver has to answer yes or no, and the no path is the one that
        // unlocks the orientation.
        dialog.setCancelable(false);
        return dialog;
    }
    
    /**
     * Odhlasenie vodica z aplikacie.
     */
    public void onLogout(boolean stopServiceImmediately) {
    	MyApp.mLog.writeln("Odhlasenie, vodic:"+MyAppUtils.getLoggedInDriver()+", vozidlo:"+MyAppUtils.getLoggedInCar()+", id:"+MyAppUtils.getLoggedInDevice(),MyLog.NONE);

        // Auto-acceptance is switched off and the running flag cleared first, so a later start
        // begins from a clean state.
        MyAppUtils.saveAutoAcceptance(false);
        MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.BACKGROUND);
        MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.LOGOUT);
        MyAppUtils.saveMainActivityRunning(false);

        /* Vypnut Bluetooth ? */
        if(MyAppUtils.isBluetoothOffAfterFinish()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.disable();
        }

        // Stops call blocking; an error here is logged and logout carries on.
        try {
            TelephonyManager telephonymanager = (TelephonyManager) this
                    .getSystemService(TELEPHONY_SERVICE);
            telephonymanager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        }

        MyApp.mNavigation.close();

        // System-wide broadcasts that tell other components to stop their services.
        sendBroadcast(new Intent("sk.tdcs.snooper.STOP_SERVICE_TAKE_PICTURE"));
        sendBroadcast(new Intent("sk.tdcs.snooper.STOP_SERVICE_UPLOAD"));

        // Saves the app configuration to the backup file before the service is logged out.
        PreferenceUtils.saveAppConfig("backup.cfg");
        // The service may not be bound yet; the activity still finishes.
        if (mBoundService != null)
            mBoundService.onLogout(stopServiceImmediately);
        finish();
    }

    private MyPage createPage(int pageId) {
        MyPage page = null;
        // Maps a page id to a new page with its title; an unmapped id returns null.
        switch (pageId) {
        case MyPage.PAGE_MENU:
            page = new PageMenu(getText(R.string.menu).toString(),
                    this);
            break;
        case MyPage.PAGE_JOBS:
            page = new PageJobs(getText(R.string.jobs).toString(),
                    this);
            break;
        case MyPage.PAGE_PREFERENCES:
            page = new PagePreferences(getText(R.string.preferences)
                    .toString(), this);
            break;
        case MyPage.PAGE_LOG:
            page = new PageLog(MyApp.mLog.getFileName(), this);
            break;
        case MyPage.PAGE_STANDS:
            page = new PageStands(getText(R.string.cars).toString(),
                    this);
            break;
        case MyPage.PAGE_BUSY:
            page = new PageBusy(getText(R.string.busy).toString(), this);
            break;
        case MyPage.PAGE_DISPATCHERS:
            page = new PageDispatchers(getText(R.string.dispatchers).toString(), this);
            break;
        case MyPage.PAGE_MESSAGES:
            page = new PageMessages(getText(R.string.messages).toString(), this);
            break;
        case MyPage.PAGE_ORDERS:
            page = new PageOrders(getText(R.string.orders).toString(), this);
            break;
        case 1024:
            page = new PageComposeMessage(getText(R.string.new_message).toString(), this);
            break;
        }
        return page;
    }

    @Override
    public MyPage openPage(int pageId, Bundle data) {
        MyPage page = null;

        // The menu icon is switched on even for navigation, which never becomes a pager page.
        mPageMenu.setIconOn(pageId);

        // Navigacia sa neotvara ako stranka
        if (pageId == MyPage.PAGE_NAVIGATION) {
            try {
                MyApp.mNavigation.show();
            } catch (ActivityNotFoundException e) {
                MyApp.mNavigation.freeNavigate(this, null);
            }
        } else {
            int indexPage = mPagerAdapter.getPositionOfPage(pageId);

            // Chce otvorit novu stranku (neexistuje v adapteri) ?
            if (indexPage == -1) {
                // A new page receives its data, is created and appended as the last pager item; it
                // is wired to the service now only if the service is already bound.
                page = this.createPage(pageId);
                page.setData(data);
                page.onCreatePage();
                mPagerAdapter.addPage(page);
                indexPage = mPagerAdapter.getCount() - 1;
                if (isServiceConnected()) {
                    page.setBoundService(mBoundService);
                    page.onServiceIsConnected();
                    page.onRegisterReceivers();
                }
            } else {
                // An open page keeps its old data unless new data is passed, and is then
                // refreshed.
                page = mPagerAdapter.getPage(indexPage);
                if (data != null)
                    page.setData(data);
                page.onRefreshPage();
            }

            // The adapter is notified before scrolling so a newly added index exists in the pager.
            mPagerAdapter.notifyDataSetChanged();

            mViewPager.setCurrentItem(indexPage, true);
        }
        return page;
    }

    public void closePage(int id) {
        // After removal, the page now at the current index is told it is selected, then titles and
        // adapter are refreshed.
        mPagerAdapter.removePage(id);

        mPageMenu.setIconOff(id);

        mPagerAdapter.getPage(mPageTitle.getActualPage()).onPageSelected();

        mPageTitle.refresh();

        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Jobs take precedence over orders; the choice is only stored here and opened in onStart,
        // after the confirmation screen has closed.
        if (requestCode == REQUEST_OPEN_PAGE_JOBS) {
            if(MyApp.mDbHelper.getTableJobs().getJobCount() > 0) {
                requestOpenPageId = MyPage.PAGE_JOBS;
            }
            else if (MyApp.mDbHelper.getTableOrders().getOrderCount() > 0) {
                requestOpenPageId = MyPage.PAGE_ORDERS;
            }
        } else {
            // Every other request code goes to the pages through the adapter.
            mPagerAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public MyPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the idle count and restores the stored brightness.
        lastInteraction = MyAppUtils.now();
        setBrightness(MyAppUtils.getBrightness() / 20.0f);
    }

    private boolean isIdle() {
        // Idle means more than 60000 ms, one minute, since the last touch.
        return MyAppUtils.now() - lastInteraction > 60000;
    }
    
    private Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            // Because the check runs every ten seconds, the screen dims between 60 and 70 seconds
            // after the last touch, to 0.05 of full brightness.
            if (isIdle()) {
                setBrightness(0.05f);
            }
            else {
                setBrightness(MyAppUtils.getBrightness() / 20.0f);
            }
            // Reposts itself, so one post in onCreate keeps the loop running.
            mHandler.postDelayed(this, 10000);
        }
    };

	@Override
	public void refreshStatus() {
	    // Free with no active stand shows the free icon, free at a stand shows the stand icon,
	    // busy shows the busy icon; other status values leave the icon unchanged.
	    if(mBoundService != null) {
	        switch(mBoundService.getCarStatus()) {
	        case LocalService.CAR_STATUS_FREE :
	            if(mBoundService.getActiveStand()==null) {
	                btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_free, 0, 0, 0);
	            }
	            else {
	                btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_stand, 0, 0, 0);
	            }
	            break;
	        case LocalService.CAR_STATUS_BUSY :
	            btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_busy, 0, 0, 0);
	            break;
	        }
	    }

	    // The auto-acceptance marker is visible and blinking only while that mode is on; otherwise
	    // it is hidden but keeps its space in the layout.
	    btnAutoAcceptance.setVisibility(MyAppUtils.isAutoAcceptance() ? View.VISIBLE : View.INVISIBLE);
        if(MyAppUtils.isAutoAcceptance()) {
            btnAutoAcceptance.startAnimation(MyApp.getInstance().blinkAnimation);
        }
        else {
            btnAutoAcceptance.clearAnimation();
        }
	}

    private void memoryInfo() {
        // Byte counts are divided by 1024 × 1024 to give megabytes, e.g. 5242880 bytes becomes 5
        // before formatting.
        String heapAllocated = OutgoingMessageUtils.decimalFormat_2.format(Debug.getNativeHeapAllocatedSize()/(1024.0*1024.0));
        String heapAvailable = OutgoingMessageUtils.decimalFormat_2.format(Debug.getNativeHeapSize()/(1024.0*1024.0));
        String heapFree = OutgoingMessageUtils.decimalFormat_2.format(Debug.getNativeHeapFreeSize()/(1024.0*1024.0));
        
        String memAllocated = OutgoingMessageUtils.decimalFormat_2.format(Runtime.getRuntime().totalMemory()/(1024.0*1024.0));
        String memAvailable = OutgoingMessageUtils.decimalFormat_2.format(Runtime.getRuntime().maxMemory()/(1024.0*1024.0));        
        String memFree = OutgoingMessageUtils.decimalFormat_2.format(Runtime.getRuntime().freeMemory()/(1024.0*1024.0));   
        
        MyApp.mLog.writeln("=====================================", MyLog.INFO);
        MyApp.mLog.writeln("Heap alokovana: "+heapAllocated+"MB z "+heapAvailable+"MB ("+heapFree+"MB volnych)",  MyLog.NOTE);
        MyApp.mLog.writeln("Pamat alokovana: "+memAllocated+"MB of "+memAvailable+"MB ("+memFree+"MB free)",  MyLog.NOTE);
        MyApp.mLog.writeln("=====================================", MyLog.INFO);
    }

    @Override
    public void showGpsData(Location location, Bundle msg) {
        // Latitude and longitude are shown in degrees-minutes-seconds, followed by the fix
        // accuracy in metres.
        String text = "Gps \u0160:"+Navigation.convertDecimalToDMS(location.getLatitude());
        text += ", D:"+Navigation.convertDecimalToDMS(location.getLongitude());
        text += ", "+location.getAccuracy()+"m";
        txtGps.setText(text);
    }

    @Override
    public void clearGpsData() {
        // Empties the GPS line when there is no position to show.
        txtGps.setText("");
    }
    
    
    
}
