/*
 * Appends timestamped lines to a log file under the sdcard log directory and broadcasts each line
 * locally as it is written. The constructor creates the directory and a fresh file, and in html
 * mode first writes a charset meta header. Every public writeln overload funnels into the private
 * writeln, which opens the streams if needed, writes, flushes and broadcasts, then starts a new
 * file through createNewFile once about 200 KB of characters have been written. saveLogCat
 * separately writes AndroidRuntime errors plus device details to their own .log file.
 */
package sk.quadevia.taxiapp.service;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.messages.MyDateUtils;

public class MyLog {

	private String fileName;
	private OutputStreamWriter osw;
	private FileOutputStream fos;
	private String fileExt;
	private File file;
	private File dir;
	private int fileSize = 0;
	public static final int NONE = 0;
	public static final int INPUT = 1;
	public static final int OUTPUT = 2;
	public static final int ERROR = 3;
	public static final int INFO = 4;
	public static final int WARNING = 5;
	/**
	 * DEBUG shares the value 0 with NONE, so createHtml formats both through its final else
	 * branch.
	 */
	public static final int DEBUG = 0;
	public static final int BUFFER = 6;
	public static final int NOTE = 7;

	public static final String DATA_MESSAGE = "message";

	/**
	 * Template only; each broadcast sends a copy made with new Intent(intent), so the extra is
	 * never stored on this shared instance.
	 */
	private final Intent intent = new Intent("sk.quadevio.nca.messages.NewLogMessage");

	/**
	 * FastDateFormat instances are thread-safe, so these static formatters can be shared.
	 */
	public static final FastDateFormat dateFormatTime = FastDateFormat.getInstance("HH:mm:ss:SSS");
	public static final FastDateFormat dateFormatFile = FastDateFormat.getInstance("dd_MM_yyyy-HH_mm_ss");

	/**
	 * @param fileExt
	 *            extension of saved file we can write log html or txt format
	 */
	public MyLog(String fileExt) {
		this.fileExt = fileExt;
		sBuilder = new StringBuilder();
		dir = new File(MyApp.PATH_SDCARD + "log/");
		if (!dir.exists())
			dir.mkdirs();
		// Sets the file field, which the stream opened just below and every later write depend on.
		createNewFile(fileExt);
		// set additional setting for html file
		if ("html".equals(fileExt)) {
			try {
				// Append mode keeps existing content if the file name already existed.
				fos = new FileOutputStream(file, true);
				osw = new OutputStreamWriter(fos);
				// encoding
				osw.write("<meta http-equiv='Content-Type' content='text/html; charset=" + "UTF-8" + "'>\n");
				osw.flush();
			} catch (FileNotFoundException e) {
				Log.e("NCA", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("NCA", e.getMessage());
				MyToast.makeText(MyApp.mContext, e.getMessage()).show();
				e.printStackTrace();
			}
		}
	}

	private StringBuilder sBuilder;

	private String createHtml(String message, int type, String note) {
		// The builder is reused across calls; createHtml is only called from the synchronized
		// writeln, so calls do not interleave on it.
		sBuilder.setLength(0);
		sBuilder.append(dateFormatTime.format(new Date()) + " ");

		if (type == INPUT) {
			Log.i("NCA", message);
			sBuilder.append("in: " + message);
		} else if (type == OUTPUT) {
			Log.i("NCA", message);
			sBuilder.append("out: " + message);
		} else if (type == WARNING) {
			Log.w("NCA", message);
			sBuilder.append("<b>" + message + "</b>");
		} else {
			Log.i("NCA", message);
			sBuilder.append(message);
		}

		sBuilder.append("<br>");

		return sBuilder.toString();
	}

	/**
	 * Write message in plain text format w/o prefix "in", "out" etc...
	 * 
	 * @param message
	 * @param noparam
	 */
	public synchronized void writeln(String message, boolean noparam) {
		// asHtml is false, so the line gets only a time prefix and a newline, with no in/out
		// prefix or <br>.
		writeln(message, DEBUG, null, false);
		Log.d("NCA", message);
	}

	public synchronized void writeln(String message, int type, String note) {
		writeln(message, type, note, true);
	}

	/**
	 * Spolu s pridanym zaznamom posielam broadcast, ze sa vytvoril novy zaznam vo
	 * formate html
	 * 
	 * @param message
	 * @param type
	 */
	public synchronized void writeln(String message, int type) {
		writeln(message, type, null, true);
	}

	/**
	 * Spolu s pridanym zaznamom posielam broadcast, ze sa vytvoril novy zaznam
	 * 
	 * @param message
	 * @param type
	 * @param asHtml
	 */
	private synchronized void writeln(String message, int type, String note, boolean asHtml) {
		// ignorujem prazdne spravy
		if (message == null)
			return;

		String sLog;
		if (asHtml)
			sLog = createHtml(message, type, note);
		else
			sLog = new StringBuilder(dateFormatTime.format(new Date())).append(" ").append(message).append("\n").toString();

		// Counts characters of the entry, not encoded bytes and not the extra newline added at the
		// write.
		fileSize += sLog.length();

		try {
			// Streams are null after close() or createNewFile, so the first write after a rollover
			// reopens them here.
			if (fos == null)
				fos = new FileOutputStream(file, true);

			if (osw == null)
				osw = new OutputStreamWriter(fos);

			if (osw != null) {
				// Plain-text entries already end in a newline, so this leaves a blank line after
				// each of them.
				osw.write(sLog + "\n");
				osw.flush();

				// posle spravu, kazdy riadok vo vlastnom intente
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(new Intent(intent).putExtra(DATA_MESSAGE, sLog));
			}
		} catch (Exception e) {
		}

		// The limit is 200 * 1024 = 204800 characters and is checked after the write, so the entry
		// that crosses it stays in the old file and the next one goes to the new file.
		if (fileSize > 200 * 1024) {
			createNewFile(fileExt);
			fileSize = 0;
		}
	}

	/**
	 * Vypnutie logu
	 */

	public void close() {
		// Both streams are nulled so writeln reopens them lazily instead of writing to closed
		// ones.
		try {
			if (fos != null) {
				fos.close();
				fos = null;
			}

			if (osw != null) {
				osw.close();
				osw = null;
			}
		} catch (Exception e) {
		}
	}

	public void saveLogCat() {

		DateFormat time = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

		// only errors of AndroidRuntime
		String[] cmnd = new String[] { "logcat", "-d", "AndroidRuntime:E *:S" };

		BufferedReader reader = null;
		try {
			Process mLogcatProc = Runtime.getRuntime().exec(cmnd);
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			String separator = System.getProperty("line.separator");
			log.append("Datum: " + MyDateUtils.dateFormat.format(new Date()));
			log.append(separator);
			log.append("IMEI: " + MyAppUtils.getIMEI());
			log.append(separator);
			log.append("Id zariadenia: " + MyAppUtils.getLoggedInDevice());
			log.append(separator);
			log.append("Id vozidla: " + MyAppUtils.getLoggedInCar());
			log.append(separator);
			log.append("Id vodica: " + MyAppUtils.getLoggedInDriver());
			log.append(separator);
			log.append("Verzia app: " + MyApp.VersionName);
			log.append(separator);
			log.append("Verzia db: 13");
			log.append(separator);
			log.append("Verzia SDK:" + Build.VERSION.SDK_INT + ", android:" + Build.VERSION.RELEASE);
			log.append(separator);
			log.append("Telefon:" + android.os.Build.MANUFACTURER + ", model:" + android.os.Build.MODEL);
			log.append(separator);
			// Reads until the logcat process closes its output.
			while ((line = reader.readLine()) != null) {
				log.append(line);
				log.append(separator);
			}

			// log file
			BufferedWriter out = new BufferedWriter(new FileWriter(MyApp.PATH_SDCARD + "log/" + "id-" + MyAppUtils.getLoggedInDevice() + "_" + time.format(new Date()) + ".log"));
			out.write(log.toString());
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void createNewFile(String fileExt) {
		close();
		// The name has one-second resolution, so two calls in the same second give the same name
		// and the existing file is reused with appending.
		fileName = "log-" + MyAppUtils.getLoggedInDevice() + "-" + dateFormatFile.format(new Date()) + "." + fileExt;
		Log.i("NCA", fileName);

		File newFile = new File(dir, fileName);

		if (!newFile.exists()) {
			try {
				newFile.createNewFile();
			} catch (IOException e) {
				Log.e("NCA", e.getMessage());
			}
		}
		file = newFile;
	}

	public String getFileName() {
		return fileName;
	}

	public void prepareToSend() {
		// save current file with new name
		File newFile = new File(dir, fileName.replace(".txt", ".log"));
		file.renameTo(newFile);
	}
}
