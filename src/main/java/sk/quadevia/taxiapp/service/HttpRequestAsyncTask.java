/*
 * Posts one buffered message to the HTTP host on a background thread and hands the reply to
 * HttpRequestCallback. doInBackground builds the request URL from the device, car and message
 * text, then returns the response body or null. onPostExecute filters that reply and forwards only
 * the part up to its first $.
 */
package sk.quadevia.taxiapp.service;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.IncomingMessageUtils;

public class HttpRequestAsyncTask extends AsyncTask<String, Void, String> {

	private IHttpRequestCallback callback;

	
	public HttpRequestAsyncTask(LocalService service) {
		callback = new HttpRequestCallback(service);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			MyApp.mLog.writeln("HTTP odpoved je null", 0, "HTTP");
		} else if (result.startsWith("ok")) {
			MyApp.mLog.writeln("HTTP odpoved: ok", 0, "HTTP");			
		} else if (!result.contains("$")) {
			MyApp.mLog.writeln("HTTP odpoved: " + result + " neobsahuje znak $", 5, "HTTP");
		} else if (IncomingMessageUtils.parsePrefix(result).equals("not")) {
			MyApp.mLog.writeln("HTTP odpoved NOT ignorujem", 0, "HTTP");
		}
		else
		{
			// Keeps the text through the first $, so a;1$b becomes a;1$.
			String r = result.substring(0, result.indexOf("$") + 1);
			MyApp.mLog.writeln("HTTP odpoved: " + r, 0, "HTTP");
			callback.httpResult(r);
		}
	} 

	@Override
	protected String doInBackground(String... params) {				
		// Each task uses its own client, which is shut down in finally whether or not the request
		// succeeded.
		HttpClient httpClient = new DefaultHttpClient();
		// The message travels in the query string with spaces replaced by plus signs, and only
		// params[0] is used.
		String h = "http://" + MyAppUtils.getHttpHost() + "/msgn/?msgn=" + MyAppUtils.getLoggedInDevice() + ";" + MyAppUtils.getLoggedInCar() + ";" + params[0].replace(" ", "+");
		HttpPost httpPost = new HttpPost(h);
		try {
			MyApp.mLog.writeln("HTTP poziadavka: " + h, 0, "HTTP");
			HttpResponse httpResponse = httpClient.execute(httpPost);						
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (ClientProtocolException e) {
			MyApp.mLog.writeln("HTTP: " + e.getMessage(), MyLog.WARNING);
		} catch (IOException e) {
			MyApp.mLog.writeln("HTTP: " + e.getMessage(), MyLog.WARNING);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
