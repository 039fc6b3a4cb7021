/*
 * Runs on its own thread and plays one job through from acceptance to completion using the real
 * service, writing TEST lines to the app log. It accepts the job, reports that the customer
 * boarded, removes the job from the local jobs table and sends the ride result, sleeping
 * getTestSleep() milliseconds between steps. If no jobs remain, it sends the car-free event and
 * updates MainActivity on its UI thread. The ids come from intent extras read in the constructor.
 */
package sk.quadevia.taxiapp.activities;

import android.content.Intent;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

// vlakno simulujuce priebeh zakazky pre testovanie
public class TestTask extends Thread
{
	private LocalService service;
	private MainActivity activity;
	private long messageServerId;
	private long dispatcherId;
	private long jobServerId;
  
  public TestTask(MainActivity activity, LocalService service, Intent intent)
  {
  	this.service = service;
    this.activity = activity;
    // Missing extras default to -1, and the ids are passed unchanged into every outgoing message.
    this.messageServerId = intent.getLongExtra("server_id", -1);
    this.dispatcherId = intent.getLongExtra("dispatcher_id", -1);
    this.jobServerId = intent.getLongExtra("job_id", -1);
  }

  @Override
  public void run()
  {
    MyApp.mLog.writeln("TEST: Zaciatok testu(sleep = " + MyAppUtils.getTestSleep() + " ms)", 0, "TEST");
    
    MyApp.mLog.writeln("TEST: Automaticky prijem zakazky", 0, "TEST");
    OutgoingMessageUtils.sendAcceptanceOfJob(service, dispatcherId, messageServerId, jobServerId);
    try 
    {
      // An interrupt is caught and printed, and the run continues with the next step.
      Thread.sleep(MyAppUtils.getTestSleep());
    } 
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    
    MyApp.mLog.writeln("TEST: Zakaznik nastupil", 0, "TEST");
    // The destination is sent as an empty address with zero coordinates.
    service.sendMessage(OutgoingMessageUtils.getMessagePlaceTo(messageServerId, "", 0d, 0d), true);
    try 
    {
      Thread.sleep(MyAppUtils.getTestSleep());
    } 
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    // The job row is removed before the count check below, so finishing the only job brings the
    // count to zero.
    MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId);
    MyApp.mLog.writeln("TEST: Zakaznik plati", 0, "TEST");
    // sprava s vysledkom jazdy
    final String message = OutgoingMessageUtils.getMessageMsgn(dispatcherId, messageServerId, jobServerId, true, true, false, true, LocalService.mRide.getStartTime(), MyAppUtils.now(), 0.0, 0.0);
    service.sendMessage(message, true);
    
    try 
    {
      Thread.sleep(MyAppUtils.getTestSleep());
    } 
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  
    // ak skoncila posledna job, tak oznamim dispecingu, ze uz som volny
    if (MyApp.mDbHelper.getTableJobs().getJobCount() == 0)
    {
      service.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);
      // Views may be changed only on the UI thread, so the status and the jobs title are refreshed
      // through runOnUiThread.
      activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
          	// obnovenie stavu
          	activity.refreshStatus();
          	// aktualizacia titulku
        		activity.getPageMenu().refreshJobsTitle();
          }
        });
    }
    
		MyApp.mLog.writeln("TEST: Dokoncena zakazka serverID:" + messageServerId, MyLog.INFO);
    
    try 
    {
      Thread.sleep(MyAppUtils.getTestSleep());
    } 
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    MyApp.mLog.writeln("TEST: Koniec testu", 0, "TEST");
  }
}
