package sk.quadevia.taxiapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Stiahne subor z url do adresara MyApp.PATH_DOWNLOADS pod zadanym menom.
 * onStart() a onDone(File) sa volaju v hlavnom vlakne, onDone dostane null ak sa stiahnutie nepodarilo.
 */
public class DownloadTask extends AsyncTask<Void, Void, File> {

	private String url;
	private String fileName;
	/**
	 * Set only by showProgress. It stays null when no dialog was shown.
	 */
	private ProgressDialog progressDialog;

	public DownloadTask(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	protected void onPreExecute() {
		onStart();
	}

	@Override
	protected File doInBackground(Void... params) {
		File file = new File(MyApp.PATH_DOWNLOADS, fileName);
		HttpURLConnection connection = null;
		try {
			// The mkdirs result is ignored. If the directory is missing, opening the output stream
			// throws and the catch returns null.
			new File(MyApp.PATH_DOWNLOADS).mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns null before a file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyApp.mLog.writeln("Stahovanie " + url + ": odpoved " + connection.getResponseCode(), MyLog.WARNING);
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closing in finally releases the streams on a read or write error too, before the
				// catch deletes the partial file.
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			MyApp.mLog.writeln("Stahovanie " + url + ": " + e.getMessage(), MyLog.ERROR);
			// A failed download does not leave a truncated file under the target name.
			file.delete();
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(File result) {
		onDone(result);
	}

	/**
	 * Zaciatok stahovania (hlavne vlakno)
	 */
	protected void onStart() {}

	/**
	 * Koniec stahovania (hlavne vlakno), result je null pri chybe
	 */
	protected void onDone(File result) {
		// Subclasses that override onDone must call super, or the dialog stays on screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Zrusene stahovanie (hlavne vlakno): onDone sa nevola, len sa zavrie progres dialog
	 */
	@Override
	protected void onCancelled(File result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Zobrazi progres dialog, ktory sa zavrie v onDone
	 */
	public void showProgress(Activity activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getText(R.string.wait_please));
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
}
