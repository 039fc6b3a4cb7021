package sk.quadevia.taxiapp.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.talriria.bor3.CommLib;

import java.io.File;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Adress;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.messages.MsgMsga;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.MyLog;
import sk.quadevia.taxiapp.widgets.ITimeoutListener;
import sk.quadevia.taxiapp.widgets.TextProgressBar;

/**
 * Zakazka na potvrdenie
 */
public class JobConfirmationActivity extends BindServiceActivity {

    /**
     * Only dialog id used by onCreateDialog; removeDialog/showDialog must use the same value.
     */
    private static final int DIALOG_REJECT_JOB = 1;

    // Maximalna dlzka intervalu pre prehratie hlasoveho upozornenia
    private static final long INTERVAL_SOUND = 10000;
    // Minimalna dlzka intervalu pre prehratie hlasoveho upozornenia
    private static final long MINIMUM_INTERVAL = 3000;

    private TextView txtPlaceFrom;
    private TextView txtPlaceTo;
    private TextView txtCarCount;
    private RelativeLayout layoutProgress;
    private TextProgressBar progress;
    private Button btnAccept;
    private Button btnReject;
    private DownloadTask mDownloadTask;
    private long soundInterval = INTERVAL_SOUND;
    private int countAccepted = 0; // Pocet prijatych zakazok
    /**
     * Static, so one active job is shared by all instances of this activity and outlives a
     * finished screen. Every receiver compares its broadcast's server id against it.
     */
    private static Job activeJob; // Aktivna zakazka

    private TimeoutTask mTimeoutTask;

    // Opakovane zvukove upozornenie
    private Runnable soundTask = new Runnable() {
        private int iWarningCountdown = 3;

        public void run() {
            // Naplanuj dalsie spustenie hlasoveho upozornenia
            mHandler.postDelayed(this, soundInterval);
            if (MyApp.mTTS == null || MyApp.mTTS.isSpeaking() == false) {
                // Upozorni zvukom
                MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.BELL);
                // Vypocet noveho intervalu pre hlasove upozornenie
                // Odstipujeme 20% poslednej dlzky
                int onePercent = (int) (soundInterval / 100);
                // Ak sa vypocetne dostavame na 0 (kvoli zaokruhlovaniu celych cisiel)
                // tak pouzi 1ms ako jedno percento
                if (onePercent <= 0) {
                    onePercent = 1;
                }
                // Integer division drops the remainder, so the cut is slightly under 20%. For
                // example, 5120 gives onePercent 51 and a new interval of 4100.
                soundInterval -= onePercent * 20;
                // Nastav uroven minimalnej dlzky intervalu
                if (soundInterval < MINIMUM_INTERVAL) {
                    soundInterval = MINIMUM_INTERVAL;
                }
                iWarningCountdown--;
                if (iWarningCountdown <= 0) {
                    iWarningCountdown = 3;
                }
            }
        }
    };

    /**
     * Prijmi ze zakazka je prijata
     */
    private BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Z intentu ziskaj serverId spravy
            long acceptMessageServerId = intent.getExtras().getLong("server_id");
            // Over ci je zakazka aktivna a ci prijate serverId sa rovna serverId spravy aktivnej zakazky
            if (activeJob != null
                    && activeJob.getMessageServerId() == acceptMessageServerId) {
                // Pocitadlo prijatych zakaziek
                countAccepted++;
                // Log
                MyApp.mLog.writeln("Zakazka prijata, serverId:" + acceptMessageServerId, MyLog.NONE);

                // Vypni hlasove upozornenie
                MyAppSoundUtils.stopSpeak();

                // Vypis spravu
                MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_3).show();

                // Vsetky ostatne nove zakazky odmietni
                MsgMsga.rejectJobs(mBoundService);

                // Uspesne ukonci obrazovku
                JobConfirmationActivity.this.setResult(RESULT_OK);
                finish();
            }

        }
    };

    /**
     * Prijmi ze zakazka nie je volna
     */
    private BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Z intentu ziskaj serverId spravy a meno auta ktore zakazku prijalo
            long rejectMessageServerId = intent.getExtras().getLong("server_id");
            String carName = intent.getExtras().getString("carName");
            // Obnov nadpis obrazovky - pocet zakaziek
            refreshTitle();
            // Over ci je zakazka aktivna a ci prijate serverId sa rovna serverId spravy aktivnej zakazky
            if (activeJob != null
                    && activeJob.getMessageServerId() == rejectMessageServerId) {
                // Log
                MyApp.mLog.writeln("Zakazka rezervovana, serverId:" + rejectMessageServerId, MyLog.NONE);
                // Vypni hlasove upozornenie
                MyAppSoundUtils.stopSpeak();
                // Vypis spravu
                MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_4,
                        new String[] { carName }).show();

                // Stops the countdown, cancels any pending download and shows the next job, or
                // finishes the screen if none remain.
                nextJob();
            }
        }

    };

    /**
     * Prijmi ze zakazka je zrusena
     */
    private BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Z intentu ziskaj serverId spravy
            long rejectMessageServerId = intent.getExtras().getLong("server_id");
            // Obnov nadpis obrazovky
            refreshTitle();
            // Over ci je zakazka aktivna a ci prijate serverId sa rovna serverId spravy aktivnej zakazky
            if (activeJob != null
                    && activeJob.getMessageServerId() == rejectMessageServerId) {
                // Log
                MyApp.mLog.writeln("Zakazka zrusena, serverId:" + rejectMessageServerId, MyLog.NONE);
                // Vypni hlasove upozornenie
                MyAppSoundUtils.stopSpeak();
                // Vypis spravu
                MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5).show();

                nextJob();
            }
        }

    };

    /**
     * Zachyt ze bola pridana nova zakazka
     */
    private BroadcastReceiver receiverNewJob = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Obnov nadpis - pocet zakaziek sa zmenil
            refreshTitle();

            // Ak je aktivna zakazka s timeoutom, cas uz vyprsal
            // a je viac ako 1 nova zakazka, tak sa nebude cakat ale odmietni zakazku
            if (
                    activeJob != null
                    && activeJob.getTimeout() > 0
                    && mTimeoutTask.isTimeUp == true
                    && MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1
            ) {
                rejectJob();
            }
        }
    };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    MyApp.mLog.writeln("JobConfirmationActivity-onCreate", MyLog.WARNING);

	    // Init
		super.onCreate(savedInstanceState);

		// Nastav UI obrazovky
        super.setContentView(R.layout.job_confirmation);
        super.setBrightness(0.5f);
        super.lockScreenOrientation();
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // -------------------------------
        // UI
        // -------------------------------
        txtPlaceFrom = (TextView) findViewById(R.id.txtPlaceFrom);
        txtPlaceTo   = (TextView) findViewById(R.id.txtPlaceTo);
        txtCarCount  = (TextView) findViewById(R.id.txtStand);
        txtCarCount.setAnimation(MyApp.getInstance().blinkAnimation);

        layoutProgress = (RelativeLayout) findViewById(R.id.layoutProgress);
        layoutProgress.setVisibility(View.INVISIBLE);

        progress = (TextProgressBar) findViewById(R.id.progressBar);
        progress.setTextColor(Color.WHITE);
        // Runs when the accept progress ends without a matching JobAccepted broadcast. The buttons
        // come back so the driver can try again or reject.
        progress.setTimeoutListener(new ITimeoutListener() {

            @Override
            public void timeout() {
                // Timeout
                layoutProgress.setVisibility(View.INVISIBLE);
                btnAccept.setVisibility(View.VISIBLE);
                btnReject.setVisibility(View.VISIBLE);
                JobConfirmationActivity.this.setTitle(getText(R.string.new_job).toString());
            }
        });

        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopped first so onTimeIsUp cannot reject the job while acceptance is pending.
                mTimeoutTask.stop();

                // Progres
                progress.start(20);
                layoutProgress.setVisibility(View.VISIBLE);

                // Nastav tlacidla
                btnAccept.setVisibility(View.INVISIBLE);
                btnReject.setVisibility(View.INVISIBLE);

                // Clears the "(N)" countdown suffix that onRefreshProgress wrote into the label.
                btnAccept.setText(getText(R.string.accept).toString());

                // Akceptuj zakazku
                acceptJob();
            }
        });

        btnReject = (Button) findViewById(R.id.btnReject);
        btnReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopped so the countdown cannot reject the job in the background while the
                // confirm dialog is open.
                mTimeoutTask.stop();

                // Nastav tlacidla
                btnAccept.setVisibility(View.INVISIBLE);
                btnReject.setVisibility(View.INVISIBLE);

                // Dialog na potvrdenie zrusenia zakazky
                removeDialog(DIALOG_REJECT_JOB);
                showDialog(DIALOG_REJECT_JOB);
            }
        });

        // Nastav layout
        btnAccept.setVisibility(View.INVISIBLE);
        btnReject.setVisibility(View.INVISIBLE);

        // -----------------------------------------
        // Confirmation timeout
        // -----------------------------------------
        mTimeoutTask = new TimeoutTask() {
            @Override
            void onRefreshProgress(int elapsedTime, int timeout) {
                // Zobraz zostavajuci cas na tlacidle
                int remainingTime = timeout - elapsedTime;
                String progressText = getText(R.string.accept) + " (" + String.valueOf(remainingTime) + ")";
                btnAccept.setText(progressText);
            }

            @Override
            void onTimeIsUp() {
                // Cas vyprsal

                // Ak je viac ako 1 nova zakazka, tak sa nebude cakat ale odmietni zakazku
                if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1) {
                    rejectJob();
                }
                btnAccept.setText(getText(R.string.accept).toString());
            }
        };

        // Vypni hlasove upozornenie
        MyAppSoundUtils.stopSpeak();

        // Prihlas sa na prijimanie lokalnych broadcast intentov
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobReserved, new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobCanceled, new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobAccepted, new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewJob, new IntentFilter("sk.quadevio.nca.messages.NewJob"));
    }

    /**
     * @see android.app.Activity#onStart()
     */
    protected void onStart() {
        MyApp.mLog.writeln("JobConfirmationActivity-onStart", MyLog.WARNING);

        super.onStart();

        // Nastav layout
        btnAccept.setVisibility(View.INVISIBLE);
        btnReject.setVisibility(View.INVISIBLE);
    }

    /**
     * Callback when service is binded
     */
    protected void onServiceIsConnected() {
        MyApp.mLog.writeln("JobConfirmationActivity-onServiceIsConnected", MyLog.WARNING);

        super.onServiceIsConnected();

        // Spracuj dalsiu zakazku z databazy
        nextJob();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    protected void onStop() {
        MyApp.mLog.writeln("JobConfirmationActivity-onStop", MyLog.WARNING);

        super.onStop();

        // Ukonci zvukove upozornenie
        mHandler.removeCallbacks(soundTask);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        MyApp.mLog.writeln("JobConfirmationActivity-onDestroy", MyLog.WARNING);

        // Odhlas sa z prijimania lokalnych broadcast intentov
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobReserved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobCanceled);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobAccepted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewJob);

        mHandler.removeCallbacks(soundTask);
        if (mTimeoutTask != null) {
            mTimeoutTask.stop();
        }

        super.onDestroy();
    }

    /**
     * Zachyt backKey - zablokuj back key
     */
    public void onBackPressed() {
        // Tato obrazovka je modalna, nepusti back navrat
    }

    /**
     * Vytvor dialog na potvrdenie odmietnutia zakazky
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Zrusenie
            case DIALOG_REJECT_JOB:
                String msg = getText(R.string.reject) + " ?";
                dialog = new MyDialog(this, msg, MyDialog.TYPE_WARNING)
                    .setPositiveButton(getText(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    rejectJob();
                                }
                    }).setNegativeButton(getText(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Nastav tlacidla
                                    btnAccept.setVisibility(View.VISIBLE);
                                    btnReject.setVisibility(View.VISIBLE);
                                }
                    });
                break;
        }
        return dialog;
    }

    /**
     * Obnov titulok okna
     */
    private void refreshTitle() {
        // Example: "accepted 2, unprocessed 3" after the resource texts are filled in.
        String title = getText(R.string.accepted) + " " + countAccepted +
                ", " + getText(R.string.unprocessed) + " " +
                MyApp.mDbHelper.getTableJobs().getNewJobsCount();
        JobConfirmationActivity.this.setTitle(title);
    }

    /**
     * Prejdi na dalsiu zakazku v lokalnej db
     */
    public void nextJob() {
        MyApp.mLog.writeln("JobConfirmationActivity-nextJob()", MyLog.WARNING);

        // Clears the previous job's timer, download and dialog before a new activeJob is loaded,
        // so their callbacks don't act on the new job.
        mTimeoutTask.stop();
        if (mDownloadTask != null) mDownloadTask.cancel(true);
        mDownloadTask = null;
        removeDialog(DIALOG_REJECT_JOB);

        // Ziskaj kurzor na dalsiu novu zakazku
        Cursor cursor = MyApp.mDbHelper.getTableJobs().getCursorNewJob();
        // An empty cursor means no job is waiting. The cursor is still closed before the screen
        // finishes with RESULT_CANCELED.
        boolean isNoJob = (cursor.getCount() == 0 ? true : false);

        // **************************************************
        // Zobrazenie dalsej zakazky
        // **************************************************
        if (isNoJob == false) {
            MyApp.mLog.writeln("JobConfirmationActivity-nextJob()-mam zakazku", MyLog.WARNING);
            // Nastav aktivnu zakazku
            cursor.moveToFirst();
            activeJob = new Job();
            activeJob.fillAttributes(cursor);

            // Zobraz data o zakazke
            // Zobraz info o pocte vozidiel
            if (activeJob.getCarCount() > 0) {
                txtCarCount.setVisibility(View.VISIBLE);
                txtCarCount.setText(getText(R.string.stand_car_count) + ": " + activeJob.getCarCount());
            }
            else { // Skry
                txtCarCount.setVisibility(View.GONE);
            }
            txtPlaceFrom.setText(activeJob.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
            txtPlaceTo.setText(activeJob.getAdressTo().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
            // Titulok
            refreshTitle();
            // Zapni timer
            if (activeJob.getTimeout() > 0) {
                mTimeoutTask.start(activeJob.getTimeout());
            }
            // Nastav tlacidla
            btnAccept.setVisibility(View.VISIBLE);
            btnReject.setVisibility(View.VISIBLE);

            // Spusti hlasove upozornenie na novu zakazku
            restartSoundNotification();

            // Prehraj adresu - zo stiahnuteho suboru alebo pomocou Android TTS
            if (activeJob.getAdressFrom().containsUrl()) { // Pokial je mozne prehrat subor
                // Stiahni mp3 a prehraj ho
                String url = activeJob.getAdressFrom().getUrl();
                // Spusti download task
                mDownloadTask = new DownloadTask(url, activeJob.getMessageServerId() + ".mp3") {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // Zobraz progres dialog
                        showProgress(JobConfirmationActivity.this);
                    }

                    @Override
                    protected void onDone(File result) {
                        super.onDone(result);
                        // A null result means the download failed. An error toast is shown and the
                        // address is not played.
                        if (result != null) {
                            // Nove upozornenie na zakazku
                            MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_JOB);
                            // Prehraj stiahnuty subor
                            MyAppSoundUtils.playSoundViaTTS("[PlaceFrom]", result.getAbsolutePath(), 2000L, 1, null);
                        }
                        else {
                            // Subor sa nepodarilo stiahnut
                            MyApp.mLog.writeln("Nepodarilo sa stiahnut subor " + url, MyLog.WARNING);
                            MyToast.makeText(JobConfirmationActivity.this, R.string.error).show();
                        }
                    }

                };
                // Spusti download task
                mDownloadTask.execute(new Void[0]);
            }
            else { // Android TTS
                // Nove upozornenie na zakazku
                MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_JOB);
                // Prehraj adresu pomocou Android TTS
                MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
                MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS(), 2000L);
            }
        }
        // Uzavri kurzor
        cursor.close();

        // Pokial sme dosli na koniec db, tak ukonci obrazovku
        if (isNoJob) {
            MyApp.mLog.writeln("JobConfirmationActivity-nextJob()-nemam zakazku", MyLog.WARNING);

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Zavola sa pri prijati (akceptovani) zakazky
     */
    private void acceptJob() {
        // Vypni hlasove upozornenie
        MyAppSoundUtils.stopSpeak();
        // stopSpeak only stops current speech; without removing the callback the bell loop would
        // ring again.
        mHandler.removeCallbacks(soundTask);

        // Potvrd prijatie zakazky
        OutgoingMessageUtils.sendAcceptanceOfJob(mBoundService, activeJob.getDispatcherId(),
                activeJob.getMessageServerId(), activeJob.getJobServerId());

        // Ak bezi navigacna aplikacia a navigacia je aktivna, zobraz ju
        if (CommLib.isApplicationRunning() && Navigation.isNavigationActive) {
            MyApp.mNavigation.show();
        }
    }


    /**
     * Zavola sa pri odmietnuti zakazky
     */
    private void rejectJob() {
        // Vypni hlasove upozornenie
        MyAppSoundUtils.stopSpeak();
        mHandler.removeCallbacks(soundTask);
        // Zobraz toast
        MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_28).show();
        // Sent before the row is deleted. Deleting the row lets nextJob move past this job instead
        // of loading it again.
        OutgoingMessageUtils.sendRejectionOfJob(mBoundService, activeJob.getDispatcherId(),
                activeJob.getMessageServerId(), activeJob.getJobServerId());
        // zmaz zakazku z DB
        MyApp.mDbHelper.getTableJobs().deleteJob(activeJob.getMessageServerId());

        // Spracuj novu zakazku
        nextJob();
    }

    /**
     * Restartuj hlasove upozornenie na novu zakazku
     */
    private void restartSoundNotification() {
        // Nastav interval
        soundInterval = INTERVAL_SOUND;
        // Vypni predchadzajuce hlasove upozornenie a spusti nove
        mHandler.removeCallbacks(soundTask);
        mHandler.post(soundTask);
    }

    /**
     * Timeout task
     */
    static abstract class TimeoutTask implements Runnable {

        int elapsedTime = 0;
        int timeout = 0;
        boolean isStop = false;
        boolean isTimeUp = false;

        @Override
        public void run() {
            // Over ci sa nema zastavit
            if (isStop == false) {
                // Over ci cas neuplynul
                if (elapsedTime == timeout) {
                    // Zastav
                    stop();
                    // Timeout
                    isTimeUp = true;
                    onTimeIsUp();
                }
                else {
                    // Aktualizuj zobrazenie zostavajuceho casu
                    onRefreshProgress(elapsedTime, timeout);
                    // Pripocitaj cas
                    elapsedTime++;
                    // Naplanuj dalsi beh
                    mHandler.postDelayed(this, 1000);
                }
            }
        }

        /**
         * Zacni
         *
         * @param timeoutInSeconds
         */
        final void start(int timeoutInSeconds) {
            // Nastavenia
            isStop = false;
            elapsedTime = 0;
            isTimeUp = false;
            timeout = timeoutInSeconds;
            // Spusti
            mHandler.post(this);
        }

        /**
         * Vypni
         */
        final void stop() {
            // Zastav
            isStop = true;
            // Odstran runnable task
            mHandler.removeCallbacks(this);
        }

        /**
         * Callbacky
         */
        abstract void onTimeIsUp();
        abstract void onRefreshProgress(int elapsedTime, int timeout);
    }

}
