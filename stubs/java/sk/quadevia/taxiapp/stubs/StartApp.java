package sk.quadevia.taxiapp.stubs;

import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.LoginActivity;
import sk.quadevia.taxiapp.activities.MainActivity;

/**
 * The start command (README): the dispatch stand-in on a loopback port, then the app in
 * Robolectric from its launcher. The stand-in sends a drivers and a cars list, the first driver
 * logs in with the first car, and what the screens show and the stand-in received is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		DispatchServer server = new DispatchServer(0);
		try {
			AppHost host = new AppHost(server);
			server.send("drvlst;1;1_Jan Novak;2_Eva Mala_1234;1001");
			server.send("vehlst;1;7_BA-123AB;8_BA-456CD;1002");
			LoginActivity login = host.startLogin();
			Spinner drivers = (Spinner) login.findViewById(R.id.spinnerDriver);
			Spinner cars = (Spinner) login.findViewById(R.id.spinnerCar);
			AppHost.runUntil(() -> drivers.getCount() > 0 && cars.getCount() > 0, 10000);
			System.out.println("login screen: drivers " + items(drivers) + ", cars " + items(cars));

			((android.widget.EditText) login.findViewById(R.id.edtPwd)).setText("1234");
			System.out.println("login screen: " + ((android.database.Cursor) drivers.getSelectedItem()).getString(1)
					+ " with " + ((android.database.Cursor) cars.getSelectedItem()).getString(1) + ", password typed");
			MainActivity main = host.login(login);
			assertNotNull("main screen not opened", main);
			AppHost.runUntil(() -> server.getReceived().stream().anyMatch(m -> m.startsWith("login;")), 10000);
			System.out.println("main screen: " + ((TextView) main.findViewById(R.id.txtInfo)).getText());
			System.out.println("stand-in received: " + server.getReceived());
		} finally {
			server.close();
		}
	}

	private static String items(Spinner spinner) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			android.database.Cursor c = (android.database.Cursor) spinner.getItemAtPosition(i);
			sb.append(i == 0 ? "" : ", ").append(c.getString(c.getColumnIndex("name")));
		}
		return "[" + sb + "]";
	}
}
