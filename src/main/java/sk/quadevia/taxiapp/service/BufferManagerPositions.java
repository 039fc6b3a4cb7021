/*
 * Buffer manager for the pos and drvend prefixes, using the default timeout. In stop mode it sets
 * isSendingDone once its queue is empty, and it stops the service if the message manager has also
 * finished.
 */
package sk.quadevia.taxiapp.service;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;

public class BufferManagerPositions extends AbstractBufferManager {

	public static boolean isSendingDone = false;
	
	public BufferManagerPositions(LocalService service) {
		super(service);
		mPrefix = new String[] { "pos",
								"drvend" };
		isSendingDone = false;
	}
	
	@Override
	protected void onSendingIsDone() {
			if (LocalService.isStopMode()) {
				MyApp.mLog.writeln("Pozicie z bufra odoslane", MyLog.NONE);
				isSendingDone = true;
				if (BufferManagerMessages.isSendingDone) {
					MyApp.mLog.writeln("Manazer pozicii ukoncuje sluzbu", MyLog.NONE);
					mService.stopSelf();
				}
			}
	}
	@Override
	public synchronized void restart(long interval) {
		MyApp.mLog.writeln("Manazer pozicii - restart", MyLog.NONE);
		super.restart(interval);
	}	
	@Override
	protected void onMessageSent(String buffer) {
		if (!LocalService.isLoggedIn()) {
			// The entry just sent is still in the list, so five queued entries show as 4
			// remaining.
			MyApp.mNotificationHelper.updateNotification(MyApp.mContext.getText(R.string.uploading_positions) + " (" + (mBuffer.size() - 1) + ")");
		}
	}		
}
