/*
 * Turns an HTTP reply into server message objects and runs their actions against the LocalService.
 * Each $-terminated piece is matched to a message type, parsed and checked with isLast. An
 * accepted piece is recorded as the last message, and its action then runs either directly or in a
 * background ActionTask.
 */
package sk.quadevia.taxiapp.service;

import android.os.AsyncTask;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.messages.ISocketMessage;
import sk.quadevia.taxiapp.messages.IncomingMessageUtils;

public class HttpRequestCallback implements IHttpRequestCallback {

	/**
	 * Runs a message's action off the calling thread; a null message does nothing.
	 */
	class ActionTask extends AsyncTask<Void, Void, Void> {

		ISocketMessage message;

		public ActionTask(ISocketMessage m) {
			message = m;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (message != null) {
				message.action(service);
			}
			return null;
		}

	}

	private LocalService service;

	public HttpRequestCallback(LocalService s) {
		service = s;
	}

	@Override
	public void httpResult(String message) {
		MyApp.mLog.writeln("Spracovanie spravy: " + message, 0, "HTTP");
		if (message == null) {
			return;
		}
		
		// The lookbehind split keeps each $ with its piece, so a$b$ gives a$ and b$.
		String[] messages = message.split("(?<=[$])");
		for (String sMessage : messages) {
			ISocketMessage serverMessage = IncomingMessageUtils.getInstanceOfMessage(sMessage);
			if (serverMessage != null) {
				boolean isParsed = false;
				try {
					// Any exception while parsing counts as unparsed, so the piece is dropped with
					// a log line.
					isParsed = serverMessage.parse(sMessage);
				} catch (Exception e) {
					MyApp.mLog.writeln("Chyba pri analyzovani spravy!", 3, "HTTP");
				}
				if (isParsed && (!IncomingMessageUtils.isLast(sMessage))) {
					// The piece is recorded before its action runs, in either branch below.
					IncomingMessageUtils.addLastMessage(sMessage);
					if (serverMessage.doActionInTask()) {
						new ActionTask(serverMessage).execute();
					} else {
						serverMessage.action(service);
					}
				} else {
					MyApp.mLog.writeln("Sprava nebola spracovana", 0, "HTTP");
				}
			} else {
				MyApp.mLog.writeln(
						"Komunikacny protokol neobsahuje: " + IncomingMessageUtils.parsePrefix(sMessage),
						5, "HTTP");
			}
		}
	}

}
