/*
 * Downloads files ending in cfg from the FTP folder formed by MyAppUtils.getFtpFolder() plus
 * getIMEI() into the local data/ folder, and leaves them on the server. parseFileName keeps each
 * local name unchanged and remembers the last one. onPostExecute applies that remembered file as
 * app configuration only when exactly one file was retrieved.
 */
package sk.quadevia.taxiapp.ftp;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.PreferenceUtils;

public class DownloadCfgAsyncTask extends DownloadFilesAsyncTask {
	
	private String fileName;
	
	public DownloadCfgAsyncTask() {
		super(MyAppUtils.getFtpFolder() + MyAppUtils.getIMEI(), "data/");
	}
	@Override
	public boolean filterFileName(String name) {
		System.out.println("Kontrolujem subor: " + name);
		String fileType = "";
		// Only the text after the first dot is checked, so settings.cfg matches but a.b.cfg yields
		// b and is skipped.
		String[] part = name.split("\\.");
		if (part.length > 1) {
			fileType = part[1];
		}
		return ("cfg".equalsIgnoreCase(fileType));
	}

	@Override
	public String parseFileName(String name) {
		this.fileName = name;
		return name;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MyToast.makeText(MyApp.mContext, "S\u00c5\u00a5ahovanie konfigur\u00c3\u00a1cie bolo spusten\u00c3\u00a9").show();
	}
	
	@Override
	protected void onPostExecute(Boolean result, int count, int downloadedCount) {
		if (downloadedCount == 1 ) {
			PreferenceUtils.applyAppConfig(fileName);
			MyToast.makeText(MyApp.mContext, "Konfigur\u00c3\u00a1cia aktualizovan\u00c3\u00a1").show();
		}
	}

	@Override
	public boolean getDeleteFromFtpAfterDownload() {
		return false;
	}
}
