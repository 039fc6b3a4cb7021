/*
 * Buffer manager for the chat, event, login, stand and job prefixes, with the message timeout
 * taken from settings. It counts repeated sends of the head message, and past a configured limit
 * it pings and drops the socket to reconnect to another server. In stop mode, this manager and
 * BufferManagerPositions each set their own isSendingDone, and whichever finishes second stops the
 * service.
 */
package sk.quadevia.taxiapp.service;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;

public class BufferManagerMessages extends AbstractBufferManager {

	/**
	 * Static, so it is shared by all instances; removeMessageFromBuffer and clean reset it.
	 */
	private static int unsentMessageCount = 0;
	static boolean isSendingDone = false;
	
	public BufferManagerMessages(LocalService service) {
		super(service);
		mPrefix = new String[] { "msg",
				"msgn",
				"msgloc",
				"evt",
				"login",
				"logout",				
				"getstands",
				"getond",
				"standenter",
				"standexit",
				"getstand",
				"jobfinish",
				"calljob",
				"callrcv",
				};
		isSendingDone = false;
		timeout = MyAppUtils.getTimeoutMessage();
	}

	@Override
	protected void onSendingIsDone() {
			if (LocalService.isStopMode()) {
				MyApp.mLog.writeln("Spravy z bufra odoslane", MyLog.NONE);
				isSendingDone = true;
				if (BufferManagerPositions.isSendingDone) {
					MyApp.mLog.writeln("Manazer sprav ukoncuje sluzbu", MyLog.NONE);
					mService.stopSelf();
				}
			}
	}
	
	@Override
	public synchronized void restart(long interval) {
		MyApp.mLog.writeln("Manazer sprav - restart", MyLog.NONE);
		super.restart(interval);
	}	

	@Override
	public synchronized void removeMessageFromBuffer() {
		super.removeMessageFromBuffer();
		unsentMessageCount = 0;
	}

	@Override
	protected void onMessageSent(String buffer) {
		unsentMessageCount++;
		// With a limit of 3, sends 1 to 3 are only logged, and the fourth triggers the ping and
		// reconnect, after which counting starts again from 0.
		if (unsentMessageCount <= MyAppUtils.getUnsentMessageCount()) {
			MyApp.mLog.writeln("Odosielam spravu " + buffer + " " + unsentMessageCount + "x", MyLog.NONE);
		} else {
			MyApp.mLog.writeln("PING", MyLog.WARNING);
			PingAsyncTask pingTask = new PingAsyncTask(mService);
			pingTask.execute();
			MyApp.mLog.writeln("Manazer sprav zatvara pripojenie na server", MyLog.WARNING);
			mService.closeCommunicationSocket(LocalService.RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
			unsentMessageCount = 0;
		}
	}	
	
	public static void clean() {
		unsentMessageCount = 0;
	} 	
}
