package cz.talriria.bor3;

/**
 * Trieda pre pouzitie CommLib
 *
 */
public class CommLib {
    /**
     * Apl sa uz spustila a bezi na pozadi
     */
    public static final int EVENT_APP_STARTED       = 0x0102;
    /**
     * Connection lost event
     */
    public static final int EVENT_CONNECTION_LOST   = 0x0103;
    /**
     * Udalost wait for good gps position
     */
    public static final int EVENT_WAITING_FOR_GPS   = 0x0104;
    /**
     * Udalost navigacie s nasilenim zariadenia (nenasla sa
     * ulica pri optimalizacii)
     */
    public static final int EVENT_ADDRESS_NOT_FOUND = 0x0105;
    /**
     * Extern navigation modul takes control
     */
    public static final int EVENT_EXTERN_ACTION     = 0x0106;
    /**
     * Optimalizacia waypointov
     */
    public static final int EVENT_WAYPOINTS_OPT     = 0x0101;
    /**
     * Callback na koniec aplikacie
     */
    public static final int EVENT_EXIT              = 0x0001;
    /**
     * Callback na uzivatelske zrusenie cesty a danie KILL prikazu
     */
    public static final int EVENT_ROUTE_USERCANCEL  = 0x0002;
    /**
     * Navigacia uz pocita cestu
     */
    public static final int EVENT_ROUTE_COMPUTED    = 0x0004;
    /**
     * Pridanie zastavky planovaniu cesty
     */
    public static final int EVENT_ROUTEPLANNER_ADDED = 0x0108;
    /**
     * Odobranie zastavky planovaniu cesty
     */
    public static final int EVENT_ROUTEPLANNER_REMOVED = 0x0109;
    /**
     * Zaroven sa zmenil cely rounte planner
     */
    public static final int EVENT_ROUTEPLANNER_CHANGED = 0x010A;
    /**
     * Vymazanie rout planneru
     */
    public static final int EVENT_ROUTEPLANNER_CLEARED = 0x010B;
    /**
     * Zmena pozicie
     */
    public static final int EVENT_POSITION_CHANGED = 0x0113;
    /**
     * Kliknutie na tlacitko Use GPS As Start on Route Planner dialog
     */
    public static final int EVENT_ROUTEPLANNER_GPS_AS_START = 0x0107;
    /**
     * Navigacia uz zastavila vediesenie, volane v pripade vypnutia BE
     */
    public static final int EVENT_ROUTE_FINISHED           = 0x010C;
    /**
     * Event codes in the 0x01xx series belong to the navigation application. They are compared
     * against the eventType value passed to BorListener.onBorEvent.
     */
    public static final int EVENT_EXTERN_APPLICATION = 0x0115;

    //events for fleet messages:
    public static final int EVENT_FLEET_ORDER_ACCEPT = 0x0201;
    /**
     * Fleet events use the 0x02xx series. Codes 0x0201 to 0x0207 are consecutive, and a message
     * from BOR jumps ahead to 0x0220.
     */
    public static final int EVENT_FLEET_ORDER_START = 0x0202;
    public static final int EVENT_FLEET_ORDER_REJECT = 0x0203;
    public static final int EVENT_FLEET_ORDER_SUCCESS = 0x0204;
    public static final int EVENT_FLEET_ORDER_FAIL = 0x0205;
    public static final int EVENT_FLEET_ORDER_PAUSED = 0x0206;
    public static final int EVENT_FLEET_MSG_READ = 0x0207;
    public static final int EVENT_FLEET_MSG_FROM_BOR = 0x0220;

    /**
     * These are hexadecimal values, so they are not consecutive: 0x0249 is 585, 0x0250 is 592 and
     * 0x0270 is 624.
     */
    public static final int EVENT_FLEET_AETR_LIST    = 0x0249;
    public static final int EVENT_FLEET_AETR_CUSTOM  = 0x0250;
    public static final int EVENT_FLEET_AETR_END     = 0x0270;
    
    /**
     * These codes fill gaps in the 0x01xx series (0x010D, 0x010E, 0x0114), so a new code must not
     * reuse a value already taken above.
     */
    public static final int EVENT_FROM_DYNAMIC_FORM     = 0x010D;
    public static final int EVENT_START_TERMINAL        = 0x010E;
    public static final int EVENT_WINDOW_STATE_CHANGED  = 0x0114;

    /**
     * Takes the same flags as initialise, plus a bitmap name. The flags are ints rather than
     * booleans.
     */
    public native int initialiseEx(String xmlSettingFile, int autoBackground, int autoConnect, int autoText2speech, int antiLock, String bitmapName);

    public native int initialise(String xmlSettingFile, int autoBackground, int autoConnect, int autoText2speech, int antiLock);

    public native int deinitialise();
    
    /**
     * Prida dalsi callback
     * @param cl trieda implementujuca metodu action z rozhrania BorListener
     * @param events kombinacia event vid comm.h
     */
    public native int registerCallbackEx(Object cl, int events);

    /**
     * Odstani existujuci callback
     * @param cl rozhranie triedy implementujuce BorListener
     * @param events kombinacia udalosti, ktore maju byt volane v triede
     */
    public native int unregisterCallbackEx(Object cl, int events);

    /**
     * Removes every callback registered with registerCallbackEx, whatever events each one was
     * registered for.
     */
    public native int unregisterCallbacksAll();

    public native int getWayPointsCount();

    public native String GetIniAttribute(String section, String attribute);

    public native int SetIniAttribute(String section, String attribute, String value);

    public native int quitBeOnRoad(int saveXml);

    public native int fleetSendMessage(String from, String message);
    /**
     * Same as fleetSendMessage, with an extra queueType argument.
     */
    public native int fleetSendMessageEx(String from, String message, int queueType);

    /*
     * Ziskanie IP pridelenej adresy od BOR servera
     */
    public native String fleetGetServerAddress();

    /*
     * Ziskanie identifikacneho cisla vodica
     */
    public native String fleetGetDriverID();

    /**
     * Coordinates are long arrays as in navigate. The address, stop type and comment arrays are
     * typed as Object[], so the compiler does not check their element types.
     */
    public native int fleetAddOrder(int id, long[] X, long[] Y, Object[] addresses,
                                    Object[] typeOfStop, Object[] commentsList);

    public native int fleetSetOrderState(int id, int state);

    /**
     * The array is typed as Object[], so the compiler does not check what each entry holds.
     */
    public native int fleetSetAetrStatuses(Object entryStatuses[]);

    /**
     * Samotne zobrazenie BOR navigacie na popredi
     *
     * @param callerId navratova hodnota je posielana do tejto triedy
     * @param hint urcuje, co sa ma po spusteni navigacie zobrazit (E_DIALOG_HINT)
     * @return vysledok
     */
    public native int BringApplicationToForeground(Object callerId, int hint);

    /**
     * Navigacia sa odosle na pozadie. Na komunikaciu to neovplyvnuje.
     * Aplikacie, ktore tym chcu systemu dat najavo, ze nechcu byt na
     * popredi, by mali toto pouzit
     *
     * @param callerId navratova hodnota sa posiela do tejto triedy
     * @param terminal vrati uzivatela do terminalu
     * @return vysledok
     */
    public native int BringApplicationToBackground(Object callerId, int terminal);

    /**
     * Posle sa sprava BOR navigacii
     * @param nmeaString string - nmea veta
     * @return int - vysledok
     */
    public native int sendNmea(String nmeaString);

    /**
     * Zisti, ci navigacna aplikacia bezi na pozadi
     * @return navigacna aplikacia je spustena BOOL
     */
    public native static boolean isApplicationRunning();

    /**
     * Ukaze text v statusovom riadku Borniho
     * @param message
     * @param showFor
     * @param numbers
     * @return
     */
    public native int ShowMessage(String message, int showFor, boolean numbers);

     /**
     * Ukaze kurzor horizontalne na WGS86 poziciu a do stredu obrazovky dvoch ocakavanych parametrov
     * @param longtitude
     * @param latitude
     * @return
     */
    public native int showCoordinatesOnMap(long longtitude, long latitude, long zoom);

    /**
     * Navigate to received addresses.
     * @param X - longtitudes
     * @param Y - latitudes
     * @param Addresses - addresses
     * @param type - 0 - start navi
     *                1 - densify route (add to existing route)
     *                2 - replace original route with received
     * @param optimize - false or true (optimalize waypoints)
     * @return
     */
    public native int navigate(long[] X, long[] Y, Object[] Addresses, int type, boolean optimize);

     /**
     * Zisti poradie waypointov
     * @return
     */
    public native int getWayPoints(long[] outX, long[] outY, Object[] outAddresses);

    /**
     * Zisti ETA pre body podla suradnic. OutArray moze byt null.
     * @param outETAFront
     * @param outETARear
     * @return
     */
    public native int getEta(long[] X, long[] Y, long[] outETAFront, long[] outETARear);

    /**
     * posle spat danu poziciu, v komunikacii musi byt nastaveny NmeaSourcePosition
     */
    public native int GetActualGpsPosition(Object klbk, int timeout);

    /**
     * Nastavi pociatocny zdroj NMEA protokolu. Statusovy riadok bude potom reagovat na vstrupujuce udalosti.
     * Neodposiela poziciu na callbacky, na to je treba GetActualGpsPosition()
     */
    public native int setNmeaSource(int source);

    /**
     * Vracia verziu ako cislo
     */
    public native int getVersionLong();

    /**
     * Vracia verziu ako retazec
     */
    public native String getVersionString();

    /**
     * Vracia poslednu poslanu poziciu z aplikacie bor.
     * Format: xxx.xxxxxxN;xxx.xxxxxxE;hhmmss.ss;+-xxxx;+-xx;x;+-xxxx;xxx,xxx;xx V;xx;xx;xx
     * Posledna cisla su altitude, geoid, (position in) compas, speed, course and heading,
     * independent of compas.
     */
    public native String GetActualNMEAPosition();

    public native int waitForGoodState();

    /**
     * Interface pre callback z BOR komunikacie
     *
     */
    public interface BorListener {
        /**
         * registerCallbackEx accepts a plain Object, so nothing at compile time ensures the
         * registered listener implements this interface.
         */
        void onBorEvent(int eventType, String eventData);
    }
    
    static {
        // Runs once, when the class is first initialised. If the commlib library cannot be found,
        // loading fails with UnsatisfiedLinkError and no native method here can be used.
        System.loadLibrary("commlib");
    }

    /**
     * This is an inner class rather than a static nested one, so an instance needs an enclosing
     * CommLib, as in commLib.new SGpsData(). All fields start at 0 until set.
     */
    public class SGpsData{
            private int speed = 0;
            private int altitude = 0;
            private int course = 0;
            private int longitude = 0;
            private int latitude = 0;
            /**
             * The field is an int, so any fractional seconds of these formats are not carried in
             * it.
             */
            private int time = 0; //HHMMSS.SS   or   MMSS.SSS
            private int satelites = 0;
            private int fix = 0;

            public int getTime(){
                return this.time;
            }

            public void setTime(int time){
                this.time = time;
            }

            public int getSatelites(){
                return this.satelites;
            }

            public void setSatelites(int satelites){
                this.satelites = satelites;
            }

            //speed
            public int getSpeed(){

                return this.speed;
            }

            //speed
            public void setSpeed(int speed){

                this.speed = speed;
            }

            //altitude
            public int getAltitude(){
                return this.altitude;
            }

            //altitude
            public void setAltitude(int altitude){
                this.altitude = altitude;
            }

            //fix
            public int getFix(){
                return this.fix;
            }

            //fix
            public void setFix(int fix){
                this.fix = fix;
            }
            //course
            public int getCourse(){
                return this.course;
            }
            //course
            public void setCourse(int course){
                this.course = course;
            }

            //latitude
            public int getLatitude(){
                return this.latitude;
            }

            //latitude
            public void setLatitude(int latitude){
                this.latitude = latitude;
            }
            //longitude
            public int getLongitude(){
                return this.longitude;
            }

            //longitude
            public void setLongitude(int longitude){
                this.longitude = longitude;
            }
    }

}
