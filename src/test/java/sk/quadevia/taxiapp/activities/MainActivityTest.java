/*
 * Checks the main screen of a logged-in driver: the SOS long press, the break start and stop
 * dialogs, the help web view, and the status icon with the blinking auto-acceptance button. It
 * also covers a copy of the activity brought to the front, a status broadcast that arrives before
 * the service binds, brightness scaling and idle dimming, and the warnings in the quit dialog. The
 * static helpers read dialog text, the status icon and window brightness, and other tests import
 * brightness. tearDown resets the static MyApp.mTimeCorrection, which the brightness test moves
 * forward.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Hosted {

	/** The latest dialog, the text MyDialog shows in it, the status button's icon. */
	public static AlertDialog latest() {
		// The cast holds only while the latest dialog is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String text(AlertDialog dialog) {
		// The message sits in the first child of the dialog's view, as a TextView.
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	public static int statusIcon(Activity main) {
		// Index 0 of the compound drawables is the left one. Its source resource ID is compared
		// with the R.drawable status icons.
		return shadowOf(((Button) main.findViewById(R.id.btnStatus)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@After
	public void tearDown() {
		MyApp.mTimeCorrection = 0;
	}

	@Test
	public void sosBreakHelpStatusAndAutoAcceptanceBlink() throws Exception {
		MainActivity main = host.loginDriver();
		main.findViewById(R.id.imgLocker).performLongClick();
		// The SOS long press sends evt;7, followed by a timestamp and a number.
		assertTrue(host.awaitSent("evt;7;", 5000).matches("evt;7;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;\\d+"));

		shadowOf(main).clickMenuItem(MyPage.PAGE_BREAK);
		assertEquals(main.getString(R.string.question_breaktime_start), text(latest()));
		// Confirming the start question sends evt;3 and shows the stop question. Confirming that
		// sends evt;4.
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(host.awaitSent("evt;3;", 5000));
		assertEquals(main.getString(R.string.question_breaktime_stop), text(latest()));
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(host.awaitSent("evt;4;", 5000));

		main.getPagerAdapter().getPage(0).getLayout().findViewById(R.id.button10).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		// button10 on the first page opens the help dialog. Its web view loads a URL with an imei
		// query.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("https://orders.example/?imei="));
		help.findViewById(R.id.btnOk).performClick();
		assertFalse(help.isShowing());

		assertEquals(R.drawable.ic_status_free, statusIcon(main));
		AppHost.prefs().putBoolean(MyAppUtils.KEY_AUTO_ACCEPTANCE_ENABLE, true).commit();
		main.openPage(MyPage.PAGE_JOBS, null); // behind licence gate 2
		((CheckBox) main.getPagerAdapter().getPageByKey(MyPage.PAGE_JOBS).getLayout().findViewById(R.id.chkAutoAccept)).setChecked(true);
		View auto = main.findViewById(R.id.btnAutoAcceptance);
		assertEquals(View.VISIBLE, auto.getVisibility());
		// Once the preference and the checkbox are both on, the button appears with the app's
		// shared blinkAnimation.
		assertEquals(MyApp.getInstance().blinkAnimation, auto.getAnimation());

		main.openPage(MyPage.PAGE_BUSY, null); // busy switches auto acceptance off
		assertNotNull(host.awaitSent("evt;5;", 5000));
		assertEquals(R.drawable.ic_status_busy, statusIcon(main));
		// Switching to busy sends evt;5, shows the busy icon, hides the button and clears its
		// animation.
		assertEquals(View.INVISIBLE, auto.getVisibility());
		assertEquals(null, auto.getAnimation());
	}

	@Test
	public void copyBroughtToTheFrontClosesAtOnce() throws Exception {
		MainActivity main = host.loginDriver();
		Intent front = new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// The copy is created and destroyed with FLAG_ACTIVITY_BROUGHT_TO_FRONT. It must finish
		// while the first screen stays.
		MainActivity copy = Robolectric.buildActivity(MainActivity.class, front).create().destroy().get();
		assertTrue(copy.isFinishing() && !main.isFinishing());
	}

	@Test
	public void standStatusBeforeTheServiceConnectsLeavesTheDialogForLater() throws Exception {
		host.loginDriver();
		// This copy is only created, so it is not yet bound. The status broadcast with showDialog
		// set arrives before the binding.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create(); // binds at start
		Intent status = new Intent("sk.quadevio.nca.messages.PositionStatus").putExtra("status", 1).putExtra("showDialog", true);
		LocalBroadcastManager.getInstance(again.get()).sendBroadcastSync(status);
		again.start().resume();
		// The test passes if start and resume still end with the service connected.
		assertTrue(AppHost.runUntil(again.get()::isServiceConnected, 5000));
	}

	@Test
	public void brightnessSettingScalesAndIdleDimsAfterAMinute() throws Exception {
		AppHost.prefs().putString(MyAppUtils.KEY_BRIGHTNESS, "10").commit();
		MainActivity main = host.loginDriver();
		// Brightness is the setting divided by 20, so 10 gives 0.5.
		assertEquals(0.5f, brightness(main), 0.001f);

		// The static correction moves the app's clock 61 s ahead. Idling 10 s lets the idle check
		// run, and it dims to 0.05.
		MyApp.mTimeCorrection += 61000; // the app's clock: a minute without a touch
		AppHost.idle(10000);
		assertEquals(0.05f, brightness(main), 0.001f);

		AppHost.prefs().putString(MyAppUtils.KEY_BRIGHTNESS, "20").commit();
		main.onUserInteraction();
		// A touch restores the setting, so 20 gives 1.0. A setting of 1 gives 1/20, which is 0.05.
		assertEquals(1f, brightness(main), 0.001f);
		AppHost.prefs().putString(MyAppUtils.KEY_BRIGHTNESS, "1").commit();
		AppHost.idle(10000);
		assertEquals(0.05f, brightness(main), 0.001f);
	}

	@Test
	public void quitWarnsOfAnActiveRideAndAStoredJobThenLogsOut() throws Exception {
		MainActivity main = host.loginDriver();
		main.findViewById(R.id.btnExit).performClick();
		// With no ride and no job, only the plain question appears. Negative cancels it.
		assertEquals(main.getString(R.string.question_end_app), text(latest()));
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		host.sendJobAccepted();
		assertTrue(AppHost.runUntil(() -> LocalService.mRide.isActive(), 5000));
		main.findViewById(R.id.btnExit).performClick();
		// The dialog shows Html.fromHtml text, so the expected string is rendered the same way.
		assertEquals(html(main.getText(R.string.ride_is_active) + " !\n" + main.getText(R.string.question_end_app_ride)), text(latest()));
		latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The job ID is varied and kept below 10^8.
		long job = System.nanoTime() % 100000000; // a job arrives and is accepted
		server.send("msg;5;0;7;" + job + ";Job;2026-01-01 10:00:00;1;4001;Main Street 1;Station;3001");
		// msga accepts the job, and the app confirms with not;3002.
		server.send("msga;" + job + ";3002");
		assertNotNull(host.awaitSent("not;3002", 5000));
		main.findViewById(R.id.btnExit).performClick();
		assertEquals(html(main.getText(R.string.job_found) + " !\n" + main.getText(R.string.question_end_app)), text(latest()));
		// Despite the stored-job warning, confirming sends logout and finishes the screen.
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(host.awaitSent("logout;", 5000));
		assertTrue(main.isFinishing());
	}

	static float brightness(Activity activity) {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private static String html(String text) {
		return Html.fromHtml(text).toString();
	}
}
