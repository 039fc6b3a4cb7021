/*
 * Checks the login screen fed by a server driver list. The driver without a password reaches the
 * main screen, which sends login. The driver with a password is refused when the field is empty or
 * wrong.
 */
package sk.quadevia.taxiapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.Hosted;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Hosted {

	private LoginActivity login;
	private Spinner drivers;

	@Before
	public void setUp() throws Exception {
		// setUp fails early unless the spinner holds both listed drivers.
		login = host.loginScreen("drvlst;1;1_Jan Novak;2_Eva Mala_1234;1001", AppHost.CARS);
		drivers = (Spinner) login.findViewById(R.id.spinnerDriver);
		assertEquals(2, drivers.getCount());
	}

	@Test
	public void driverLogsInAndMainScreenSendsLogin() throws Exception {
		// The screen asks the server for its lists with getlst before anything is chosen.
		assertNotNull(server.waitFor("getlst;", 5000));
		drivers.setSelection(1); // Jan Novak, no password
		MainActivity main = host.login(login);
		assertNotNull(main);
		assertNotNull(host.awaitSent("login;0;1;0;7;", 10000));
		assertTrue(MyAppUtils.isLoggedIn());
		assertEquals("Jan Novak", MyAppUtils.getLoggedInDriverName());
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() {
		drivers.setSelection(0); // Eva Mala, password 1234
		// A null result means no main screen opened. The refusal toast is checked only after the
		// second, wrong value.
		assertNull(host.login(login));
		((EditText) login.findViewById(R.id.edtPwd)).setText("999");
		assertNull(host.login(login));
		assertEquals(MyApp.MyMessage.MESSAGE_21.getMessage(), AppHost.latestToast());
		assertTrue(!MyAppUtils.isLoggedIn() && !login.isFinishing());
	}
}
