/*
 * Runs the voice-driven accept/reject dialog for incoming taxi jobs, one job at a time, taking
 * each from the local jobs table. After the service binds, nextJob loads the first new job,
 * announces its pickup place (a downloaded audio file or text-to-speech) and queues a spoken
 * prompt tagged TTS_START_RECORDING; when that utterance finishes, the TTS listener starts the
 * SpeechRecognizer. Recognized phrases are matched against configurable positive and negative
 * regular expressions, which accept or reject the job, and the on-screen buttons do the same by
 * hand. Local broadcasts about accepted, reserved, canceled and new jobs, plus a per-job
 * countdown, move the screen to the next job or close it.
 */
package sk.quadevia.taxiapp.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import cz.talriria.bor3.CommLib;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppSoundUtils;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Adress;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.messages.MsgMsga;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.MyLog;

public class JobConfirmationActivitySTT extends BindServiceActivity
{
	private Button btnAccept;
	private Button btnReject;
	
	/**
	 * Count of jobs accepted here, shown by refreshTitle; incremented only in receiverJobAccepted.
	 */
	private int countAccepted = 0;
	
	private TextView txtSTT;
	private TextView txtPlaceFrom;
	
	private SpeechRecognizer mSpeechRecognizer;
	/**
	 * The job currently presented; the receivers and recognition results compare its message
	 * server id to decide whether an event concerns it.
	 */
	private static Job activeJob;
	/**
	 * Message server id of activeJob at the moment recognition was started; onResults discards
	 * results when the active job has changed since then.
	 */
	public  long sttActiveJobMessageServerId;
	
	/**
	 * Utterance id of the spoken prompt; the TTS completion listener starts speech recognition
	 * only for this id.
	 */
	private static final String TTS_START_RECORDING = "START_RECORDING";
	/**
	 * Recognition attempts left for the active job, shared by onError and onResults; nextJob
	 * resets it to 2, so a job gets one retry.
	 */
	protected int iRecordingCount;
	
	private static final int DIALOG_REJECT_JOB = 1;
	
	/**
	 * Countdown for the active job's timeout, shown on the accept button; mEnableButtonsTask is a
	 * fixed wait after accepting that re-enables the buttons.
	 */
	private TimeoutTask mTimeoutTask;
	private TimeoutTask mEnableButtonsTask;
	
	/**
	 * Non-null only while the active job's pickup place comes from a downloaded audio file;
	 * retries use it to choose between replaying that file and speaking the address.
	 */
	private DownloadTask mDownloadTask;
	

	/**
	 * Compiled in onCreate from the configured answers, case-insensitive; each recognition
	 * alternative is tested with find(), positive first.
	 */
	private Pattern patternPositive;
	private Pattern patternNegative; 
	
	/**
	 * Closes the screen with RESULT_OK once acceptance of the active job is confirmed, whether it
	 * was accepted here or elsewhere.
	 */
	private BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long acceptMessageServerId = intent.getExtras().getLong("server_id");
			
			if (activeJob != null && activeJob.getMessageServerId() == acceptMessageServerId)
			{
				countAccepted++;
				 
				MyApp.mLog.writeln("STT: Zakazka prijata, serverId:" + acceptMessageServerId, MyLog.NONE);
				
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_3).show();
				MsgMsga.rejectJobs(mBoundService);
				
				JobConfirmationActivitySTT.this.setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	/**
	 * Refreshes the counts on every broadcast, but only when the reserved job is the active one
	 * does it announce the car name and move on.
	 */
	private BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long rejectMessageServerId = intent.getExtras().getLong("server_id");
			String carName = intent.getExtras().getString("carName");
			refreshTitle();
			
			if (activeJob != null && activeJob.getMessageServerId() == rejectMessageServerId)
			{
				MyApp.mLog.writeln("STT: Zakazka rezervovana, serverId:" + rejectMessageServerId, MyLog.NONE);
				
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_4, new String[] { carName }).show();
				
				nextJob();
			}
		}
	};
	
	/**
	 * Same flow as the reservation receiver, for a job canceled on the server side.
	 */
	private BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long rejectMessageServerId = intent.getExtras().getLong("server_id");
			refreshTitle();
			
			if (activeJob != null && activeJob.getMessageServerId() == rejectMessageServerId)
			{
				MyApp.mLog.writeln("STT: Zakazka zrusena, serverId:" + rejectMessageServerId, MyLog.NONE);
				
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5).show();
				
				nextJob();
			}
		}
	};
	
	/**
	 * When the active job's countdown has already run out and more than one new job is waiting, a
	 * newly arrived job causes the active one to be rejected so the queue moves on.
	 */
	private BroadcastReceiver receiverNewJob = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshTitle();
			
			if (activeJob != null && activeJob.getTimeout() > 0 && mTimeoutTask.isTimeUp == true && MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1)
			{
				rejectJob();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onCreate", MyLog.WARNING);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.job_confirmation_stt);
		super.setBrightness(0.5f);
		super.lockScreenOrientation();
		
		// Set the layout for the current dialog
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
				
		// Uses the application context; the listener drives retries and the accept/reject decision
		// from recognized speech.
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(MyApp.mContext);
		mSpeechRecognizer.setRecognitionListener(new MyRecognitionListener());

		txtSTT = (TextView)findViewById(R.id.txtSTT);
		txtPlaceFrom = (TextView)findViewById(R.id.txtPlaceFrom);
		
		btnAccept = (Button) findViewById(R.id.btnAccept);
		// Stops the countdown and locks both buttons for 10 seconds; if no JobAccepted broadcast
		// closes the screen within that time, mEnableButtonsTask unlocks them again.
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				
				mTimeoutTask.stop();
				mEnableButtonsTask.start(10);
				
				btnAccept.setEnabled(false);
				btnReject.setEnabled(false);					
				btnAccept.setText(getText(R.string.accept).toString());
				
				acceptJob();
			}
		});

		btnReject = (Button) findViewById(R.id.btnReject);
		// The countdown stays stopped while the confirmation dialog is open; the buttons are
		// re-enabled only by the dialog's No answer.
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				
				mTimeoutTask.stop();
				
				btnAccept.setEnabled(false);
				btnReject.setEnabled(false);
				
				// Removing before showing makes onCreateDialog build a fresh dialog each time
				// instead of reusing a cached one.
				removeDialog(DIALOG_REJECT_JOB);
				showDialog(DIALOG_REJECT_JOB);
			}
		});
		
		// Per-job countdown; the accept button shows the seconds left, e.g. a 30 s timeout shows
		// 30 at the first tick and 1 at the last.
		mTimeoutTask = new TimeoutTask() {
			void onRefreshProgress(int elapsedTime, int timeout) {
				super.onRefreshProgress(elapsedTime, timeout);
				String title = getText(R.string.accept) + " (" + String.valueOf(timeout - elapsedTime) + ")";
				btnAccept.setText(title);
            };
            
			void onTimeIsUp() {
				super.onTimeIsUp();
				// With only one new job in the table, the job stays on screen after the countdown
				// ends; receiverNewJob rejects it later when another job arrives.
				if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1) rejectJob();
				btnAccept.setText(getText(R.string.accept).toString());
            };
		};
		
		// Post-accept wait shown in the title as "… - 10s" down to "… - 1s", after which the
		// buttons and title are restored.
		mEnableButtonsTask = new TimeoutTask() {
			void onRefreshProgress(int elapsedTime, int timeout) {
				super.onRefreshProgress(elapsedTime, timeout);
				
				String title = getText(R.string.wait_please) + " - " + String.valueOf(timeout - elapsedTime) + "s";
				setTitle(title);
            };
            
			void onTimeIsUp() {
				super.onTimeIsUp();
				
				btnAccept.setEnabled(true);
				btnReject.setEnabled(true);
				
				setTitle(getText(R.string.new_job).toString());
            };
		};
		
		// Nacitanie stringov, ktore pouzijem v reg.vyrazoch
		try
		{
			// If the configured expression does not compile, the warning is logged and a built-in
			// expression is used instead.
			patternPositive = Pattern.compile(MyAppUtils.getSttPositiveAnswer(), Pattern.CASE_INSENSITIVE);
			
		} catch (PatternSyntaxException e)
		{
			MyApp.mLog.writeln("Neplatny vyraz prijatia: " + MyAppUtils.getSttPositiveAnswer(), MyLog.WARNING);
			patternPositive = Pattern.compile("^ano|^\u00ef\u00bf\u00bdno|^prij|^pr\u00ef\u00bf\u00bdj|^priat|^pria\u00ef\u00bf\u00bd",Pattern.CASE_INSENSITIVE);//LOCALE
			e.printStackTrace();
		}

		try
		{
			patternNegative = Pattern.compile(MyAppUtils.getSttNegativeAnswer(), Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e)
		{
			MyApp.mLog.writeln("Neplatny vyraz odmietnutia: " + MyAppUtils.getSttNegativeAnswer(), MyLog.WARNING);
			patternNegative = Pattern.compile("^nie|^odm|^neprij|^nepr\u00ef\u00bf\u00bdj",Pattern.CASE_INSENSITIVE);//LOCALE
			e.printStackTrace();
		}
		
		//Stopnutie TTS - Neskor sa spusti vlastny po pripojeni na service (onServiceIsConnected)
		MyAppSoundUtils.stopSpeak();
		
		// Registracia receivera zaloh
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobReserved, new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobCanceled, new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobAccepted, new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewJob,      new IntentFilter("sk.quadevio.nca.messages.NewJob"));
	}
	
	@Override
	protected void onStart()
	{
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onStart", MyLog.WARNING);
		super.onStart();
		
		// Buttons stay disabled until nextJob has loaded a job after the service connects.
		btnAccept.setEnabled(false);
		btnReject.setEnabled(false);
		
		setOnUtteranceCompletedListener();
	}

	@Override
	protected void onServiceIsConnected()
	{
		super.onServiceIsConnected();
		
		// Jobs are presented only once the service is bound, because accepting and rejecting send
		// messages through mBoundService.
		nextJob();		
	}
	
	@Override
	protected void onStop()
	{
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onStop", MyLog.WARNING);
		super.onStop();

		// Odregistrovanie TTS onUtteranceCompleted listenera (inak bude nedefinovane spravanie)
		MyApp.mTTS.setOnUtteranceProgressListener(null);
		
		// Cancels any listening in progress so no results arrive while the screen is not visible.
		mSpeechRecognizer.cancel();
	}
	
	@Override
	protected void onDestroy()
	{
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onDestroy", MyLog.WARNING);
		
		// Odregistrovanie receivera zaloh
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobReserved);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobCanceled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewJob);
		
		// Receivers are unregistered first so no broadcast can reach a recognizer or timer that is
		// being torn down.
		if (mSpeechRecognizer != null)
		{
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		
		// Odregistrovanie timer tasku
		if (mTimeoutTask != null)
		{
			mTimeoutTask.stop();
			mTimeoutTask = null;
		}
		mEnableButtonsTask.stop();
		
		super.onDestroy();		
	}

	@Override
	public void onBackPressed() {
		// Disable BACK button.
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only DIALOG_REJECT_JOB is handled; any other id returns null.
		Dialog mAlertDialog = null;
		String message = "";
		
		switch(id)
		{
			case DIALOG_REJECT_JOB:
				
				message = getText(R.string.reject) + " ?";
				mAlertDialog = new MyDialog(this, message, MyDialog.TYPE_WARNING)
				.setPositiveButton(getText(R.string.yes), 
						new DialogInterface.OnClickListener() 
						{ 
							public void onClick(DialogInterface dialog, int whichButton) { 
								rejectJob();
							}
						}
				)
				.setNegativeButton(getText(R.string.no), 
						new DialogInterface.OnClickListener() 
						{ 
							public void onClick(DialogInterface dialog, int whichButton) {
								// Answering No restores the buttons only; the job's countdown is
								// not restarted.
								btnAccept.setEnabled(true);
								btnReject.setEnabled(true);
							}
						}
				);
				break;
		}
		return mAlertDialog;
	}
	
	/**
	 * Obnovi titulok s poctom prijatych a nespracovanych zakaziek
	 */
	private void refreshTitle() {
		// Combines countAccepted with the number of new jobs currently in the table, so it
		// reflects rows added or deleted by other code.
		String title = getText(R.string.accepted) + " " + countAccepted + ", " + getText(R.string.unprocessed) + " " + MyApp.mDbHelper.getTableJobs().getNewJobsCount();
		setTitle(title);
	}
	
	/**
	 * Spusti komunikaciu - Obsluha zakaziek 
	 */
	private void nextJob() {

		// Clears everything tied to the previous job (timers, download, dialog, retry count,
		// recognition) before loading the next one, so late callbacks from it find a reset state.
		mEnableButtonsTask.stop();
		mTimeoutTask.stop();
		if (mDownloadTask != null) mDownloadTask.cancel(true);
		mDownloadTask = null;
		removeDialog(DIALOG_REJECT_JOB);
		// Two attempts: the first failure leaves 1 and triggers a retry, the second leaves 0 and
		// stops prompting.
		iRecordingCount = 2;
		
		if (mSpeechRecognizer != null) mSpeechRecognizer.cancel();
		
		boolean isEnd;
		// Only the first row is used; an empty cursor means no job is left and the screen closes
		// with RESULT_OK.
		Cursor cursor = MyApp.mDbHelper.getTableJobs().getCursorNewJob();
		if (cursor.getCount()==0) isEnd = true; else isEnd = false;

		if (!isEnd) {
			cursor.moveToFirst(); 
			activeJob = new Job();
			activeJob.fillAttributes(cursor);
			
			txtSTT.setText("...");
			txtPlaceFrom.setText(activeJob.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
			refreshTitle();

			// A timeout of zero or less means no countdown at all for this job.
			if (activeJob.getTimeout() > 0) mTimeoutTask.start(activeJob.getTimeout());
			
			btnAccept.setEnabled(true);
			btnReject.setEnabled(true);
			
			// ak existuje URL na .mp3, zosten ho stiahnu z URL
			if (activeJob.getAdressFrom().containsUrl()) {
				final String url = activeJob.getAdressFrom().getUrl();
				// The file is named after the message server id, so each job's recording gets its
				// own name.
				mDownloadTask = new DownloadTask(url, activeJob.getMessageServerId() + ".mp3") {
					protected void onStart() {
						super.onStart();
						showProgress(JobConfirmationActivitySTT.this);
					}
					
					protected void onDone(java.io.File file) {
						super.onDone(file);
						
						if (file != null) {
							MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_JOB);
							// The downloaded file is played under the "[PlaceFrom]" key, which the
							// retry paths replay with playEarcon.
							MyAppSoundUtils.playSoundViaTTS("[PlaceFrom]", file.getAbsolutePath(), 0L, 0, null);
							
							// Start earcon ukazuje aplikacii, aby zacala rozpoznavat reci po prehrani tohto earcon
							MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
						} else {
							// Only the success branch queues the TTS_START_RECORDING prompt, so
							// listening starts only after the download succeeded.
							MyApp.mLog.writeln("Nepodarilo sa stiahnut subor " + url, MyLog.WARNING);
							MyToast.makeText(JobConfirmationActivitySTT.this, R.string.error).show();
						}
					};
				};
				mDownloadTask.execute();				
			}
			
			// inak precitaj pociatocnu lokalitu hlasom
			else {
				MyAppSoundUtils.playSoundViaTTS(MyApp.Sound.NEW_JOB);
				MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS(), null);
				
				// Earcon ukazuje aplikacii, aby zacala rozpoznavat reci po prehrani tohto earcon
				MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
			}
		}
		// Closed before finish so the cursor is released in both branches.
		cursor.close();
		
		if (isEnd) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Prijatie zakazky
	 */
	private void acceptJob() {
		
		// Stops speech and listening so the announcement and recognizer do not keep running after
		// the decision.
		MyAppSoundUtils.stopSpeak();
		mSpeechRecognizer.cancel();
		
		OutgoingMessageUtils.sendAcceptanceOfJob(mBoundService, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId());
		
		// Ak je spustena appka a zacala by sa vysielat navigacia
		if (CommLib.isApplicationRunning() && Navigation.isNavigationActive) {
            MyApp.mNavigation.show();
		}
		
		// NOTE: Uzavretie activity sa uskutocni az na zaklade broadcastu o prijati JobAccepted
		// lebo zakazka sa moze prijat aj z inej appky a ak by bolo povodne spustenych viac
		// instancii aktivity, tak obslu si to iba jedna	
	}
	
	/**
	 * Odmietnutie zakazky
	 */
	private void rejectJob() {
		
		// Sends the rejection, deletes the job from the local table and then loads the next one,
		// so nextJob reads the table without this job.
		MyAppSoundUtils.stopSpeak();
		mSpeechRecognizer.cancel();

		MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_28).show();

		OutgoingMessageUtils.sendRejectionOfJob(mBoundService, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId());
		MyApp.mDbHelper.getTableJobs().deleteJob(activeJob.getMessageServerId());
		
		nextJob();
	}	
	
	// Priradenie procedury ktora je spustacia ked je hotove prehravanie TTS earcon
	private void setOnUtteranceCompletedListener() {
		
		// Set in onStart and cleared in onStop, so only a visible screen starts recognition after
		// the prompt finishes.
		if (MyApp.mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			public void onUtteranceCompleted(String utteranceId)
			{
				if (utteranceId.equals(TTS_START_RECORDING)) {
					JobConfirmationActivitySTT.this.runOnUiThread(new Runnable() {
			            public void run() {
							// Runs on the UI thread, because the TTS callback arrives on another
							// thread and the recognizer is used from the main thread; the id is
							// captured here for the check in onResults.
							sttActiveJobMessageServerId = activeJob.getMessageServerId();
							
							final Intent recognizerIntent = RecognizerIntent.getVoiceDetailsIntent(MyApp.mContext);
							String packageName 			   = JobConfirmationActivitySTT.class.getPackage().getName();
							recognizerIntent.putExtra("calling_package",packageName);
							
							// Requests the web-search language model, which is suited to short
							// free-form answers.
							recognizerIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "android.speech.action.WEB_SEARCH");
							
							MyApp.mLog.writeln("STT - Spustam nahravanie ", MyLog.NONE);
							
							mSpeechRecognizer.startListening(recognizerIntent);
			            }
					});
				}
			}
			
		}) == TextToSpeech.ERROR) MyApp.mLog.writeln("STT: Nepodarilo sa nastavit listener vyslovnosti TTS", MyLog.ERROR); 
	}
    
	/**
	 * Rozpoznavanie reci z audia
	 * Sluzba, ktora umoznuje automaticke rozpoznavanie reci z audia (napr. z mikrofonu)
	 */
	@SuppressWarnings("deprecation")
	private class MyRecognitionListener implements RecognitionListener
	{		
		/**
		 * Shows and speaks the error text, then retries while attempts remain, using the same
		 * counter as unmatched results.
		 */
		@Override
		public void onError(int error) 
		{		
			mSpeechRecognizer.cancel();

			String info = "";
			
			// An error code not listed here leaves info empty, so only the numeric code is logged.
			switch (error)
			{
				case SpeechRecognizer.ERROR_AUDIO                  :
			    		info += getText(R.string.stt_error_audio);   
						break;
				case SpeechRecognizer.ERROR_CLIENT                 :
			    		info += getText(R.string.stt_error_audio);   
						break;
				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS :
			   			info += getText(R.string.stt_error_permissions);   
						break;
				case SpeechRecognizer.ERROR_NETWORK  				: 
			    		info += getText(R.string.stt_error_network);  
						break;
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT         :
			    		info += getText(R.string.stt_error_network_timeout); 
						break;
				case SpeechRecognizer.ERROR_NO_MATCH               :
					    info += getText(R.string.stt_error_no_match); 
						break;
				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY         :
						info += getText(R.string.stt_error_recognizer_busy); 
						break;
				case SpeechRecognizer.ERROR_SERVER                 :
						info += getText(R.string.stt_error_server); 
						break;
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT         :
						info += getText(R.string.stt_error_speach_timeout); 
						break;				
			}
			MyApp.mLog.writeln("STT - Chyba:" + error + ", " + info, MyLog.WARNING);
			
			// Zobrazi chybu na displeji
			txtSTT.setText(info);
			
			// Text-to-Speech precita chybu
			MyAppSoundUtils.speak(info);
			
			// Urci, kolko krat je mozne znovu rozpoznavat chybne reci
			iRecordingCount--;
			
				// With the starting value of 2, the first error retries and the second ends the
				// prompting for this job.
				if (iRecordingCount!=0)
				{
					// zopakuj nahravanie
					
					if (error == SpeechRecognizer.ERROR_NETWORK) {
						
						if (mDownloadTask != null) {
							// The earcon replays the downloaded pickup recording; without a
							// download the address is spoken again.
							MyApp.mTTS.playEarcon("[PlaceFrom]", TextToSpeech.QUEUE_ADD, null); 
						} else {		
							MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
						}
						
						// prehraj 10 sekund ticha po lokalite
						MyApp.mTTS.playSilence(10000, TextToSpeech.QUEUE_ADD, null);
						
						// After a network error, 10 s of silence is queued before this prompt, so
						// recognition restarts only after that pause.
						MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
						
						
					} else {
						// Ak zlyhalo, ide znova
						if (mDownloadTask != null) {
							MyApp.mTTS.playEarcon("[PlaceFrom]", TextToSpeech.QUEUE_ADD, null);
						} else {		
							MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
						}

						MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
					}
				}
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d("Speech", "onPartialResults");
		}
	
		@Override
		public void onReadyForSpeech(Bundle params) {
			MyApp.mLog.writeln("STT - nahravam odpoved ", MyLog.NONE);
			txtSTT.setText(getText(R.string.speak_now));
			MyAppSoundUtils.playSound(MyApp.Sound.BEEP, 0L);
		}

		@Override
		public void onResults(Bundle results) 
		{
			// STT onResults su vystupom algoritmu. Ked teda istem vyhodnocovat vysledky, musi odpovedat 
			// prave na zaciatok nahravania konkretnej zakazky.
			
			mSpeechRecognizer.cancel();
			
			// Results are used only if the active job is still the one for which recognition was
			// started.
			if (activeJob.getMessageServerId() == sttActiveJobMessageServerId)
			{
				mTimeoutTask.stop();
				
				txtSTT.setText(getText(R.string.processing));
				
				MyApp.mLog.writeln("STT spracovanie vysledkov", MyLog.NONE);
				
				// Alternatives come from the recognizer in its order of preference, and the first
				// one matching either pattern wins.
				ArrayList<String> listResults = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
				
				if (listResults.size()>0)
				{
					MyApp.mLog.writeln("STT ma vysledok",MyLog.NONE);
				} else {
					MyApp.mLog.writeln("STT nema vysledok",MyLog.NONE);					
				}
				for (int i = 0; i < listResults.size(); i++)
				{
					MyApp.mLog.writeln("STT vysledok " + String.valueOf((i+1)) + ". " + listResults.get(i),MyLog.NONE);
					
					Matcher matcherPositive = patternPositive.matcher(listResults.get(i));
					Log.i("GROUP COUNT", "" +matcherPositive.groupCount());
					// Within one alternative the positive pattern is tested first, so a phrase
					// matching both patterns accepts the job.
					if (matcherPositive.find())
					{
						Log.i("ZHODA", matcherPositive.group(0));
						acceptJob();
						return;
					}
					
					Matcher matcherNegative = patternNegative.matcher(listResults.get(i));
					if (matcherNegative.find())
					{
						Log.i("ZHODA", matcherNegative.group(0));
						rejectJob();
						return;
					}
				}
				
				// Reached only when no alternative matched either pattern. The countdown stopped
				// at the top of this block continues from its previous elapsed time, if this job
				// has one.
				if (activeJob.getTimeout() > 0) mTimeoutTask.resume();
				
				// Zobrazi vysekld, ak nahodou sa nepodarilo identifikovat
				txtSTT.setText(getText(R.string.stt_error_no_match));
				
				// Text-to-Speech precita co sa nepodarilo
				MyAppSoundUtils.speak(getText(R.string.stt_error_no_match).toString());
				
				// urci kolko krat je mozne znovu rozpoznavat chybne reci
				iRecordingCount--;
				
				// Same retry rule as onError: it replays the pickup place and the prompt only
				// while attempts remain.
				if (iRecordingCount!=0)
				{
					// Ak zlyhalo, ide znova
					if (mDownloadTask != null) {
						MyApp.mTTS.playEarcon("[PlaceFrom]", TextToSpeech.QUEUE_ADD, null);
					} else {		
						MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
					}

					MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
				}		
			}
			else
			{
				// The log shows the recorded message server id next to the active job's id.
				MyApp.mLog.writeln("Rusim vyhodnotenie vysledkov pretoze aktivna zakazka sa zmenila. STT id=" + sttActiveJobMessageServerId + ", Aktualne id=" + activeJob.getId(), MyLog.WARNING);
			}
		}
		
		@Override
		public void onBeginningOfSpeech()
		{
			MyApp.mLog.writeln("STT - zaciatok rozpravania", MyLog.NONE);
		}

		@Override
		public void onEndOfSpeech()
		{
			MyApp.mLog.writeln("STT - koniec rozpravania", MyLog.NONE);
		}

	@Override
		public void onBufferReceived(byte[] buffer) { }
	
		@Override
		public void onRmsChanged(float rmsdB) { }
	}	
	
	/**
	 * One-second countdown driven by posting itself to mHandler; the subclasses override the two
	 * hooks to update the UI each tick and at the end.
	 */
	static class TimeoutTask implements Runnable {
		
		int elapsedTime = 0;
		int timeout = 0;
		boolean isStop = false;
		boolean isTimeUp = false;
		
	    /**
	     * Each run either reports progress and reposts itself one second later, or, once
	     * elapsedTime reaches timeout, stops and fires onTimeIsUp.
	     */
	    public void run() {

	    	if (!isStop) {
	    		// With start(3) the refresh hook sees elapsed 0, 1, 2 at 0 s, 1 s and 2 s, and the
	    		// time is up at 3 s; start(0) is up on the first run.
	    		if (elapsedTime == timeout) {
	    			stop();
	    			isTimeUp = true;
		    		onTimeIsUp();
	    		}
	    		else {
		    		onRefreshProgress(elapsedTime, timeout);
		    		elapsedTime++;
		    		mHandler.postDelayed(this, 1000);
	    		}
	    	}
	    }

	    /**
	     * Resets the elapsed time and posts the first tick immediately, so the full timeout is
	     * shown at once.
	     */
	    final void start(int timeout) {
	    	MyApp.mLog.writeln("Timeout START", MyLog.NONE);
	    	isStop     = false;
	    	elapsedTime = 0;
	    	isTimeUp = false;
	    	this.timeout = timeout;
    		mHandler.post(this);
	    }

	    /**
	     * Keeps elapsedTime, so the countdown continues where stop left it; if it had already
	     * reached timeout, the time is up on the next run.
	     */
	    final void resume() {
	    	MyApp.mLog.writeln("Timeout RESUME", MyLog.NONE);
	    	isStop     = false;
	    	isTimeUp=false;
    		mHandler.post(this);
	    }
	    
	    /**
	     * Removing the pending callback, together with the isStop check in run, keeps a later
	     * start or resume from producing two chains of ticks.
	     */
	    final void stop() {
	    	MyApp.mLog.writeln("Timeout STOP", MyLog.NONE);
	    	isStop = true;
	    	mHandler.removeCallbacks(this);
	    }
	    
	    /**
	     * Hook called every second before elapsedTime is incremented, so timeout minus elapsedTime
	     * is the number of whole seconds left.
	     */
	    void onRefreshProgress(int elapsedTime, int timeout) {
	    }

	    /**
	     * Called once per run-out, after stop, with isTimeUp already set.
	     */
	    void onTimeIsUp() {
	    	MyApp.mLog.writeln("Timeout vyprsal", MyLog.NONE);
	    }
	}  
}
