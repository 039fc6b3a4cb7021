package sk.quadevia.taxiapp.service;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.LogActivity;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest extends Hosted {

	private static String read(MyLog log) throws Exception {
		return new String(Files.readAllBytes(new File(MyApp.PATH_SDCARD + "log/" + log.getFileName()).toPath()), "UTF-8");
	}

	private static String shown(TextView txtLog) {
		// Waits up to 10 s for editable text; on timeout the text is returned anyway, so the
		// assertion can report it.
		AppHost.runUntil(() -> txtLog.getEditableText() != null, 10000);
		return txtLog.getText().toString();
	}

	@Test
	public void logFilesAndTheLogPageShowNewestLinesFirst() throws Exception {
		MainActivity main = host.loginDriver();
		MyApp.mLog.writeln("first line", MyLog.NONE);
		MyApp.mLog.writeln("older line", MyLog.WARNING);
		MyApp.mLogConn.writeln("48.14,17.10", false);

		String html = read(MyApp.mLog);
		assertTrue(MyApp.mLog.getFileName().matches("log-0-\\d\\d_\\d\\d_\\d{4}-\\d\\d_\\d\\d_\\d\\d\\.html"));
		// The WARNING line is written bold; the navcom and OK lines come from the login.
		assertTrue(html, html.contains(" out: navcom;") && html.contains(" in: OK;") && html.contains(" <b>older line</b><br>\n"));
		// A connection log entry is a millisecond time, the text and a blank line, such as
		// "09:15:02:347 48.14,17.10" followed by two newlines.
		assertTrue(read(MyApp.mLogConn).matches("(?s)\\d\\d:\\d\\d:\\d\\d:\\d{3} 48.14,17.10\n\n"));

		ListView prefs = (ListView) main.openPage(1, null).getLayout().findViewById(R.id.listView);
		Shadows.shadowOf(prefs).performItemClick(6);
		// Clicking item 6 is what puts page 7 in the pager, so its position is looked up only
		// afterwards.
		int index = main.getPagerAdapter().getPositionOfPage(7);
		TextView txtLog = (TextView) main.getPagerAdapter().getPage(index).getLayout().findViewById(R.id.txtLog);
		String text = shown(txtLog);
		int older = text.indexOf("older line");
		assertTrue(text, older >= 0 && older < text.indexOf("first line"));
		MyApp.mLog.writeln("calljob;1$", MyLog.OUTPUT); // each new-line broadcast puts its own line on top
		MyApp.mLog.writeln("calljob;2$", MyLog.OUTPUT);
		AppHost.runUntil(() -> txtLog.getText().toString().contains("calljob"), 5000);
		text = txtLog.getText().toString();
		int newest = text.indexOf("out: calljob;2$"), previous = text.indexOf("out: calljob;1$");
		assertTrue(text, newest >= 0 && newest < previous && previous < text.indexOf("older line"));
		// Equal first and last positions show each broadcast line was added once.
		assertEquals(text, previous, text.lastIndexOf("out: calljob;1$"));
		assertEquals(text, newest, text.lastIndexOf("out: calljob;2$"));
	}

	@Test
	public void logScreenSaysWhenTheSdCardIsMissing() {
		host.startService();
		// The card is removed after the service starts but before the activity is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		assertTrue(shown((TextView) log.findViewById(R.id.txtLog)).contains("The SD card is not mounted"));
	}
}
