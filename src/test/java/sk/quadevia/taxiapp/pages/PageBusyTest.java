/*
 * Walks a logged-in driver through the busy page opened from the menu, with events sent to the
 * socket server. Entering busy sends "evt;5;" and records the start time. From the page the driver
 * can call the switchboard, open navigation and finish with a payment. Leaving by Back or Exit
 * asks whether to end the busy state. Ending sends "evt;6;" messages, stops the ride and removes
 * the page.
 */
package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.activities.MainActivityTest.latest;
import static sk.quadevia.taxiapp.activities.MainActivityTest.statusIcon;
import static sk.quadevia.taxiapp.activities.MainActivityTest.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PageBusyTest extends Hosted {

	@Test
	public void busyWithoutJobCallsNavigatesAndIsPaidAndFreed() throws Exception {
		MainActivity main = host.loginDriver();
		// The switchboard settings are committed before the call button is pressed, which reads
		// the number at that point.
		AppHost.prefs().putBoolean(MyAppUtils.KEY_SWITCHBOARD, true)
				.putString(MyAppUtils.KEY_SWITCHBOARD_NUMBER, "0900123456").commit();
		Thread.sleep(1100); // the busy start falls in a later second than the service's start
		shadowOf(main).clickMenuItem(MyPage.PAGE_BUSY);
		assertNotNull(host.awaitSent("evt;5;", 5000));
		long busyStart = MyAppUtils.getCarBusyStart();
		// The recorded busy start must be within 5000 ms of now.
		assertTrue(MyAppUtils.now() - busyStart < 5000);
		assertEquals(R.drawable.ic_status_busy, statusIcon(main));

		PageBusy page = (PageBusy) main.getPagerAdapter().getPageByKey(MyPage.PAGE_BUSY);
		page.getLayout().findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the configured switchboard number as a tel: URI.
		assertEquals("tel:0900123456", call.getDataString());
		page.getLayout().findViewById(R.id.btnNavigation).performClick(); // disabled unlicensed (gate 4)
		assertEquals("cz.talriria.bor3", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

		main.onBackPressed(); // to the menu; there Back asks whether to end the busy state
		main.onBackPressed();
		assertEquals(main.getString(R.string.cancel_job_question), text(latest()));
		// Answering no keeps the car busy.
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(MyAppUtils.isCarBusy());

		page.getLayout().findViewById(R.id.btnDone).performClick();
		AlertDialog payment = latest();
		((TextView) payment.findViewById(R.id.txtPayment)).setText("12.5");
		payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = host.awaitSent("evt;6;", 5000);
		// The first "evt;6;" carries the busy start in the server's date format, a 19-character
		// end time, the payment 12.5 and a trailing number.
		assertTrue(done, done.matches("evt;6;" + MyDateUtils.dateFormatServer.format(busyStart) + ";[-0-9 :]{19};12\\.5;\\d+"));
		// A second "evt;6;" follows with only a number after the prefix.
		assertTrue(host.awaitSent("evt;6;", 5000).matches("evt;6;\\d+"));
		assertEquals(MyApp.MyMessage.MESSAGE_10.getMessage(), AppHost.latestToast());
		// Finishing ends both the busy state and the ride, and the page is removed from the pager.
		assertTrue(!MyAppUtils.isCarBusy() && !LocalService.mRide.isActive());
		assertNull(main.getPagerAdapter().getPageByKey(MyPage.PAGE_BUSY));
		assertEquals(R.drawable.ic_status_free, statusIcon(main));
	}

	@Test
	public void exitOnTheBusyPageAsksAndEndsTheBusyState() throws Exception {
		MainActivity main = host.loginDriver();
		shadowOf(main).clickMenuItem(MyPage.PAGE_BUSY);
		assertNotNull(host.awaitSent("evt;5;", 5000));
		// The Exit button on the busy page asks the same question as Back.
		main.findViewById(R.id.btnExit).performClick();
		assertEquals(main.getString(R.string.cancel_job_question), text(latest()));
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.awaitSent("evt;6;", 5000).matches("evt;6;\\d+"));
		// Ending the busy state this way also ends the ride, which sends "drvend".
		assertNotNull(host.awaitSent("drvend;7;1;", 5000));
		assertTrue(!MyAppUtils.isCarBusy() && !LocalService.mRide.isActive());
		assertNull(main.getPagerAdapter().getPageByKey(MyPage.PAGE_BUSY));
	}
}
