package sk.quadevia.taxiapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;

import sk.quadevia.taxiapp.IOnSendMessageListener;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.UploadFileAsyncTask;
import sk.quadevia.taxiapp.domain.Ride;
import sk.quadevia.taxiapp.domain.Stand;
import sk.quadevia.taxiapp.messages.ISocketMessage;
import sk.quadevia.taxiapp.messages.IncomingMessageUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

public class LocalService extends Service {

	// ******************************** UDALOSTI V APLIKACII ***************************
	public static final String APP_EVENT_SERVER_DISCONNECTED = "sk.quadevio.nca.service.ServerDisconnectedEvent";
	public static final String APP_EVENT_PROVIDERS_DISABLED = "sk.quadevio.nca.service.ProvidersDisabled";
	public static final String APP_EVENT_SERVER_CONNECTED = "sk.quadevio.nca.service.ServerConnectedEvent";
	public static final String APP_EVENT_WARNING_SERVER_DISCONNECTED = "sk.quadevio.nca.service.WarningServerDisconnectedEvent";

	public static final Intent INTENT_SERVER_DISCONNECTED = new Intent(APP_EVENT_SERVER_DISCONNECTED);
	public static final Intent INTENT_PROVIDERS_DISABLED = new Intent(APP_EVENT_PROVIDERS_DISABLED);
	public static final Intent INTENT_SERVER_CONNECTED = new Intent(APP_EVENT_SERVER_CONNECTED);
	public static final Intent INTENT_WARNING_SERVER_DISCONNECTED = new Intent(APP_EVENT_WARNING_SERVER_DISCONNECTED);
	// *******************************************************************************
	
	// VSEOBECNE EXPORTOVANE KONSTANTY
	public static final int POS_STATUS_STAND_IN = 1; // POZICIA JE VO VOZNOM PORADI
	public static final int POS_STATUS_STAND_OUT = 2;// POZICIA NIE JE VO VOZNOM PORADI

	public static final int CAR_STATUS_FREE = 1;	 // VOLNE AUTO KU DISPOZICII
	public static final int CAR_STATUS_BUSY = 2;	 // OBSADENE AUTO A VOLAJ INEHO

	private static final int LAST_POSITION_INTERVAL = 60 *1000;// ako dlho cakat s poslednou poziciou (v ms)
	private static final int KEEP_ALIVE_INTERVAL = 15 * 1000;  // ako dlho cakat s poslanym KEEP ALIVE

	private static Socket mSocket;

	public static Ride mRide;

	private static boolean isDeviceAccepted = false;

	private ConnectionTask mServerConnTask;

	public LocationManager mLocationManager;
	public MyLocationListener mLocationListener;

	private AbstractBufferManager mBufferPositions;
	private AbstractBufferManager mBufferMessages;
	
	private BufferedReader mDataIn;
	private BufferedWriter mDataOut;

	private ConnectionChecker mConnectionChecker;
	private PingChecker mPingChecker;

	private IncomingThread mIncomingThread;
	
	private Stand  activeStand;
	
	private int statusJob;
	private int statusPosition;

	public static Handler mHandler = new Handler();

	private boolean isConnectionInProgress;
	private boolean isShutdownGPRSinProgress;

	public static boolean isServiceRunning = false;
	
	private void setServiceRunning(boolean isServiceRunning){
		// Sets the static flag that connectServer, startCommunication and closeCommunicationSocket
		// check before connecting or reconnecting.
		this.isServiceRunning = isServiceRunning;
	}
	
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}
	
	public LocalService(){
		this.isConnectionInProgress = false;
		this.isShutdownGPRSinProgress = false;
		this.statusJob = CAR_STATUS_FREE;
		this.statusPosition = POS_STATUS_STAND_OUT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// *** SLUZBA JE ZAPNUTA
		setServiceRunning(true);

		// *** INICIALIZUJEME BUFFRE
		mBufferPositions = new BufferManagerPositions (this);
		mBufferMessages = new BufferManagerMessages(this);

		// *** INICIALIZUJEME JAZDU
		mRide = new Ride(this);
		
		// *** INICIALIZUJEME CONNECTION CHECKER
		mConnectionChecker = new ConnectionChecker();
		
		mLocationListener = new MyLocationListener(this);
		
		// *** SPUSTAME PING SERVERU
		mPingChecker = new PingChecker();
		mPingChecker.start();

		// *** REGISTRUJEME BROADCAST ZMENY STAVU DATOVEJ SIETE
		final IntentFilter filterConnectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiverNetworkInfo, filterConnectivity);
		
		// *** REGISTRUJEME BROADCAST ZMENY STAVU AUTORIZACIE ZARIADENIA
		final IntentFilter filterAuthorization = new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted");
        LocalBroadcastManager.getInstance(MyApp.mContext).registerReceiver(receiverDeviceAccepted, filterAuthorization);		
		
		mHandler.postDelayed(mLastPositionTask, LAST_POSITION_INTERVAL);
		mHandler.postDelayed(mKeepAliveTask, KEEP_ALIVE_INTERVAL);

		MyApp.mLog.writeln("Sluzba spustena",MyLog.INFO);

		// *** KONTROLA UKONCENIA APLIKACIE UZIVATELOM
		if (MyAppUtils.isMainActivityRunning())
		{
			// *** ULOZIME LOGCAT SUBOR A ODOSLEME NA UPLOAD
			MyApp.mLog.saveLogCat();
			// The main activity still running while the service is being created means the service
			// was restarted without the user ending the app.
			if (MyAppUtils.isFtpLogUploadOn())
			{
				UploadFileAsyncTask uploadTask = new UploadFileAsyncTask();
				uploadTask.execute();
			}
			MyApp.mLog.writeln("Aplikacia nebola ukoncena uzivatelom",MyLog.ERROR);
			MyApp.mLog.writeln("Automaticke prihlasenie po restarte sluzby",MyLog.ERROR);
			// Logs in again with the saved driver and car, which also resumes location updates and
			// the message buffer.
			onLogin(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar(), MyAppUtils.getLoggedInDriverName(), MyAppUtils.getLoggedInCarName());

			Intent startIntent = MyAppUtils.getMainIntent();
			startIntent.putExtra("extra_message", this.getText(R.string.application_crash));
			startIntent.putExtra("extra_message_type", 1);
			startActivity(startIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after it is killed. onCreate then
		// finds the main activity still running and logs back in.
		return Service.START_STICKY;
	}

	public void onLogin(long driverID, long carID, String driver, String car) {
		setLoggedIn(true);
		setStopMode(false);
		MyAppUtils.saveLoginPreferences(driverID, carID, driver, car);
		// ZAPOINTUJEME PRIHLASENIE
		mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// GPS updates have no minimum time and a 1 m minimum distance. The network provider is
		// used only if it is enabled at login.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, mLocationListener);
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1, mLocationListener);
		}
		MyApp.mLog.writeln("Sluzba login - app mod",MyLog.NONE);

		// *** VYMAZEME VSETKY POSIELANE POZICIE VRATAME DO BUFFRA POSIELANIA
		// *** NEPOTREBUJEME POZICIE Z CIEZOVEJ BUNKY DEVICEID (PRIHLASENYM UZIVATELOM)
		mBufferPositions.setAllDrivers(false);
		// *** MOZEME ZACAT POSIELAT SPRAVY
		mBufferMessages.restart(1000);
	}

	public void onLogout(boolean stopNow) {
		setLoggedIn(false);
		MyApp.mLog.writeln("Sluzba: logout - servis mod",MyLog.NONE);
		MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.user_logged_off), false);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }

		// An active ride is stopped instead of sending the separate logout position.
		if (mRide.isActive()) {
			mRide.stop();
		} else {
			// *** POSIELAME POZICU S INFO (logout)
			String note = "(logout)";
			sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastLocation()), true, note, null);
		}
		setActiveStand(null);

		// With stopNow, no logout message is sent and the buffers are left to onDestroy.
		if (stopNow) {
			this.stopSelf();
		} else {
			setStopMode(true);
			// *** VYMAZEME VSETKY POSIELANE POZICIE VRATAME ICH DO BUFFRA POSIELANIA
			// *** MOZEME ZACAT POSIELAT SPRAVYCH (NAPR. START/LOGOUT)
			mBufferPositions.setAllDrivers(true);
			mBufferPositions.restart(500);
			// The logout message is queued only while connected. Otherwise the message buffer is
			// stopped.
			if (isServerConnected()) {// LOGOUT MUSI IST
				// *** POSIELAME LOGOUT
				String note = "(logout)";
			    sendMessage(OutgoingMessageUtils.getMessageLogout(), true, note, null);
			    // *** ULOZIME SPRAVY DO BUFFRA
			    mBufferMessages.restart(1000);
			} else {
				// *** VYMAZEME VSETKY POSIELANE SPRAVY S BUFFRA POSIELANIA
				mBufferMessages.stop();
			}
		}
	}

	private Runnable mLastPositionTask = new Runnable() {
		// This one Location is reused and refilled on every run.
		private Location lastLocation = new Location("me");
		public void run() {
			if (isServerConnected() && isLoggedIn()) {
				MyAppUtils.initLocation(0, lastLocation);
				// Age in ms of the stored position. For example now = 120000 and time = 60000
				// gives 60000.
				long lAge = MyAppUtils.now() - lastLocation.getTime();//vek pozicie v ms
				String note = "(posledna pozicia:"+lastLocation.getAccuracy()+"m) "+MyAppUtils.getAge(lAge);
				sendMessage(OutgoingMessageUtils.getMessagePosition(lastLocation), true, note, null);
				// *** NAPLANUJEME DALSIE POSLANIE POSLEDNEJ POZICIE
				mHandler.postDelayed(this, LAST_POSITION_INTERVAL);
			} else {
				// *** NAPLANUJEME DALSIU KONTROLU
				mHandler.postDelayed(this, LAST_POSITION_INTERVAL);
			}
		}
	};
	
	private Runnable mKeepAliveTask = new Runnable() {
		public void run() {
			// Keep-alive goes unbuffered every 15 s, and only while connected. It is rescheduled
			// either way.
			if (isServerConnected())
			    sendMessage(OutgoingMessageUtils.getMessageKeepAlive(), false);
			// *** POSIELAME KEEP ALIVE KAZDYCH KEEP_ALIVE_INTERVAL MILISEKUND
			mHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);
		}
	};

	@Override
	public void onDestroy() {
		// *** SLUZBA JE VYPNUTA
		setServiceRunning(false);
		
		// *** ZASTAVIME OPAKOVANIE LAST POSITION
		mHandler.removeCallbacks(mLastPositionTask);
		mHandler.removeCallbacks(mKeepAliveTask);

		// *** VYPIJAME LISTENER-Y
		Log.i("LocalService","1. odregistrujem mIntentNetworkReceiver");
		unregisterReceiver(receiverNetworkInfo);
		receiverNetworkInfo = null;

		// *** UNREGISTROVANIE BROADCASTRECEIVER
		LocalBroadcastManager.getInstance(MyApp.mContext).unregisterReceiver(receiverDeviceAccepted);
		receiverDeviceAccepted = null;

		// *** ZASTAVIME PING SERVERU
		if (mPingChecker != null) {
			mPingChecker.stop();
			mPingChecker = null;
		}

		// *** ZASTAVIME LOCATION MANAGER 
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
			mLocationListener = null;
		}

		// *** ZASTAVIME BUFFER MANAGERS
		if (mBufferPositions != null) {
			mBufferPositions.stop();
			mBufferPositions = null;
		}

		if (mBufferMessages != null) {
			mBufferMessages.stop();
			mBufferMessages = null;
		}

		// *** NAJPRV  SA UKONCI PRIPOJOVACIE VLAKNO
		Log.i("LocalService","2. zastavime vlakno mServerConnTask");
		// Only a running connection task is cancelled; the reference is dropped in every case.
		if((mServerConnTask != null)&&(mServerConnTask.getStatus() == AsyncTask.Status.RUNNING)){
			mServerConnTask.cancel(true); 
		}
		mServerConnTask = null;

		// *** NAJPRV SA UKONCI CONNECTION VLAKNO
		Log.i("LocalService","3. zastavime vlakno mConnectionChecker");
		if(mConnectionChecker != null) mConnectionChecker.stop();
		mConnectionChecker = null;

		// *** ZATVARAME SOCKET,STREAMY A UKONCIME KOMUNIKACNE VLAKNO
		Log.i("LocalService","4. ukoncim socket,streami,vlakno");
		// isServiceRunning is already false here, so this close only cuts the connection.
		closeCommunicationSocket(RECCONECT_TYPE.NO_RECONNECT);
		if(mIncomingThread!=null){ 
			mIncomingThread = null;
		}

		// *** ZATVARAME SPOJENIE S DB 
		MyApp.mDbHelper.close();

		// *** AK SU VYPNUTE TAK VYPNEME DATOVU SIET
		if (MyAppUtils.isDataNetworkOn())
		{
			// The data network is switched off only if it is on and the switch-off-after-finish
			// setting is enabled.
			if (MyAppUtils.isGprsOffAfterFinish()) MyAppUtils.setDataNetworkEnabled(false, true);
		}
		//***DAME CASOVY LIMIT NA ZATVORENIE DATOVEJ SIETE
		MyApp.mLog.writeln("Cakam 5s",MyLog.NONE); 
		try {
			// Blocks the main thread for 5 s to give the data network time to switch off.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} 

		// *** ZATVORIME TTS AK JE POTREBA
		MyApp.mLog.writeln("TTS je zastavene",MyLog.NONE); 
		if(MyApp.mTTS != null){
			MyApp.mTTS.shutdown();
			MyApp.mTTS = null;
		}

		MyApp.mLog.writeln("Sluzba je zastavena",MyLog.NONE);
		MyApp.mNotificationHelper.showTemporaryNotification(0, getText(R.string.local_service_stopped), false);
	}

	public enum RECCONECT_TYPE {
		NO_RECONNECT,
		RECONNECT_TO_LAST_SERVER,
		RECONNECT_TO_ANOTHER_SERVER
	}

	// ZACIATOK KOMUNIKACIE V PRIPADE USPESNEHO PRIPOJENIA
	private synchronized void startCommunication(){
		// *** INICIALIZUJEME TATO INSTANCIU 
		if(isServiceRunning){
			MyApp.mLog.writeln("ZACIATOK KOMUNIKACIE",MyLog.INFO); 
			try
			{
				mDataIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(),Charset.forName("UTF-8")));
				mDataOut = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
				// *** ZACINAME KOMUNIKACNE VLAKNO
				mIncomingThread = null;
				mIncomingThread = new IncomingThread();
				mIncomingThread.start();
				// *** VYMAZEME VSETKY POSLEDNE SPRAVY INOU INSTANCIOU
				BufferManagerMessages.clean();
				// VSETKO JE PRIPRAVENE ODOSIELAME START
				if (isLoggedIn()){
				    // Start carries login data when logged in; otherwise Start(0,0) is sent.
				    sendMessage(OutgoingMessageUtils.getMessageStart(), false);
				}else{
					sendMessage(OutgoingMessageUtils.getMessageStart(0,0), false);
				}         
				// Returning here skips the reconnect to another server that follows a failed
				// setup.
				return;
			}catch (IOException e){
				MyApp.mLog.writeln("startCommunication(1)"+e.getMessage(),MyLog.ERROR);
			}catch (Exception e){
				MyApp.mLog.writeln("startCommunication(2)"+e.getMessage(),MyLog.ERROR);
			}
			// *** V PRIPADE CHYBY PRIPOJIME SA NA INY SERVER
			closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
		}
	}

	// METODA NA ODOSLANIE SPRAVY:
	// 1. message je samotna sprava
	// 2. buffer ak je true,tak posiela spravu do bufferu,inak vlakno okamzite odosle spravu
	/**
	 * 
	 * @param message sprava v danom tvare pre vysielanie
	 * @param buffer ak je true tak sa sprava vlozi do buffra na vysielanie
	 */
	public void sendMessage(String message, boolean buffer) {
		sendMessage(message, buffer, null, null);
	}	
	
	/**
	 * Metoda sendMessage razi dve cesty: s celym buffrom a len pre konkretnu spravu ako takz.
	 * Metoda nie je synchronizovana: buffre su synchronizovane samy a AbstractBufferManager.run ju vola
	 * so zamknutym buffrom, takze zamok sluzby by s vlaknom (TestTask, ActionTask) viedol k deadlocku.
	 * @param message sprava v tvare pre vysielanie
	 * @param buffer ak je true tak sa sprava vlozi do buffra na vysielanie
	 * @param note zapisovana poznamka do logu 
	 */
	public Long sendMessage(String message, boolean buffer, String note, IOnSendMessageListener trSend) {
		Long refId = null;
		// Messages registered with the message buffer go there first, then those registered with
		// the position buffer. Others are only logged as a warning, and null is returned. The
		// unbuffered path always returns null.
		if (buffer) {
			// *** SPRAVY KTORE CAKAJU NA POTVRDENIE VKladame do buffru cakajucich sprav
			if (mBufferMessages.isRegisteredMessage(message)) {
				refId = mBufferMessages.addMessageToBuffer(message, note);
			// *** SPRAVY KTORE NECAKAJU NA POTVRDENIE VKladame do buffru pozicii,
			// *** ale prioritne posielame spravu ak je to mozne
			} else if (mBufferPositions.isRegisteredMessage(message)) {
				refId = mBufferPositions.addMessageToBuffer(message, note); 
			} else {
				MyApp.mLog.writeln("Sprava:"+IncomingMessageUtils.parsePrefix(message)+" nie je registrovana pre buffer!",MyLog.WARNING);
			}
		} else {
			SendMessageTask mSendMessageTask = new SendMessageTask(message, note, trSend);
			mSendMessageTask.execute();
		}
		return refId;
	}
	
	class SendMessageTask extends AsyncTask<Void, Void, Boolean>{
		String message;
		boolean toBuffer;
		String note;
		IOnSendMessageListener listener;
		
		public SendMessageTask(String messageToSend, String messageNote, IOnSendMessageListener onSendListener){
			this.message = messageToSend;
			this.note = messageNote;
			this.listener = onSendListener;
		}

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (listener != null){
				listener.send(result);
			}
		}

		@Override
		protected synchronized Boolean doInBackground(Void... params) {
			boolean isSent;
			// When not connected, the message is only logged and the listener receives false; it
			// is not queued.
			if (!isServerConnected() || mDataOut == null){
				// *** SPRAVU NIE JE KAM POSLAT, IBA JU ZAPISEME DO LOGU
				MyApp.mLog.writeln("out: "+message+"$",MyLog.WARNING);
				isSent = false;
			} else {
				try{
					// Each message on the wire ends with '$', the terminator the incoming thread
					// reads up to.
					mDataOut.write(message+"$");
					mDataOut.flush();
					isSent = true;
					MyApp.mLog.writeln(message+"$",2,note);
					// ZRUSIME POSLEDNU POZICIU A POSLEME KED LAST POSITION PRESIAHNE ETY
					if (!IncomingMessageUtils.parsePrefix(message).equals(OutgoingMessageUtils.MESSAGE_KEEPALIVE)) {
						// Any sent message other than keep-alive pushes the last-position resend
						// 60 s further, so that position goes out only after 60 s with no other
						// outgoing traffic.
						mHandler.removeCallbacks(mLastPositionTask);
						mHandler.postDelayed(mLastPositionTask, LAST_POSITION_INTERVAL);
					}
				}catch (Exception e) {
					// *** APP STRATILA KONTAKT SO SERVEROM
					closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
					isSent = false;
					MyApp.mLog.writeln("sendMessage(Exception): "+e.getMessage(),MyLog.ERROR);
					MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.server_disconnected), false);
				}
			}
			return isSent;
		}
	}

	// *******************************************************************
	// Threads
	// *******************************************************************
	class ConnectionTask extends AsyncTask<Void, Void, Boolean>{

		String dstName;
		int dstPort;

		public ConnectionTask(String address, int port){
			this.dstName = address;
			this.dstPort = port;
		}

		@Override
		protected void onPreExecute() {
			isConnectionInProgress = true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MyApp.mLog.writeln(dstName+":"+dstPort+" je pripojene",MyLog.INFO);
				startCommunication();
			    LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_CONNECTED);
			} else {
				MyApp.mLog.writeln("Server nie je pripojeny",MyLog.WARNING);
				MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.server_disconnected), false);
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
				// SPUSTIME CONNECTION CHECKER V PODMIENKE ZE JE LOGGED-IN
				if ((isLoggedIn())&&(mConnectionChecker != null)) {
					mConnectionChecker.start();
				}
			}
			isConnectionInProgress = false;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				MyApp.mLog.writeln("Pripajam: "+dstName+":"+dstPort,MyLog.NONE);
				MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.connecting)+": "+dstName+":"+dstPort, false);

				// mSocket is assigned before connect(), so isServerConnected() already returns
				// true during the attempt of up to 10 s.
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(dstName, dstPort),10000);
				// Read timeout of 70 s: if the server sends nothing for that long, the read
				// throws, the incoming thread ends, and it reconnects to the last server.
				mSocket.setSoTimeout(70000);
			}catch (SocketException e) {
				MyApp.mLog.writeln("ConnectionTask(SocketException): "+e.getMessage(),MyLog.ERROR);
				mSocket = null;
				return false;
			}catch (UnknownHostException e){
				MyApp.mLog.writeln("ConnectionTask(UnknownHostException): "+e.getMessage(),MyLog.ERROR);
				mSocket = null;
				return false;
			}catch (IOException e){
				MyApp.mLog.writeln("ConnectionTask(IOException): "+e.getMessage(),MyLog.ERROR);
				mSocket = null;
				return false;
			}catch (Exception e){
				MyApp.mLog.writeln("ConnectionTask(Exception): "+e.getMessage(),MyLog.ERROR);
				mSocket = null;
				return false;
			}
			return true;
		}
	};

	// WORKER THREAD NA PRIJMANIE SPRAV 
	class IncomingThread extends Thread {

		public IncomingThread(){
			super("Incoming thread");
		}

		StringBuilder sb=new StringBuilder();
		char[] buffer = new char [512]; 
		String sIncoming;
		String[] messages;
		ISocketMessage serverMessage;

		@Override
		public void run(){
			MyApp.mLog.writeln("Komunikacne vlakno je spustene",MyLog.NONE);
			while (mDataIn != null){
				sIncoming = "";
				sb.setLength(0);
				try {
					int iLength = 1;
					// Pri nahlom odpojeni Serveru (PowerOff)
					// nadobudne premenna iLength hodnotu -1
					// Musime to osetrit a riadne zakoncit vlakno.
					Arrays.fill(buffer, ' ');
					// A message counts as complete only when the last character of the latest read
					// is '$'; a '$' in the middle of a chunk keeps the loop reading. iLength
					// starts at 1 so the first check looks at buffer[0], which the fill has set to
					// a space. At end of stream read() returns -1 and the append with a negative
					// length throws, so the generic catch below ends the thread.
					while ((buffer[iLength-1]!='$') && (iLength!=-1)) {
						if (iLength==-1) MyApp.mLog.writeln("iLength=-1",MyLog.WARNING);
						iLength = mDataIn.read(buffer, 0, buffer.length);
						sb.append(buffer, 0, iLength);
					}
					sIncoming = sb.toString();
				} catch (IOException e) {
					MyApp.mLog.writeln("Komunikacne vlakno (IOException): "+e.getMessage(),MyLog.ERROR);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
					break;
				} catch (Exception e) {
					MyApp.mLog.writeln("Komunikacne vlakno (Exception): "+e.getMessage(),MyLog.ERROR);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
					break;
				}
				if(mDataIn != null){
					if(sIncoming!=null){ 
						if(sIncoming.trim().length()>0){
							// The lookbehind splits after each '$' and keeps it on its piece, so
							// "A$B$" becomes "A$" and "B$", matching what parse() and the log
							// receive.
							messages = sIncoming.split("(?<=[$])");
							for(String sMessage : messages){
								MyApp.mLog.writeln(sMessage,MyLog.INPUT);
								serverMessage = IncomingMessageUtils.getInstanceOfMessage(sMessage);
								if (serverMessage != null) {
									boolean isSuccess = false;
									try {
										isSuccess = serverMessage.parse(sMessage);
									} catch (Exception e) {
										MyApp.mLog.writeln("Chyba pri analyzovani spravy!",MyLog.ERROR);
									}
									// A message that parsed but is already in the last-messages
									// list is not acted on again. The else branch still sends its
									// reply, so a server resend is acknowledged without being run
									// twice.
									if (isSuccess && !IncomingMessageUtils.isLast(sMessage)) {
										// *** PRIDAME DO LISTU POSLEDNYCH SPRAV
										IncomingMessageUtils.addLastMessage(sMessage);
										// Task messages get their reply at once, whatever the
										// action later returns. Inline messages are replied to
										// only when action() returns true.
										if (serverMessage.doActionInTask()) {
									        // *** SPUSTIME TO V TASKU (NAPRIKLAD VELKE OKNA, TTS)
											ActionTask actionTask = new ActionTask(serverMessage);
											actionTask.execute();
											// *** POSLEME REPLY AK EXISTUJE AKO ZOBERIEME
											if (serverMessage.getReply() != null)
												sendMessage(serverMessage.getReply(), false);
										} else {
											// *** SPUSTIME TO TU ALE POSTLEME REPLY IBA PO USPESNOM ACTION()
											if ((serverMessage.action(LocalService.this))&&(serverMessage.getReply() != null))
												sendMessage(serverMessage.getReply(), false);
										}
									} else {
										MyApp.mLog.writeln("Sprava nebola spracovana",MyLog.NONE);
										// *** POTVRDIME TUTO SPRAVU AK SA NACHADZALA MEDZI LAST
										if (serverMessage.getReply() != null)
											sendMessage(serverMessage.getReply(), false);
									}
								} else {
									MyApp.mLog.writeln("Komunikacny protokol neobsahuje: "+IncomingMessageUtils.parsePrefix(sMessage),MyLog.WARNING);
								}
							}
							// ZASTAVIME CONNECTION CHECKER, SERVER ODPOVEDA
							if(mConnectionChecker!=null){
								mConnectionChecker.stop();
							}
						}
					}
				}
			}
			buffer = null;
			messages = null;
			serverMessage = null;
			sIncoming = null;
			MyApp.mLog.writeln("Komunikacne vlakno je uspesne zastavene",MyLog.NONE);
			// SOCKET ZATVORENY APLIKACIOU (mDataIn == null): O DALSOM PRIPOJENI UZ ROZHODLA ONA
			if (mDataIn != null) closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER);
		}
		
		class ActionTask extends AsyncTask<Void, Void, Void>{
			ISocketMessage message;
			public ActionTask(ISocketMessage serverMessage) {
				this.message = serverMessage;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				// The action runs in the background here; its reply was already sent by the
				// incoming thread.
				if (message != null)
			        message.action(LocalService.this);
				return null;
			}
		}
	}

	class ConnectionChecker implements Runnable{

		Handler handler = new Handler();
		private boolean isRunning;

		synchronized void start(){
			// isRunning is set only if the post succeeded. A second start() while running is
			// ignored, so it never queues a second callback.
			if ((!isRunning)&&(handler.postDelayed(this,60*1000))) {//ak sa spusta prvy krat alebo po zastaveni
				Log.w("ConnectionChcecker","START 1 min");
				isRunning = true;
			}
		}

		synchronized void stop(){
			if (isRunning) {
				Log.w("ConnectionChcecker","STOP");
				handler.removeCallbacks(this);
				isRunning = false;
			}
		}

		@Override
		public void run() {
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_WARNING_SERVER_DISCONNECTED);
			// After the first warning at 60 s, a warning repeats every 5 min until stop() is
			// called.
			if (handler.postDelayed(this,5*60*1000)) {//dalsie varovanie o 5 min
				Log.w("ConnectionChcecker","START 5 min");
				isRunning = true;
			}
		}
	};
	
	class PingChecker implements Runnable{
		
		private final int INTERVAL = 15; //sekund
		private Handler handler = new Handler();
		private int iLogUploadCounter;
		private int iConnectionFailed = 0;
		
		synchronized void start(){
			iLogUploadCounter = 0;
			handler.postDelayed(this, INTERVAL*1000);
		}

		public void stop(){
			handler.removeCallbacks(this);
		}
		
		@Override
		public void run(){
			iLogUploadCounter++;
			// Ticks 1 to 99 do connection checks; tick 100 uploads the connection log instead and
			// resets. At 15 s per tick that is about 25 min between uploads. Ticks during a GPRS
			// shutdown are counted too.
			if(iLogUploadCounter < 100){
				if (!isShutdownGPRSinProgress){
					if(!isServerConnected()){
						// *** IP ADRESA JE PERIODICKY OVEROVANA
						new PingAsyncTask(LocalService.this).execute();
						// Every third consecutive failed tick switches server; the two before
						// retry the current one. For example fail, fail and fail gives
						// connectServer, connectServer, then connectToAnotherServer and a reset. A
						// connected tick also resets the count.
						if(++iConnectionFailed == 3){
							connectToAnotherServer();// ak pocet pokusov o spojenie uz je 3, zmenime server
							iConnectionFailed = 0;
						}else{
							connectServer();
						}
					}else{
						iConnectionFailed = 0;
					}
					// *** POKRACUJEME V PERIODICKOM OVEROVANI
					handler.postDelayed(this, INTERVAL*1000);
				} else {
					// *** PREDLZIME IBA O X SEKUND
					handler.postDelayed(this, 5000);
				}
			}else{
				// *** PRIPRAVIME LOG SPOJENIA A SPUSTIME UPLOAD
				MyApp.mLogConn.prepareToSend();
				MyApp.mLogConn.createNewFile("txt");
				//spustime upload
				UploadFileAsyncTask uploadTask = new UploadFileAsyncTask();
				uploadTask.execute();
				iLogUploadCounter = 0;
				// *** DALSIA KONTROLA O 5 SEKUND
                handler.postDelayed(this, 5000);
			}			
		}	
	};

	private BroadcastReceiver receiverNetworkInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getExtras() != null) {
				NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				boolean activeNetwork = false;
				if (ni != null) {
					MyApp.mLog.writeln("Zmena stavu siete na: "+ni.getState(),MyLog.NONE);
					activeNetwork = ni.getState()==NetworkInfo.State.CONNECTED;
					// *** V PRIPADE ZISKANIA DATOVEJ SIETE METODA ZOSTAVA
					if (ni.getState() == NetworkInfo.State.CONNECTING)
						return;
				} else {
					MyApp.mLog.writeln("Zmena stavu siete na: NEZNAMY",MyLog.NONE);
				}
				// A null NetworkInfo counts as no network: the socket closes and a disconnect is
				// broadcast. An intent without extras is ignored entirely.
				if (activeNetwork) {
					MyApp.mLog.writeln("Datova siet je dostupna ("+ni.getTypeName()+")",MyLog.NONE);
					MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.network_connected)+" ("+ni.getTypeName()+")", false);
					connectServer();
				} else {
					closeCommunicationSocket(RECCONECT_TYPE.NO_RECONNECT);
					MyApp.mLog.writeln("Datova siet nie je dostupna",MyLog.WARNING);
					MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.network_disconnected), false);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
				}
			}
    	}
    };
    
	private BroadcastReceiver receiverDeviceAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The position buffer restarts after every acceptance. The message buffer restarts
        	// only when logged in.
        	if (isLoggedIn()){//ak je app v servis mode nie je potrebne re-start
                mBufferMessages.restart(1000);
        	}
        	mBufferPositions.restart(500);

        	if (mConnectionChecker != null)// zastavime CC lebo je prijaty DeviceAccepted
        		mConnectionChecker.stop();
        }
    };

	public AbstractBufferManager getBufferPositions(){
		return this.mBufferPositions;
	}

	public AbstractBufferManager getBufferMessages(){
		return this.mBufferMessages;
	}

	public static boolean isLoggedIn() {
		return MyAppUtils.isLoggedIn();
	}

	private static void setLoggedIn(boolean isLoggedIn) {
		Log.w("setLoggedIn", isLoggedIn?"true":"false");
		MyAppUtils.saveLoggedIn(isLoggedIn);
	}

	public static boolean isDeviceAccepted() {
		return isDeviceAccepted;
	}

	public static void setDeviceAccepted(boolean isAccepted) {
		isDeviceAccepted = isAccepted;
	}
	
	/**
	 * True from socket creation in ConnectionTask until closeCommunicationSocket; it does not test
	 * the link itself.
	 */
	public static synchronized boolean isServerConnected(){
		return mSocket!=null;
	}

	public static boolean isStopMode() {
		return MyAppUtils.isStopMode();
	}

	public void setStopMode(boolean isStopMode) {
		MyAppUtils.saveStopMode(isStopMode);
	}
	
	public int	getCarStatus(){
		// AK MAME ZAKAZKU ALEBO JE AUTO OBSADENE
		if ((MyApp.mDbHelper.getTableJobs().getJobCount() > 0) || (MyAppUtils.isCarBusy())){
			statusJob = CAR_STATUS_BUSY;
		} else { // INAK VOLNE AUTO
			statusJob = CAR_STATUS_FREE;
		}
		return statusJob;
	}

	public int	getPositionStatus(){
		return statusPosition;
	}
	
	public void setStatusPosition(int pos){
		statusPosition = pos;
	}

	public void setActiveStand(Stand stand){
		activeStand = stand;
		// Clearing the stand also resets the saved stand entry to 0.
		if(activeStand == null){
			MyAppUtils.saveStandEnter(0);
		}
	}
	
	public Stand getActiveStand(){
		return activeStand;
	}
	
	public boolean isShutdownGPRSinProgress() {
		return isShutdownGPRSinProgress;
	}

	public void setShutdownGPRSinProgress(boolean isShutdownGPRSinProgress) {
		this.isShutdownGPRSinProgress = isShutdownGPRSinProgress;
	}

	public Handler mConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Bundle must hold an int under ACTION (2 for a notification plus toast, 3 for a
			// toast only) and a MyApp.MyMessage under MESSAGE. Other actions are ignored.
			if (msg.getData().getInt(ACTION) == ACTION_PERMANENT_NOTIF) {
				MyApp.MyMessage myMsg = (MyApp.MyMessage) msg.getData().getSerializable(MESSAGE);
				MyApp.mNotificationHelper.showPermanentNotification(0, myMsg.getMessage(), false);
				MyToast.makeText(getApplicationContext(), myMsg).show();
			} else if (msg.getData().getInt(ACTION) == ACTION_TOAST) {
				MyApp.MyMessage myMsg = (MyApp.MyMessage) msg.getData().getSerializable(MESSAGE);
				MyToast.makeText(getApplicationContext(),myMsg).show();
			}
		}
	};
	public final String ACTION = "action"; 
	public final String MESSAGE = "message";
	private final int ACTION_PERMANENT_NOTIF = 2;
	public final int ACTION_TOAST = 3;

	// *** NASILNE UKONCENIE SPOJENIA S NASTAVENYM SOCKETOM
	public synchronized void closeCommunicationSocket(RECCONECT_TYPE reconnect){// dokedy reconnect none, len ukonci spojenie
		// ZARIADENIE PO ODPOJENI UZ NIE JE AUTORIZOVANE
		setDeviceAccepted(false);

		// The streams are cleared before the socket closes so that the incoming thread, when its
		// read fails, finds mDataIn null and leaves reconnecting to this call.
		mDataIn = null;
		mDataOut = null;
		if(mSocket!=null){
			try {
				mSocket.close();
				MyApp.mLog.writeln("Komunikacny socket je uspesne zatvoreny",MyLog.NONE);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mSocket = null;
			}
			System.gc();
		}
		MyApp.mLogConn.writeln(MyAppUtils.getLastLocation().getLatitude()+","+MyAppUtils.getLastLocation().getLongitude(),false);
		// No reconnect once onDestroy has cleared isServiceRunning, so closing during shutdown
		// cannot start a new connection.
		if(reconnect != RECCONECT_TYPE.NO_RECONNECT && isServiceRunning){
			MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.server_disconnected), false);
			MyApp.mLog.writeln("Pokus o spojenie so serverom o 2s",MyLog.NONE);
			try {
				// wait() releases this object's lock for up to 2 s, so other synchronized calls
				// such as connectServer can run meanwhile. The calling thread stays blocked.
				this.wait(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();						    	
			}if(reconnect == RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER){
				connectServer();
			}else if(reconnect == RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER){
				connectToAnotherServer();
			}
		}
		// AK SME BOLI LOGGED A MAME CONNECTION CHECKER SPUSTAME HO ZNOVA
		if (isLoggedIn() && mConnectionChecker!=null) 
			mConnectionChecker.start();
	}
	
	// CONNECT TO DEFAULT SERVER
	public void connectServer() {
		if ((MyAppUtils.isDataNetworkOn())) {
			connectServer(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
		} else {
			MyApp.mLog.writeln("Nepripajam sa na server, pretoze datova siet je vypnuta",false);
		}
	}
	
	// CONNECT TO ALTERNATIVE SERVER
	public void connectToAnotherServer() {
		MyApp.mLog.writeln("Poziadavka o pripojenie na iny server", false);
		if ((MyAppUtils.isDataNetworkOn())) {
			if((mSocket==null)&&(!isConnectionInProgress)&&(!isShutdownGPRSinProgress)){
				// *** ZMENIM STANDBY SERVER
				int serverID = MyAppUtils.getServerID();
				serverID++;
				if(serverID>1)serverID=0;// 2 SU MOZNE SERVERY: 0 alebo 1
				MyApp.mLog.writeln("Zmenil som server ID na:"+serverID, false);
				MyAppUtils.saveServerID(serverID);
				connectServer(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
			} else {
				MyApp.mLog.writeln("Server sa nemeni|Stav pripajania:"+isConnectionInProgress+",Stav vypinania GPRS:"+isShutdownGPRSinProgress,false);
			}
		} else {
			MyApp.mLog.writeln("Nepripajam sa na server, pretoze datova siet je vypnuta", false);
		}
	}
	
	// CONNECT TO SPECIFIC SERVER
	private synchronized void connectServer(String ip, int port){
		if((isServiceRunning) // ak je servis spusteny
				&& ((ip!=null))){

			// isConnectionInProgress is set in onPreExecute, which runs during execute() while
			// this lock is still held. A second call therefore sees the flag and starts no second
			// ConnectionTask.
			if((mSocket==null)&&(!isConnectionInProgress)&&(!isShutdownGPRSinProgress())){
				if(!isLoggedIn()){
					// *** UPOZORNIME UZIVATELA OKREM TOHO KEDY JE V APLIKACII
					MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.connecting)+": "+ip+":"+port, false);
				}
				mServerConnTask = null;
				mServerConnTask = new ConnectionTask(ip,port);
				mServerConnTask.execute();
			} else {
				MyApp.mLog.writeln("Server sa nemeni|Stav pripajania:"+isConnectionInProgress+",Stav vypinania GPRS:"+isShutdownGPRSinProgress(),false);
			}
		}
	}
}
