/*
 * Handles a "msg" server message that carries either a text message or a job, chosen by the type
 * code in field 7 (0 for text, 1 for a job). parse picks TextMessageParser or JobParser and keeps
 * the column values it returns. action inserts those values into messages_inbox or jobs, and
 * sendIntent then notifies the app. Text that looks like XML goes through MsgXmlParser first,
 * which may replace the text or leave nothing to store. For a job, sendIntent may accept it
 * automatically instead of broadcasting NewJob.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import cz.talriria.bor3.CommLib;

import org.w3c.dom.Document;

import sk.quadevia.taxiapp.MsgXmlParser;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Navigation;
import sk.quadevia.taxiapp.messages.parsers.IMessageParser;
import sk.quadevia.taxiapp.messages.parsers.JobParser;
import sk.quadevia.taxiapp.messages.parsers.TextMessageParser;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

public class MsgMsg implements ISocketMessage {

	public static final String PREFIX = "msg";
	private String notification;
	/**
	 * Set by parse and read by action and sendIntent, so these use the type from the last parse.
	 */
	private int contentType; // Typ objektu vo vnutri msg
	private final int MSG_CONTENT_TEXT_MESSAGE = 0;
	private final int MSG_CONTENT_JOB = 1;
	private final int MSG_CONTENT_TYPE = 7; // Polozka kde je ulozeny typ
											// objektu v msg
	private ContentValues values;
	private long id;

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;
		if (null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))) {
			return false;
		} else {
			String[] tmp = serverMessage
					.split(";");
			// Field 7 is trimmed before parsing, so " 1 " selects the job parser.
			contentType = Integer.parseInt(tmp[MSG_CONTENT_TYPE].trim());
			IMessageParser parser = null;
			switch (contentType) {
			case MSG_CONTENT_TEXT_MESSAGE:
				parser = new TextMessageParser();
				break;
			case MSG_CONTENT_JOB:
				parser = new JobParser();
				break;
			default:
				break;
			}
			// An unknown type code logs an error and makes parse return false.
			if (parser == null) {
				// vypis chybovu hlasku
				MyApp.mLog.writeln("Sprava 'msg' obsahuje neznamy typ objektu (trieda MsgMsg)", MyLog.ERROR);
			} else {
				values = new ContentValues();
				// The chosen parser receives the whole raw message, not just field 7.
				values = parser.parse(serverMessage);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		boolean ret = true;
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		try {
			switch (contentType) {
			case MSG_CONTENT_TEXT_MESSAGE:
				// spracuj textovu spravu ak tato je v XML tvare
				MsgXmlParser msgXmlParser = null;
				Document doc = null;
				String message = values.getAsString("message");
				// Only a message containing all of '<', '>' and '/' is tried as XML. When the
				// check fails, or getDomElement returns null, the text is stored unchanged.
				if (message.contains("<") && message.contains(">")	&& message.contains("/")) {
					msgXmlParser = new MsgXmlParser();
					doc = msgXmlParser.getDomElement(message);
				}
				if (doc != null) {
					msgXmlParser.parseDocument(service, doc);
					// When the XML yields no message content, nothing is inserted and no broadcast
					// is sent.
					if(msgXmlParser.hasMessage()){ // ked ma sprava obsah
						values.put("message", msgXmlParser.getMessage());
						// vloz do db
						id =  mDb.insertOrThrow("messages_inbox","date_receipt",values);
						MyApp.mLog.writeln("Textova sprava z XML ulozena, interne id = " + id, MyLog.NONE);

						// posli intent
						sendIntent(service);
					}
				} else {
					// vloz do db
					id =  mDb.insertOrThrow("messages_inbox","date_receipt",values);
					MyApp.mLog.writeln("Textova sprava ulozena, interne id = " + id, MyLog.NONE);

					// posli intent
					sendIntent(service);
				}
				break;
			case MSG_CONTENT_JOB:
				// vloz do db
				id =  mDb.insertOrThrow("jobs","date_receipt",values);
				MyApp.mLog.writeln("Zakazka ulozena, interne id = " + id, MyLog.NONE);

				// posli intent
				sendIntent(service);
				break;
			default:
				break;
			}
		} catch (SQLException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			// The split gives more than one part only when the error text contains "constraint
			// failed". That case is logged as an id the server already sent, and action still
			// returns true.
			String[] msgs = e.getMessage().split("constraint failed");
			if(msgs.length > 1){
				MyApp.mLog.writeln("Server poslal ID kt. uz bolo raz spracovane!", MyLog.WARNING);
			}
		}
		return ret;
	}

	@Override
	public synchronized String getReply() {
		// The reply is the acknowledgement, then ";", then the current time in server format.
		return new StringBuilder(OutgoingMessageUtils.getMessageNotification(notification)).append(";").append(MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow()))
				.toString();
	}

	/**
	 * Uses contentType, id and values from the last parse and action.
	 */
	private void sendIntent(LocalService service){
			Intent intent = null;
			 switch (contentType) {
			 case MSG_CONTENT_TEXT_MESSAGE:
				 intent = new Intent("sk.quadevio.nca.messages.NewMessage");
				 intent.putExtra("_id", id);
				 intent.putExtra("server_id", values.getAsLong("server_id"));
				 intent.putExtra("dispatcher_id", values.getAsLong("dispatcher_id"));
				 intent.putExtra("message", values.getAsString("message"));
				 break;
			 case MSG_CONTENT_JOB:
				 float distance = 0;
				 // A job has a pickup point only when from_latitude is present. Without one,
				 // distance stays 0 and the job is never accepted automatically.
				 boolean hasPlaceFrom = values.getAsDouble("from_latitude") != null;
				 if(hasPlaceFrom){
					 Location placeFrom = new Location("me");
					 placeFrom.setLatitude(values.getAsDouble("from_latitude"));
					 placeFrom.setLongitude(values.getAsDouble("from_longitude"));
					 Location devicePosition = MyAppUtils.getLastLocation();
					 distance = devicePosition.distanceTo(placeFrom);
					 MyApp.mLog.writeln("Miesto vyzdvihnutia je vzdialene " + distance + " m", MyLog.NONE);
				 }

				 // Auto-acceptance needs the setting on, a pickup point, and a limit of 0 or a
				 // distance within the limit. With a 500 m limit, 320 m accepts and 800 m does
				 // not. On this path intent stays null, so no NewJob broadcast is sent.
				 if(MyAppUtils.isAutoAcceptance() && hasPlaceFrom
						 && (MyAppUtils.getAutoAcceptanceDistance() == 0 || distance <= MyAppUtils.getAutoAcceptanceDistance())
						 ) {
					// automaticke prijatie novej zakazky
					MyApp.mLog.writeln("Automaticke prijatie novej zakazky", MyLog.NONE);
					// odosli spravu o akceptovani zakazky
					OutgoingMessageUtils.sendAcceptanceOfJob(service,
							values.getAsLong("dispatcher_id"),
							values.getAsLong("server_id"),
							values.getAsLong("job_id"));
					//zobrazenie mapy navigacie
					if (CommLib.isApplicationRunning() && Navigation.isNavigationActive) {
						MyApp.mNavigation.show();
					}
					// tu netreba spustat ziadnu aktivitu
				 } else{
					 MyApp.mLog.writeln("Vytvaram udalost: 'NOVA ZAKAZKA'", MyLog.NONE);
					 // spravi udalost
					 intent = new Intent("sk.quadevio.nca.messages.NewJob");
					 intent.putExtra("_id", id);
					 intent.putExtra("place_from", values.getAsString("place_from"));
					 intent.putExtra("job_id", values.getAsLong("job_id"));
					 intent.putExtra("server_id", values.getAsLong("server_id"));
					 intent.putExtra("dispatcher_id", values.getAsLong("dispatcher_id"));
				 }
				 break;
			 default:
				 break;
			 }
			 // intent is null after auto-acceptance or for an unknown type, so nothing is
			 // broadcast.
			 if(intent != null){
				 LocalBroadcastManager.getInstance(MyApp.mContext)
				 .sendBroadcast(intent);
			 }
	}


	@Override
	public boolean doActionInTask() {
		return false;
	}

}
