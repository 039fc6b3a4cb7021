package sk.quadevia.taxiapp;

import org.junit.After;
import org.junit.Before;

import sk.quadevia.taxiapp.stubs.AppHost;
import sk.quadevia.taxiapp.stubs.DispatchServer;

/** A test of the app against the dispatch stand-in: a new stand-in and host before each test, the host stopped after it. */
public abstract class Hosted {

	protected DispatchServer server;
	protected AppHost host;

	@Before
	public void startHost() throws Exception {
		AppHost.newProcess();
		server = new DispatchServer(0);
		host = new AppHost(server);
	}

	@After
	public void stopHost() throws Exception {
		// @After runs even when the test fails, so no host is left running into the next test.
		host.stop();
	}
}
