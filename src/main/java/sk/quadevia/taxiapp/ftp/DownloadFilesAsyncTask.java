/*
 * Downloads the files of one remote FTP folder to a folder on the SD card, and lets subclasses
 * choose which files to take, their local names and whether to delete them remotely. onPreExecute
 * must run first: it creates the client and zeroes the counters. doInBackground then connects,
 * lists ftpFolder from the root and calls download for each accepted file, counting matches and
 * successes, and finally disconnects. onPostExecute passes those counts to the three-argument
 * hook. connectFtp and disconnectFtp are static and take the client as a parameter.
 */
package sk.quadevia.taxiapp.ftp;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamException;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.MyLog;

public abstract class DownloadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	private FTPClient mFtpClient = null;
	/**
	 * Set from connectFtp's result; doInBackground tries to connect only while this is false.
	 */
	private boolean isConnected;
	private String ftpFolder;
	private String localFolder;
	/**
	 * Number of listed files accepted by filterFileName; downloadedCount counts only those
	 * retrieveFile reported as received, e.g. 3 accepted with 1 failure gives 3 and 2.
	 */
	private int count;
	private int downloadedCount;
	
	public DownloadFilesAsyncTask(String ftpFolder, String localFolder) {
		// Adds a trailing slash so that ftpFolder + name forms a path, e.g. "cfg/7" becomes
		// "cfg/7/" and a file resolves to "cfg/7/a.cfg".
		this.ftpFolder = ftpFolder.endsWith("/") ? ftpFolder : ftpFolder + "/"; 
		this.localFolder = localFolder;
	}
	
	/**
	 * pripravi ftp klienta a vynuluje pocitadla pre onPostExecute
	 */
	@Override
	protected void onPreExecute() {
		mFtpClient = new FTPClient();
		count = 0;
		downloadedCount = 0;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		// Forwards the counters filled on the worker thread to the hook that subclasses override.
		this.onPostExecute(result, count, downloadedCount);
	}
	/**
	 * Does nothing by default; subclasses receive the overall result plus both counters here.
	 */
	protected void onPostExecute(Boolean result, int count, int downloadedCount) {	
	}
	
	@Override
	protected Boolean doInBackground(Void... arg) {
		// Without a mounted SD card there is nowhere to write, so the task ends with false before
		// any connection.
		if (!MyAppUtils.isSDCardMounted(true)) return false;
		if (!isConnected) isConnected = connectFtp(mFtpClient, ftpFolder);
		if (isConnected) {
			try {
				// cesty ftpFolder su od korena
				mFtpClient.changeWorkingDirectory("/");
				// connectFtp leaves the working directory at the end of ftpFolder, so without the
				// reset to the root above, the relative path would be resolved a second time
				// inside itself.
				FTPFile[] files = mFtpClient.listFiles(this.ftpFolder);
				for (int i = 0; i<files.length; i++) {
					if (this.filterFileName(files[i].getName())) {
						this.count++;
						if (this.download(files[i].getName())) {
							this.downloadedCount++;
							// Remote deletion happens only after a successful download and uses
							// the same full path that was retrieved.
							if (this.getDeleteFromFtpAfterDownload()) {
								mFtpClient.deleteFile(this.ftpFolder + files[i].getName());
							}
						}
					}
				}
			} catch (IOException e) {
				// An IOException from listing or deleting stops the loop; files already handled
				// stay counted.
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			}
			disconnectFtp(mFtpClient);
			// True means only that the connection succeeded; how many files arrived is reported
			// through the counters.
			return true;
		}
		return false;
	}
	
	/**
	 * Pripoji klienta na FTP server z nastaveni a prejde do adresara ftpFolder (chybajuce vytvori)
	 */
	public static boolean connectFtp(FTPClient mFtpClient, String ftpFolder) {
		// Returns the login result. Passive mode and binary type are set after login, even if
		// login failed. If an exception is thrown after a successful login, true is still
		// returned.
		boolean isConnected = false;
		MyApp.mLog.writeln("Pripajam sa na FTP server: " + MyAppUtils.getFtpHostname() + ", User: " + MyAppUtils.getFtpUsername(), MyLog.NONE);
		try {
			mFtpClient.connect(MyAppUtils.getFtpHostname());
			// connect throws on network failure, so only a reply to the login decides isConnected
			// here.
			isConnected = mFtpClient.login(MyAppUtils.getFtpUsername(), MyAppUtils.getFtpPassword());
			mFtpClient.enterLocalPassiveMode();
			mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
			MyApp.mLog.writeln("Odpoved = " + mFtpClient.getReplyCode(), MyLog.NONE);
			if (isConnected) {
				MyApp.mLog.writeln("FTP server pripojeny", MyLog.INFO);
                // prejde cestu od korena a chybajuce adresare na ftp vytvori
                String[] folders = ftpFolder.split("/");
                // Each segment is entered from the root, e.g. "cfg/7/" splits into cfg and 7,
                // because split drops the trailing empty string. A missing segment is created and
                // entered.
                mFtpClient.changeWorkingDirectory("/");
                for (String folder : folders) {
                    boolean dir_exists = mFtpClient.changeWorkingDirectory(folder);
                    if (!dir_exists) {
                        MyApp.mLog.writeln("Vytvaram adresar na ftp: " + folder, MyLog.NONE);
                        boolean success = mFtpClient.makeDirectory(folder);
                        if (success) {
                            mFtpClient.changeWorkingDirectory(folder);
                        } else {
                            // After a failed makeDirectory the walk goes on with the next segment
                            // from the current directory.
                            MyApp.mLog.writeln("Nepodarilo sa vytvorit adresar na ftp: " + folder, MyLog.ERROR);
                        }
                    }
                }
			} else {
				MyApp.mLog.writeln("FTP server nepripojeny", MyLog.WARNING);
				// A failed login disconnects at once, so callers get false and an already closed
				// client.
				disconnectFtp(mFtpClient);
			}
		} catch (SocketException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (FTPConnectionClosedException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (Exception e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
		return isConnected;
	}
	
	public static void disconnectFtp(FTPClient mFtpClient) {
		try {
			mFtpClient.logout();
			mFtpClient.disconnect();
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
	}
	
	/**
	 * The local path is MyApp.PATH_SDCARD + localFolder + parseFileName(name), while the remote
	 * path keeps the original name. Returns true only when retrieveFile reports success. Every
	 * exception is logged and gives false.
	 */
	private boolean download(String fileName) {
		boolean isDownloaded = false;
		OutputStream outStream;
		try {
			MyApp.mLog.writeln("Prijmam subor do zariadenia " + fileName, MyLog.NONE);
            String localFileName = this.parseFileName(fileName);
            File file = new File(MyApp.PATH_SDCARD + this.localFolder + localFileName);
			if (file.exists()) {
				MyApp.mLog.writeln("Vymazavam povodny subor na zariadeni " + fileName, MyLog.NONE);
				// If an existing file cannot be deleted, createNewFile below returns false and the
				// file is skipped with a warning.
				if (file.delete()) {
					MyApp.mLog.writeln("Subor " + fileName + " vymazany ", MyLog.NONE);
				} else {
					MyApp.mLog.writeln("Subor " + fileName + " nebol vymazany", MyLog.WARNING);	
				}
			} 
			if (file.createNewFile()) {
				outStream = new FileOutputStream(file);
				try {
					isDownloaded = mFtpClient.retrieveFile(this.ftpFolder + fileName, outStream);
				} finally {
					// Closed in finally so the local file handle is released even if retrieveFile
					// throws.
					outStream.close();
				}
				if (isDownloaded) {
					MyApp.mLog.writeln("Subor " + fileName + " prijaty", MyLog.NONE);
				} else {
					MyApp.mLog.writeln("Subor " + fileName + " nebol prijaty", MyLog.WARNING);	
				}
			} else {
				MyApp.mLog.writeln("Subor " + fileName + " sa nepodarilo vytvorit", MyLog.WARNING);	
			}
		} catch (FileNotFoundException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (FTPConnectionClosedException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (CopyStreamException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		} catch (Exception e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
		return isDownloaded;
	}
	/**
	 * vola sa pre kazdy subor na ftp servri a rozhodne, 
	 * ci sa ma stiahnut
	 * 
	 * @param fileName
	 * @return true ak sa ma subor stiahnut
	 */
	public abstract boolean filterFileName(String fileName);

	/**
	 * vrati nazov, ktory bude dany suboru pri ukladani (zapisani) lokalne
	 * na ftp servri sa meno subora nemeni
	 * @param fileName
	 * @return lokalny nazov suboru
	 */
	public abstract String parseFileName(String fileName);
	
	/**
	 * ak vrati true, stiahnuty subor sa vymaze z ftp servera
	 * @return
	 */
	public abstract boolean getDeleteFromFtpAfterDownload();
}
