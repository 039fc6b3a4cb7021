/*
 * Checks the lock screen that the preferences page's Info item opens. It shows the time, date,
 * server address, battery, car, driver and device. Once an accepted job starts a ride, it also
 * shows speed, ride distance and the ride's end countdown. Long presses on the lock button switch
 * between the locked state, with the unlock button hidden and the screen dimmed, and the unlocked
 * state, where a slider sets the brightness.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevia.taxiapp.activities.MainActivityTest.brightness;
import static sk.quadevia.taxiapp.stubs.AppHost.text;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.pages.MyPage;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest extends Hosted {

	@Test
	public void lockScreenShowsTheCarRideAndServerAndLocksByLongPress() throws Exception {
		// The battery broadcast is sticky and sent before login, so a receiver registered later
		// still gets level 80.
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		MainActivity main = host.loginDriver();
		main.openPage(MyPage.PAGE_PREFERENCES, null); // behind licence gate 1
		ListView items = (ListView) main.getPagerAdapter().getPageByKey(MyPage.PAGE_PREFERENCES).getLayout().findViewById(R.id.listView);
		shadowOf(items).performItemClick(7); // Info
		// openNext builds the activity that main just started. The info text is read only after
		// the screen has bound to the service.
		LockActivity lock = AppHost.openNext(main, LockActivity.class).get();
		AppHost.runUntil(() -> lock.isServiceConnected(), 5000);

		assertEquals(MyDateUtils.dateFormatTime.format(MyAppUtils.now()), text(lock, R.id.txtTime));
		assertEquals(MyDateUtils.dateFormatDate.format(MyAppUtils.now()), text(lock, R.id.txtDate));
		String info = text(lock, R.id.txtInfo);
		assertTrue(info, info.contains("Connected to the server: 127.0.0.1:" + server.getPort()));
		assertTrue(info, info.contains("Battery: 80%") && info.contains("Car: BA-123AB")
				&& info.contains("Driver: Jan Novak") && info.contains("Device: 0"));

		host.sendJobAccepted(); // an accepted job starts the ride
		assertTrue(AppHost.runUntil(() -> LocalService.mRide.isActive(), 5000));
		AppHost.gpsFix(48.15, 17.1, 10);
		AppHost.gpsFix(48.16, 17.1, 10);
		assertEquals("36", text(lock, R.id.txtSpeed));
		// Two fixes 0.01° of latitude apart are about 1.11 km. The decimal comma is swapped so the
		// text matches in any locale.
		assertEquals("1.11", text(lock, R.id.txtRideDistance).replace(',', '.'));
		info = text(lock, R.id.txtInfo);
		assertTrue(info, info.contains("A ride is active") && info.contains("End of ride in: 5min"));

		View unlock = lock.findViewById(R.id.btnUnlock);
		SeekBar seek = (SeekBar) lock.findViewById(R.id.seekBrightness);
		// The screen starts locked, with the unlock button invisible and brightness at 0.05.
		assertEquals(View.INVISIBLE, unlock.getVisibility());
		assertEquals(0.05f, brightness(lock), 0.001f);
		lock.findViewById(R.id.btnLock).performLongClick();
		assertTrue(unlock.isShown() && seek.isShown());
		// Unlocking raises brightness to 0.8. The slider then sets progress/20: 10 gives 0.5, and
		// 0 is raised to 1, which gives 0.05.
		assertEquals(0.8f, brightness(lock), 0.001f);
		seek.setProgress(10);
		assertEquals(0.5f, brightness(lock), 0.001f);
		seek.setProgress(0); // the lowest is 1 of 20
		assertEquals(1, seek.getProgress());
		assertEquals(0.05f, brightness(lock), 0.001f);
		// With the slider at 20, locking again hides the unlock button but keeps brightness at 1
		// instead of dimming.
		seek.setProgress(20);
		lock.findViewById(R.id.btnLock).performLongClick();
		assertEquals(View.INVISIBLE, unlock.getVisibility());
		assertEquals(1f, brightness(lock), 0.001f);
		lock.findViewById(R.id.btnLock).performLongClick();
		// Unlock then finishes the screen.
		unlock.performClick();
		assertTrue(lock.isFinishing());
	}
}
