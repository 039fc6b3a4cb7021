/*
 * Builds the plain-text commands sent to the server. Each is a keyword followed by ';'-separated
 * fields, and most take the logged-in driver, car or device, plus the current time, from
 * MyAppUtils. Times go through MyDateUtils.dateFormatServer. Coordinates go through
 * decimalFormat_6, and any locale decimal comma is then swapped for a dot, so the server always
 * sees dot notation. The two send methods build a msgn string with getMessageMsgn and pass it to
 * LocalService.sendMessage; every other method only returns the string.
 */
package sk.quadevia.taxiapp.messages;

import android.location.Location;

import java.text.DecimalFormat;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Tuto triedu vyuzivam na komunikaciu smerom k serveru
 * Metody tu skladaju stringy ktore sa posielaju serveru.
 */
public class OutgoingMessageUtils {

	public final static String MESSAGE_KEEPALIVE  = "ka";
	public final static String MESSAGE_EVENT      = "evt";
	public final static String MESSAGE_START      = "navcom";
	public final static String MESSAGE_LOGOUT     = "logout";
	public final static String MESSAGE_POSITION   = "pos";
	public final static String MESSAGE_MSG        = "msg";
	public final static String MESSAGE_MSGN       = "msgn";
	public final static String MESSAGE_LOGIN      = "login";
	public final static String MESSAGE_PLACE_TO   = "msgloc";
	public final static String MESSAGE_DRVEND     = "drvend";
        public final static String MESSAGE_JOB_FINISH = "jobfinish";
        public final static String MESSAGE_CALL_RECEIVED = "callrcv";
	public final static String MESSAGE_CALL_JOB   = "calljob";
	public final static String MESSAGE_GET_STANDS = "getstands";

	public final static String MESSAGE_ONLINE_DISPATCHERS = "getond";
	public final static String MESSAGE_STAND_ENTER = "standenter";
	public final static String MESSAGE_STAND_EXIT = "standexit";
	public final static String MESSAGE_STAND_ORDER = "getstand";
	
	public final static String MESSAGE_NOTIFICATION = "not";
	public final static String MESSAGE_GET_ALL_LISTS = "getlst";
	
	//eventy, pouzivaju sa v MESSAGE_EVENT 
	public final static int EVENT_BREAKTIME_START = 3;
	public final static int EVENT_BREAKTIME_STOP = 4;
	public final static int EVENT_CAR_IS_BUSY = 5;
	public final static int EVENT_CAR_IS_FREE = 6;
	public final static int EVENT_SOS = 7;
	public final static int EVENT_ACCIDENT = 8;
	public final static int EVENT_TRAFFIC_JAM = 9;
	public final static int EVENT_FAULT = 10;
	public final static int EVENT_POLICE = 11; 
	public final static int EVENT_RADAR = 12; 
	public final static int EVENT_CUSTOMER_NOT_FOUND = 13;
	
	//flags
	public final static String FLAG_EVENT = "-5";
	/**
	 * Appended as the last field of the getstands request.
	 */
	public final static String FLAG_STANDS = "-4";
	public final static String FLAG_LOGIN = "-1";
	
	// Form prints in comma-notation
	public static DecimalFormat decimalFormat_2 = new DecimalFormat("#.##");
	public static DecimalFormat decimalFormat_4 = new DecimalFormat("#.####");
	/**
	 * Prints at most six fractional digits and drops trailing zeros: 48.1234567 becomes
	 * "48.123457" and 17.5 stays "17.5". The separator follows the default locale, which is why
	 * callers replace ',' with '.'.
	 */
	public static DecimalFormat decimalFormat_6 = new DecimalFormat("#.######");
	
	//akceptacia zakazky 
	public static void sendAcceptanceOfJob(LocalService service, long idDispatcher, long serverId, long jobServerId){
		// Marks the job message as received and accepted, with the accepted time set to now and no
		// finish time.
		MyApp.mLog.writeln("Vodic chce zakazku, serverId:"+serverId, MyLog.NONE);
		String driverMessageOutText = OutgoingMessageUtils.getMessageMsgn(idDispatcher, serverId, jobServerId, true, true, false, false, MyAppUtils.now(), 0, 0.0, 0.0);
		service.sendMessage(driverMessageOutText, true,"Prijatie",null);
	}
	//odmietnutie zakazky
	public static void sendRejectionOfJob(LocalService service, long idDispatcher, long serverId, long jobServerId){
		// Same shape as acceptance but with the refused flag set. acceptedDate is still filled
		// with now, so that field is not empty in a rejection.
		MyApp.mLog.writeln("Vodic odmietol zakazku, serverID:"+serverId, MyLog.INFO);
		String driverMessageOutText = OutgoingMessageUtils.getMessageMsgn(idDispatcher,serverId, jobServerId, true, false, true, false, MyAppUtils.now(), 0, 0.0, 0.0);
		service.sendMessage(driverMessageOutText, true,"Odmietnutie",null);
	}

        /**
         * Getlst  
         * getlst;drivers;cars;dispatchers;location (casy poslednych aktualizacii)
         * @return sprava getlst
         */
        public static String getMessageGetAllLists() {
                // Four last-update times in the fixed order drivers, cars, dispatchers, location,
                // each in the server pattern yyyy-MM-dd HH:mm:ss.
                return "getlst;" +
                                MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDrivers())+ ";"+
                                MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateCars())+ ";"+
                                MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDispatchers())+ ";"+
                                MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateLocation());
        }

        /**
         * Sprava login zo zariadenia
	 * login;device;idDriver;0;idCar;carBusy;-1
	 */
	public static String getMessageLogin(long idDriver, long idCar){
                boolean bIsCarBusy = false;
	
                // The car is reported busy if it is flagged busy or if any job is still stored in
                // the local jobs table.
                if (MyAppUtils.isCarBusy() || (MyApp.mDbHelper.getTableJobs().getJobCount() > 0)) {
                        bIsCarBusy = true;
		} 
		// The field order matters to the server: device, driver, a constant 0, car, busy as 1 or
		// 0, then FLAG_LOGIN (-1).
		return MESSAGE_LOGIN + ";" +
	    			 MyAppUtils.getLoggedInDevice() + ";" + 
	    			 idDriver + ";" + 
	    			 "0"+";" + 
	    			 idCar + ";" + 
	    			 (bIsCarBusy ? "1" : "0") + ";" + 
	    			 FLAG_LOGIN;
	}

	/**
	 * Sprava navcom pre prihlaseneho vodica a vozidlo
	 */
	public static String getMessageStart(){
		// Uses the driver and car that are currently logged in, taken from MyAppUtils.
		return getMessageStart(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar());
	}

        /**
         * navcom;device;idDriver;0;idCar;appVersion
         * @param idDriver
         * @param idCar
         * @return sprava navcom
         */
        public static String getMessageStart(long idDriver, long idCar) {
                // The last field is the app's version name rather than a flag.
                return MESSAGE_START + ";" +
                                                MyAppUtils.getLoggedInDevice() + ";" +
                                                idDriver + ";" +
                                                "0"+";" +
                                                idCar + ";" +
                                                MyApp.VersionName;
        }

        /**
         * Poloha vozidla
	 * pos;idDriver;0;idCar;T;lat;lng;speed;bearing;jazdaAktivna(0,1)
         * @param location
         * @return sprava pos
         */
        public static String getMessagePosition(Location location) {
                
		//prevod m/s na rychlost v km/h
		int speedCalc = Math.round(location.getSpeed() * 3600 / 1000 );
		
		// The speed is the rounded km/h value (10 m/s × 3600 / 1000 = 36). The bearing is appended
		// as a raw float. The last field is 1 while LocalService.mRide is active and 0 otherwise.
		return new StringBuilder().append(MESSAGE_POSITION).append(";").append(MyAppUtils.getLoggedInDriver()).append(";0;")
					.append(MyAppUtils.getLoggedInCar()).append(";").append(MyDateUtils.dateFormatServer.format(MyAppUtils.now())).append(";")
					.append(decimalFormat_6.format(location.getLatitude()).replace(",", ".")).append(";")
					.append(decimalFormat_6.format(location.getLongitude()).replace(",", ".")).append(";")
					.append(speedCalc).append(";").append(location.getBearing()).append(";")
					.append(LocalService.mRide.isActive() ? "1" : "0").toString();
	}
        
        /**
         * Sprava dispecerovi s poslednou znamou polohou
         * 
         * msg;idDispatcher;id_msgreceiver;msgGPS;dateTime;latitude;longitude;speed
         * @return string
         */
	public static String getMessageMsg(long idDispatcher,long id_msgreceiver,String msgGPS) {
		// Unlike pos, the speed here is location.getSpeed() appended as is, so it stays in m/s as
		// a float. The timestamp comes from dateNow() rather than now().
		Location location = MyAppUtils.getLastLocation();
		 												
	 	return MESSAGE_MSG + ";" +
	 	idDispatcher + ";" +
	 	id_msgreceiver + ";" +
	 	msgGPS + ";" + 
	 	MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow())   + ";" +
	 	decimalFormat_6.format(location.getLatitude()).replace(",", ".") + ";" +
	 	decimalFormat_6.format(location.getLongitude()).replace(",", ".") + ";" +
	 	location.getSpeed();
	}
	
	
	public static String getMessageMsgn(long idDispatcher, long serverId) {
		// The short form used for a plain acknowledgement: received only, job id 0, accepted time
		// now, no finish time, zero money and distance.
		return getMessageMsgn(idDispatcher, serverId, 0, true, false, false, false, MyAppUtils.now(), 0, 0.0, 0.0);
	}

	/**
	 * potvrdenie spravy (update dat v DB podla parametra = serverID vo vysielanej sprave od dispecera)
	 * msgn;idDispatcher;serverID;idJob;isReceived;isAccepted;isRefused;isFinished;acceptedDate;finishedDate;talljobMoney;jobDistance;;
	 */
	public static String getMessageMsgn(long idDispatcher, long serverId, long jobServerId, boolean isReceived, boolean isAccepted, boolean isRefused, boolean isFinished, long acceptedDate,long finishedDate, double talljobMoney, double jobDistance) {
		
		// Booleans become 1 or 0, and a date of 0 becomes an empty field. For example, (5, 100, 0,
		// true, false, false, false, now, 0, 0.0, 0.0) gives
		// "msgn;5;100;0;1;0;0;0;<now>;;0.0;0.0;;". The doubles are printed by string
		// concatenation, so 0 shows as "0.0".
		return MESSAGE_MSGN+";"+idDispatcher+ ";"+serverId+";"+jobServerId+";"+ 
                            (isReceived ? "1" : "0") + ";" +
                            (isAccepted ? "1" : "0") + ";" + 
                            (isRefused ? "1" : "0") + ";" + 
                            (isFinished ? "1" : "0") + ";" + 
                            (acceptedDate == 0 ? "" : MyDateUtils.dateFormatServer.format(acceptedDate)) + ";" +
                            (finishedDate == 0 ? "" : MyDateUtils.dateFormatServer.format(finishedDate)) + ";" +
                            talljobMoney + ";" +
                            jobDistance +";;";		
	}
	
	/**
	 * The car id comes before the driver id here, the reverse of login and navcom.
	 */
	static public String getMessageDrvend() {
		//"drvend;idCar;idDriver";
		return new StringBuilder().append(MESSAGE_DRVEND).append(";").append(MyAppUtils.getLoggedInCar()).append(";")
		.append(MyAppUtils.getLoggedInDriver()).toString();
	}
	
	
	public static String getMessageEvent(int eventID)   {
		// Takes one of the EVENT_* codes. For example, EVENT_SOS gives "evt;7".
		return new StringBuilder().append(MESSAGE_EVENT).append(";").append(eventID).toString();		
	}
	
	public static String getMessageEventWithTime(int eventID)   {
		// Same as getMessageEvent, with a third field holding the current time in server format.
		return new StringBuilder().append(MESSAGE_EVENT).append(";").append(eventID).append(";").append(MyDateUtils.dateFormatServer.format(MyAppUtils.now())).toString();		
	}
	
	/**
	 * posiela miesto spolu s nazvom a casom
	 * @param idJob = serverId spravy
	 * @param address = nazov miesta
	 * @param lat, lng= miesto
	 * msgloc;idjob;address;lat;lng;cas
	 */
	static public String getMessagePlaceTo(long idJob, String address, double lat, double lng)   { 
		// The address is put in as given, between the job id and six-decimal coordinates with dot
		// separators.
		return MESSAGE_PLACE_TO + ";" +
						idJob + ";" +
						address + ";" +
						decimalFormat_6.format(lat).replace(",", ".")+ ";" +
						decimalFormat_6.format(lng).replace(",", ".")+ ";" +
						MyDateUtils.dateFormatServer.format(MyAppUtils.now());
	}
	
	/**
	 * Odhlasenie
	 * @return sprava logout
	 */
	public static String getMessageLogout(){
		return MESSAGE_LOGOUT;
	}

	/**
	 * Ziada server o poslanie zoznamu stanovisk
	 * @return getstands;FLAG_STANDS
	 */
	public static String getMessageGetStands(){				
		// Gives "getstands;-4". The server's stands reply is handled by MsgStands.
		return MESSAGE_GET_STANDS + ";" + FLAG_STANDS;
	}
	
	/**
	 * Potvrdenie prijatej spravy
	 * @param notificationID ID podla ktoreho identifikujem spravy ignorujuc hlavicku
	 * @return not;notificationID
	 */
	public static String getMessageNotification(String notificationID){
		// Also used by MsgStands.getReply to acknowledge a received stands message.
		return MESSAGE_NOTIFICATION + ";" + notificationID;
	}
		
	/**
	 * Unlike the other time fields, MyAppUtils.now() is appended directly, without going through
	 * dateFormatServer.
	 */
	public static String getMessageKeepAlive() {
		//ka;time
		return MESSAGE_KEEPALIVE + ";" + MyAppUtils.now();
	}
	
	/**
	 * Vozidlo vojde do stanoviska
	 * standenter;idCar;idDriver;standId;cas
	 */
	public static String getMessageStandEnter(long standId) {
		// Car, driver, stand id and the current server-format time. getMessageStandExit uses the
		// same layout.
		return MESSAGE_STAND_ENTER + ";" + MyAppUtils.getLoggedInCar() + ";" + MyAppUtils.getLoggedInDriver() + ";" + standId+ ";" + MyDateUtils.dateFormatServer.format(MyAppUtils.now());
	}
	
	/**
	 * Vozidlo opusti stanovisko
	 * standexit;idCar;idDriver;standId;cas
	 */
	public static String getMessageStandExit(long standId) {
		return MESSAGE_STAND_EXIT + ";" + MyAppUtils.getLoggedInCar() + ";" + MyAppUtils.getLoggedInDriver() + ";" + standId+ ";" + MyDateUtils.dateFormatServer.format(MyAppUtils.now());
	}
	
	/**
	 * Vyziadanie informacii o stojacich autach na danom stanovisku
	 * MESSAGE_STAND_ORDER;
	 * getstand;standID;
	 */
	public static String getMessageStandOrder(long standId) {
		// Only the stand id follows the keyword.
		return MESSAGE_STAND_ORDER +";" + standId;
	}

        /**
         * Zakazka dokoncena
	 * jobfinish;serverID;cas
         * @param messageId Id zakazky podla ktorej sa odosiela ukoncenie (msgn)
         * @return sprava jobfinish
         */
        public static String getMessageJobFinish(long messageId) {

                // The job's message id followed by the current time in server format.
                return MESSAGE_JOB_FINISH + ";" 
                        + messageId + ";"
                        + MyDateUtils.dateFormatServer.format(MyAppUtils.now());
	}
        
        public static String getMessageCallReceived(String phoneNumber){
                // Order: phone number, device IMEI, driver, car, then the current server-format
                // time.
                return MESSAGE_CALL_RECEIVED + ";"
                                        + phoneNumber +";"
                                        +MyAppUtils.getIMEI()+";"
                                        +MyAppUtils.getLoggedInDriver()+";"
                                        +MyAppUtils.getLoggedInCar()+";"
                                        +MyDateUtils.dateFormatServer.format(MyAppUtils.now());
        }

	
	/**
	 * After the keyword comes a fixed "1", then the same IMEI, driver, car and time fields as
	 * callrcv, followed by the POI, street and job ids. idJob is a String and is added as given.
	 */
	public static String getMessageCallJob(long idPoi, long idStreet, String idJob){
		// calljob;1;deviceIMEI;idDriver;idCar;currentTime;idPoi;idStreet;idJob

		return MESSAGE_CALL_JOB +";1;"
			+MyAppUtils.getIMEI()+";"
			+MyAppUtils.getLoggedInDriver()+";"
			+MyAppUtils.getLoggedInCar()+";"
						+MyDateUtils.dateFormatServer.format(MyAppUtils.now())+";"
                                                +idPoi +";"
                                                +idStreet +";"
                                                +idJob;
	}
	
}
