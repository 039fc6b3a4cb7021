/*
 * Tests the configuration-file manager screen against files on Robolectric's emulated external
 * storage. setUp empties the data folder and saves the current preferences as backup.cfg. It then
 * writes fleet.cfg, which holds one known key and one unknown key, plus a templates.txt that is
 * not a configuration file, and opens the screen. Tests pick a row with press and confirm
 * questions with answerYes. Saved files appear in the list, loading applies values only after
 * confirmation, the details view names each key, and deletion asks before removing a file.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.activities.MainActivityTest.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.PreferenceUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerActivityTest {

	private PrefManagerActivity man;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted, so the app's paths under PATH_SDCARD are treated as
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles returns null when the folder does not exist yet; the loop condition covers
		// that case before indexing.
		File[] old = new File(MyApp.PATH_SDCARD + "data").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// Puts backup.cfg at list position 0, which the delete check in the first test relies on.
		PreferenceUtils.saveAppConfig("backup.cfg"); // as MainActivity does at logout
		AppHost.write("data/fleet.cfg", "connection.timeout_message=25\nfleet.colour=red\n");
		AppHost.write("data/templates.txt", "OK\n");
		man = Robolectric.buildActivity(PrefManagerActivity.class).setup().get();
		list = (ListView) man.findViewById(R.id.listView);
	}

	private void press(int button, int position) {
		// The row must be selected before the button is clicked, because the buttons act on the
		// selected file.
		shadowOf(list).performItemClick(position);
		man.findViewById(button).performClick();
	}

	private static void answerYes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the confirmation, such as toasts and list
		// refreshes, has run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesListsLoadsShowsAndDeletesConfigurationFiles() {
		man.findViewById(R.id.btnSave).performClick();
		// Confirming with an empty file name is rejected.
		man.findViewById(R.id.btnOk).performClick();
		assertEquals("Invalid input", AppHost.latestToast());
		((EditText) man.findViewById(R.id.txtFleName)).setText("night");
		man.findViewById(R.id.btnOk).performClick();
		assertEquals("Settings saved to night.cfg", AppHost.latestToast());
		assertEquals(3, list.getCount()); // backup, fleet, night: not templates.txt
		assertEquals("night.cfg", list.getItemAtPosition(2));

		// Changes the live value after night.cfg was saved with 10. Loading must therefore bring
		// back 10, which shows the file's content is applied rather than the current preferences.
		PreferenceManager.getDefaultSharedPreferences(man).edit().putString("connection.timeout_message", "30").commit();
		press(R.id.btnOpen, 2);
		assertEquals(30, MyAppUtils.getTimeoutMessage()); // only after the question
		answerYes((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(10, MyAppUtils.getTimeoutMessage());
		assertEquals("Settings loaded from night.cfg", AppHost.latestToast());

		press(R.id.btnDetails, 2);
		String details = text((AlertDialog) ShadowDialog.getLatestDialog());
		// The details text shows a description line, then the key, value and unit, for example
		// "connection.timeout_message = 10 s".
		assertTrue(details, details.contains("Resend an unconfirmed message after\nconnection.timeout_message = 10 s"));

		// Remembers the details dialog so the next step can check that deleting backup.cfg opens
		// no confirmation at all.
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		press(R.id.btnDelete, 0); // backup.cfg
		assertSame(shown, ShadowDialog.getLatestDialog());
		press(R.id.btnDelete, 2);
		answerYes((AlertDialog) ShadowDialog.getLatestDialog());
		// After confirming, backup.cfg and fleet.cfg remain and night.cfg is removed from disk.
		assertEquals(2, list.getCount());
		assertFalse(new File(MyApp.PATH_SDCARD + "data/night.cfg").exists());
	}

	@Test
	public void unknownKeyIsSkippedWhenAppliedAndShown() {
		// Applying still succeeds although fleet.colour is unknown. The known key takes effect
		// with 25, and the unknown key is neither stored in the preferences nor shown in the
		// details.
		assertTrue(PreferenceUtils.applyAppConfig("fleet.cfg"));
		assertEquals(25, MyAppUtils.getTimeoutMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(man).contains("fleet.colour"));
		press(R.id.btnDetails, 1);
		String details = text((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(details, details.contains("connection.timeout_message = 25 s") && !details.contains("fleet"));
	}
}
