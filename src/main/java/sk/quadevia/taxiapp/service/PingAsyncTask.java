/*
 * Sends one HTTP POST to the configured ping host, with the logged-in device, driver and car ids
 * in the query string, on a background thread. doInBackground returns the response body, or null
 * after logging the failure, and onPostExecute logs that result on the main thread.
 */
package sk.quadevia.taxiapp.service;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;

public class PingAsyncTask extends AsyncTask<String, Void, String> {

	private LocalService service;

	public PingAsyncTask(LocalService service) {
		this.service = service;
	}

	@Override
	protected String doInBackground(String... params) {

		// A new client is created for each run, and the finally block shuts down its connection
		// manager on success and on failure, before the value is returned.
		HttpClient httpclient = new DefaultHttpClient();

		String url = "http://" + MyAppUtils.getPingHost() + "/?" + "imei=" + MyAppUtils.getLoggedInDevice() + "&idvodic=" + MyAppUtils.getLoggedInDriver() + "&idvozidlo=" + MyAppUtils.getLoggedInCar();

		HttpPost httppost = new HttpPost(url);

		try {
			MyApp.mLog.writeln("HTTP poziadavka: " + url, MyLog.NONE, "Ping");
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entityResponse = response.getEntity();

			return EntityUtils.toString(entityResponse);

		} catch (ClientProtocolException e) {
			MyApp.mLog.writeln("HTTP: " + e.getMessage(), MyLog.WARNING, "Ping");
		} catch (IOException e) {
			MyApp.mLog.writeln("HTTP: " + e.getMessage(), MyLog.WARNING, "Ping");
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached only after one of the two catch blocks has run.
		MyApp.mLog.writeln("HTTP -> nedostupne", MyLog.NONE, "Ping");

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// When the host was unreachable the result is null and is logged as the text "null".
		MyApp.mLog.writeln("HTTP odpoved -> " + result, MyLog.NONE, "Ping");
	}
}
