/*
 * Uploads finished .log files from the device log directory to an FTP folder named by the
 * configured FTP folder plus the IMEI, and deletes each file once the server accepts it. The
 * connection is opened only when the first eligible file turns up and is closed in finally, so a
 * run with nothing to send never connects.
 */
package sk.quadevia.taxiapp;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

import sk.quadevia.taxiapp.ftp.DownloadFilesAsyncTask;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Odosle ukoncene log subory (*.log) z adresara log/ na FTP server z nastaveni
 * do adresara zariadenia (ftp folder + IMEI). Odoslany subor sa na zariadeni vymaze.
 */
public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private FTPClient mFtpClient = new FTPClient();

	@Override
	protected Boolean doInBackground(Void... params) {
		File dir = new File(MyApp.PATH_SDCARD + MyApp.DIRECTORY_LOG);
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and the task then
		// reports false without touching FTP.
		if (files == null) return false;

		boolean isConnected = false;
		int uploadedCount = 0;
		try {
			for (File file : files) {
				// iba ukoncene logy, nie subor do ktoreho sa prave zapisuje
				if (!file.getName().endsWith(".log")) continue;
				if (isCurrentFile(file.getName())) continue;

				if (!isConnected) {
					isConnected = DownloadFilesAsyncTask.connectFtp(mFtpClient, MyAppUtils.getFtpFolder() + MyAppUtils.getIMEI());
					if (!isConnected) return false;
				}

				InputStream inStream = new FileInputStream(file);
				boolean isUploaded = mFtpClient.storeFile(file.getName(), inStream);
				inStream.close();
				if (isUploaded) {
					uploadedCount++;
					MyApp.mLog.writeln("Subor " + file.getName() + " odoslany na FTP", MyLog.NONE);
					// A file is deleted only after a successful store, so a refused file stays on
					// the device and is tried again on the next run.
					file.delete();
				} else {
					MyApp.mLog.writeln("Subor " + file.getName() + " nebol odoslany, odpoved = " + mFtpClient.getReplyCode(), MyLog.WARNING);
				}
			}
		} catch (Exception e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} finally {
			if (isConnected) DownloadFilesAsyncTask.disconnectFtp(mFtpClient);
		}
		MyApp.mLog.writeln("Odoslanych logov na FTP: " + uploadedCount, MyLog.NONE);
		// The result tells whether a connection was made, not whether every file went up: it is
		// true even when some stores failed, and false when no eligible file existed or connecting
		// failed.
		return isConnected;
	}

	private boolean isCurrentFile(String fileName) {
		return fileName.equals(MyApp.mLog.getFileName()) || fileName.equals(MyApp.mLogConn.getFileName());
	}
}
