/*
 * Covers the jobs page (id 2) for a logged-in driver. The server first sends a vehicle list and a
 * location list, then jobs that the driver accepts on the confirmation screen. Helpers read rows
 * after the main looper has run, list visible button labels in a fixed order and answer the latest
 * dialog. Tests follow a job from activation through boarding, destination, free soon and payment.
 * They also cover view reuse while scrolling, payment input, the row style menu, dispatcher
 * cancellations, taxi meter broadcasts and navigation.
 */
package sk.quadevia.taxiapp.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.activities.JobConfirmationActivityTest.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.talriria.bor3.CommLib;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.JobConfirmationActivity;
import sk.quadevia.taxiapp.activities.JobConfirmationActivityTest;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.stubs.AppHost;

/** The jobs page (id 2) of a logged-in driver with accepted jobs, and the taxi meter's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends Hosted {

	/**
	 * Buttons of a row whose job is accepted but not activated.
	 */
	private static final String FREE = "Activate, Cancel, Call switchboard";
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// The switchboard number is stored so the row's call button has something to dial.
		prefs(MyAppUtils.KEY_SWITCHBOARD, true, MyAppUtils.KEY_SWITCHBOARD_NUMBER, "0900123");
		server.send("vehlst;1;7_BA-123AB;1002");
		// Locations Airport and Station are the choices offered when the destination is picked.
		server.send("loclst;1;5_Airport_48.17_17.21;6_Station_48.15_17.1;1003");
		main = login(host, 1);
	}

	private String await(String prefix) {
		return JobConfirmationActivityTest.await(server, prefix);
	}

	/** Jobs arrive and the driver accepts each on the confirmation screen; then the jobs page opens. */
	private void acceptJobs(long... serverIds) {
		// Each job is sent, accepted and confirmed in turn. The code waits for the "msgn;3;" reply
		// with the job's ids, answers it with "msga;" and waits for the confirmation screen to
		// finish before the next job.
		for (long id : serverIds) {
			server.send(job(id, "SK#Bratislava#Obchodna#" + id, "48.1,17.1", 0, 0));
			JobConfirmationActivity screen = open(main, JobConfirmationActivity.class);
			screen.findViewById(R.id.btnAccept).performClick();
			assertNotNull(await("msgn;3;" + id + ";9" + id + ";1;1;0;0;"));
			server.send("msga;" + id + ";8" + id);
			assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
		}
		// The page opens only after all jobs are confirmed, so its list shows every accepted job.
		list = (ListView) main.openPage(2, null).getLayout().findViewById(R.id.listView1);
	}

	private View row(int i) {
		// The condition is never true, so this just runs pending work for 100 ms before reading
		// the list.
		AppHost.runUntil(() -> false, 100);
		// Waits up to 3000 ms until the list has laid out row i.
		assertTrue(AppHost.runUntil(() -> list.getChildCount() > i, 3000));
		return list.getChildAt(i);
	}

	private void click(int row, int view) {
		row(row).findViewById(view).performClick();
	}

	/** Labels of the row's visible buttons. */
	private String buttons(int i) {
		StringBuilder sb = new StringBuilder();
		// Labels are joined with ", " in this fixed id order, so expected strings follow this
		// order and not the on-screen layout.
		for (int id : new int[] { R.id.btnActivate, R.id.btnCancel, R.id.btnNavigation, R.id.btnNotFound, R.id.btnBoarded,
				R.id.btnDone, R.id.btnFree, R.id.btnCall, R.id.btnPlayFrom })
			if (row(i).findViewById(id).getVisibility() == View.VISIBLE)
				sb.append(sb.length() == 0 ? "" : ", ").append(((Button) row(i).findViewById(id)).getText());
		return sb.toString();
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Done: Robolectric's showDialog asks onCreateDialog(int) only, so the host builds dialog 17 as MainActivity.onCreateDialog(int, Bundle) would. */
	private void pay(String payment, String distance) {
		// Clicking Done only records dialog 17 on the shadow; the dialog itself is built through
		// the pager adapter.
		click(0, R.id.btnDone);
		assertEquals(17, (int) shadowOf(main).getLastShownDialogId());
		main.getPagerAdapter().createDialog(17, null).show();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtPayment)).setText(payment);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDistance)).setText(distance);
		yes();
		// Lets the work posted by the confirmation run before the caller asserts.
		AppHost.runUntil(() -> false, 100);
	}

	@Test
	public void activeJobIsWorkedThroughToThePayment() {
		acceptJobs(501, 502);
		assertEquals(FREE, buttons(0));
		click(0, R.id.btnActivate);
		// Activating row 0 reveals its working buttons, while the other row keeps only the
		// switchboard call.
		assertEquals("Cancel, Navigate, Customer not found, Passenger on board, Call switchboard", buttons(0));
		assertEquals("Call switchboard", buttons(1));

		click(0, R.id.btnCall);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:0900123", call.getAction() + " " + call.getData());

		click(0, R.id.btnNotFound);
		// The first press sends a count of 1 for job 501, and the second a count of 2, which the
		// button label then shows as "2x".
		assertTrue(await("evt;13;").endsWith(";501;1;-513"));
		assertTrue(AppHost.runUntil(() -> "Sent".equals(AppHost.latestToast()), 3000));
		click(0, R.id.btnNotFound);
		assertTrue(await("evt;13;").endsWith(";501;2;-513"));
		assertEquals("Customer not found 2x", ((Button) row(0).findViewById(R.id.btnNotFound)).getText().toString());

		click(0, R.id.btnBoarded);
		// Boarding sends "msgloc;" with an empty name and zero coordinates, and replaces the
		// buttons with the ride set.
		assertNotNull(await("msgloc;501;;0;0;"));
		assertEquals("Passenger on board", AppHost.latestToast());
		assertEquals("Cancel, Navigate, Done, Free soon", buttons(0));

		click(0, R.id.txtTo);
		// Item 0 is Airport, so its name and coordinates go to the server and its name fills the
		// destination field.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertNotNull(await("msgloc;501;Airport;48.17;17.21;"));
		assertEquals("Airport ", ((TextView) row(0).findViewById(R.id.txtTo)).getText().toString());

		click(0, R.id.btnFree);
		// Free soon sends "jobfinish;" and removes its own button.
		assertNotNull(await("jobfinish;501;"));
		assertEquals("Cancel, Navigate, Done", buttons(0));

		pay("12.5", "3.2");
		// Payment 12.5 and distance 3.2 are sent in the job's closing message; the job then leaves
		// the list and 502 remains as a free row.
		assertTrue(await("msgn;3;501;9501;1;1;0;1;").contains(";12.5;3.2;"));
		assertEquals("Done", AppHost.latestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(FREE, buttons(0));
	}

	@Test
	public void rowViewsReusedForOtherJobsKeepTheCanceledAndTheActiveJob() {
		acceptJobs(501, 502, 503);
		click(1, R.id.btnCancel);
		// The cancel question is still open while row 1's view is reused for job 501. Answering
		// yes still cancels job 502, so the question belongs to the job and not to the view.
		list.getAdapter().getView(0, row(1), list); // scrolling reuses the row's view for job 501
		yes();
		assertNotNull(await("msgn;3;502;9502;1;0;1;0;"));
		click(0, R.id.btnActivate);
		// After the active job's view is reused for another job and the list refreshes, row 0 must
		// still show the active job's buttons.
		list.getAdapter().getView(1, row(0), list);
		((android.widget.CursorAdapter) list.getAdapter()).notifyDataSetChanged();
		assertEquals("Cancel, Navigate, Customer not found, Passenger on board, Call switchboard", buttons(0));
	}

	@Test
	public void wrongPaymentIsRefusedAndEmptyOneIsZero() {
		acceptJobs(501);
		click(0, R.id.btnActivate);
		click(0, R.id.btnBoarded);
		// A comma decimal is rejected and the job stays in the table.
		pay("12,5", "3");
		assertEquals("Invalid input", AppHost.latestToast());
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount());
		// Empty fields are sent as 0.0 for both payment and distance, and the job closes with
		// "evt;6;".
		pay("", "");
		assertTrue(await("msgn;3;501;9501;1;1;0;1;").contains(";0.0;0.0;"));
		assertNotNull(await("evt;6;"));
	}

	@Test
	public void rowStyleFromTheMenuIsRemembered() {
		acceptJobs(501);
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// The prepared options menu has four items.
		assertEquals(4, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.style_3));
		// style_3 is stored as layout index 2.
		assertEquals(2, MyAppUtils.getJobLayoutIndex());
		// The page is closed and reopened so its rows are built with the stored style.
		main.closePage(2);
		list = (ListView) main.openPage(2, null).getLayout().findViewById(R.id.listView1);
		View row = row(0); // row_job3: page, from and to on one line
		assertSame(row.findViewById(R.id.txtPage).getParent(), row.findViewById(R.id.txtTo).getParent());
	}

	@Test
	public void dispatcherCancelsAnotherJobOrTheActiveOneAndTheDriverTheLast() {
		acceptJobs(501, 502, 503);
		click(0, R.id.btnActivate);
		server.send("jobc;502;8602");
		// Canceling a job that is not active removes it but keeps 501 active.
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 2, 5000));
		assertEquals("The job was canceled", AppHost.latestToast());
		assertEquals(501, MyAppUtils.getActiveJobId());
		// Canceling the active job shows a different toast and leaves 503 as a free row.
		server.send("jobc;501;8601");
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 5000));
		assertEquals("The active job was canceled by the dispatcher", AppHost.latestToast());
		assertEquals(FREE, buttons(0));

		click(0, R.id.btnCancel);
		yes();
		assertNotNull(await("msgn;3;503;9503;1;0;1;0;"));
		assertNotNull(await("evt;6;"));
		// Only the driver's cancel of the last job sends "evt;6;"; the two dispatcher cancels sent
		// none.
		assertEquals(1, server.getReceived().stream().filter(m -> m.startsWith("evt;6;")).count());
	}

	@Test
	public void taxiMeterReportsBoardingAndPayment() {
		acceptJobs(501);
		Intent goton = new Intent("sk.quadevia.taxiapp.CUSTOMER_GOTON");
		Intent payment = new Intent("sk.quadevia.taxiapp.CUSTOMER_PAYMENT").putExtra("id", 5L).putExtra("price", 25.0).putExtra("distance", 10.0);
		// A payment broadcast with no active job is ignored: the job stays in the table.
		main.sendBroadcast(payment);
		AppHost.runUntil(() -> false, 300);
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount()); // no active job: ignored

		click(0, R.id.btnActivate);
		// The boarding broadcast has the same effect as the Passenger on board button.
		main.sendBroadcast(goton);
		assertNotNull(await("msgloc;501;;0;0;"));
		assertEquals("Cancel, Navigate, Done, Free soon", buttons(0));
		main.sendBroadcast(payment);
		// Price 25.0 and distance 10.0 from the broadcast's extras are sent as the job's payment.
		assertTrue(await("msgn;3;501;9501;1;1;0;1;").contains(";25.0;10.0;"));
		// The payment also produces a NOTIFICATION broadcast carrying the same id 5.
		assertTrue(shadowOf(MyApp.getInstance()).getBroadcastIntents().stream()
				.anyMatch(i -> "sk.quadevia.taxiapp.NOTIFICATION".equals(i.getAction()) && i.getLongExtra("id", 0) == 5));
	}

	@Test
	public void navigationGetsTheRouteElseTheFreeNavigationIntent() {
		// The GPS fix provides the position used by the fallback map intent at the end.
		gps(host, 48.1, 17.1);
		acceptJobs(501);
		click(0, R.id.btnActivate);
		assertFalse(row(0).findViewById(R.id.btnNavigation).isEnabled()); // licence gate 4
		// what the row's navigation does: the navigation app, then the job's route through CommLib
		MyApp.mNavigation.show();
		assertEquals("cz.talriria.bor3.BorMain", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Arguments are start longitude, start latitude, end longitude and end latitude. Each is
		// stored scaled by 100000, for example 17.1 × 100000 = 1710000.
		MyApp.mNavigation.navigate(17.1, 48.1, 17.2, 48.2);
		long[] lons = new long[2], lats = new long[2];
		String[] descs = new String[2];
		// A fresh CommLib instance reports the two waypoints the navigate call stored.
		CommLib lib = new CommLib();
		assertEquals(2, lib.getWayPointsCount());
		lib.getWayPoints(lons, lats, descs);
		assertEquals("[1710000, 1720000] [4810000, 4820000] [start, ciel]",
				Arrays.toString(lons) + " " + Arrays.toString(lats) + " " + Arrays.toString(descs));

		// no navigation app installed: the menu's navigation (id 4) falls back to a map intent
		shadowOf(MyApp.getInstance()).checkActivities(true);
		Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=48.1,17.1"));
		// Only this map intent resolves, so the page has a single target it can open.
		shadowOf(MyApp.mContext.getPackageManager()).addResolveInfoForIntent(waze, app("com.waze.FreeMapAppActivity"));
		main.openPage(4, null);
		// The fallback intent opened from the menu carries the GPS position 48.1,17.1 in its URI.
		assertEquals(waze.getData(), shadowOf(main).getNextStartedActivity().getData());
	}
}
