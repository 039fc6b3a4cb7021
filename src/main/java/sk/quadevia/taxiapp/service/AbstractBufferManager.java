/*
 * Keeps a queue of outgoing messages, stored in the messages_buffer table, and delivers them one
 * at a time through the service. When the in-memory list is empty, run loads the pending rows for
 * this manager's prefixes. It then sends the entry at the end of the list and arms timeoutTask,
 * which re-runs the manager to resend that same entry if removeMessageFromBuffer is not called
 * within timeout seconds. removeMessageFromBuffer deletes the head entry and posts run for the
 * next one, and an empty queue ends in onSendingIsDone. All scheduling goes through one static
 * Handler shared by every manager instance.
 */
package sk.quadevia.taxiapp.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.messages.IncomingMessageUtils;

public abstract class AbstractBufferManager implements Runnable {

	private final int ONE_MINUTE = 60 * 1000;
	private final int INTERVAL = 2 * 1000;
	/**
	 * Seconds counted by timeoutTask since the last send; it is reset on each send and on each
	 * timeout.
	 */
	private int elapsedTime;	
	/**
	 * Number of one-second ticks before the head message is resent; subclasses may replace the
	 * default.
	 */
	protected int timeout = 10;
	/**
	 * Must be filled by the subclass constructor, because run, isRegisteredMessage and the timeout
	 * log all read it.
	 */
	protected String[] mPrefix;
	protected static Handler mHandler = new Handler();
	protected LocalService mService;	
	/**
	 * Pending messages; the next one to send is always at the last index, see lastOne.
	 */
	protected ArrayList<BufferMessage> mBuffer = new ArrayList<BufferMessage>();
	private boolean allDrivers = false;
	
	public AbstractBufferManager(LocalService service) {
		mService = service;
	}
	
	// counts seconds since the last send and re-runs the manager once the timeout is reached
	private Runnable timeoutTask = new Runnable() {
		@Override
		public synchronized void run() {
			// With timeout 10, the first tick right after a send sees 0, so the resend comes on
			// the eleventh tick, about ten seconds later.
			if (elapsedTime >= timeout) {				
				if (mBuffer.size() > 0) {
					MyApp.mLog.writeln("Timeout buffer (" + mPrefix[0] + ") " + timeout + "s, Id:" + mBuffer.get(lastOne()).id, MyLog.NONE);
				}
				elapsedTime = 0;
				// Removing before posting keeps a single queued run of the manager when one is
				// already pending.
				mHandler.removeCallbacks(AbstractBufferManager.this);
				mHandler.post(AbstractBufferManager.this);
			} else {
				elapsedTime++;
				mHandler.postDelayed(this, 1000L);
			}

		}
	};

	@Override
	public synchronized void run() {
		//prida z databazy do buffra nespracovane spravy
		if (mBuffer.size() == 0) {
			Cursor cursorA = MyApp.mDbHelper.getCursorBuffer(mPrefix, allDrivers);
			Log.i("BUFFER", "Refresh buffer (" + mPrefix[0] + ")" + "(pocet: " + cursorA.getCount() + ", " + "all: " + (allDrivers ? "true" : "false") + ")");
			cursorA.moveToFirst();
			while (!cursorA.isAfterLast()) {
				BufferMessage bm = new BufferMessage();
				bm.setId(cursorA.getLong(cursorA.getColumnIndex("_id")));
				bm.setContent(cursorA.getString(cursorA.getColumnIndex("message")));
				bm.setNote(cursorA.getString(cursorA.getColumnIndex("note")));
				bm.setTime(cursorA.getLong(cursorA.getColumnIndex("date")));
				bm.setPrefix(cursorA.getString(cursorA.getColumnIndex("prefix")));
				// Inserting at index 0 reverses the cursor order, so the first row from
				// getCursorBuffer ends up at lastOne and is sent first.
				mBuffer.add(0, bm);
				cursorA.moveToNext();
			}
			cursorA.close();
		}
		if (mBuffer.size() > 0) {
			BufferMessage bm = mBuffer.get(lastOne());
			long age = MyAppUtils.now() - bm.getTime();			
			// Only entries older than a minute get an age note, for example one queued 90 seconds
			// ago.
			String note = (age > ONE_MINUTE) ? "age: " + MyAppUtils.getAge(age) : "";			
			// The stored note and the age note are joined with a comma only when both are
			// non-empty.
			note = bm.getNote() + ((bm.getNote().length() > 0) && (note.length() > 0) ? "," : "") + note;
			// When disconnected, nothing is sent and the countdown is not armed, so the entry
			// waits for the next run.
			if (LocalService.isServerConnected()) {
				mService.sendMessage(bm.getContent(), false, note, null);
				onMessageSent(bm.getContent());
				elapsedTime = 0;
				// Restarting the countdown here means a missing removeMessageFromBuffer leads to a
				// resend.
				mHandler.removeCallbacks(timeoutTask);
				mHandler.post(timeoutTask);
			}
			// The httpSent flag lives only on the in-memory object, so a msgn entry goes over HTTP
			// once per load, whatever the socket state; a reload after stop builds fresh objects
			// with the flag cleared.
			if (!bm.isHttpSent() && bm.getPrefix().equals("msgn")) {
				bm.setHttpSent(true);
				HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(mService);
				httpRequestAsyncTask.execute(bm.getContent() + "$");
			}
		} else {
			// The list is still empty after reloading from the database, so the countdown stops
			// and completion is reported.
			mHandler.removeCallbacks(timeoutTask);
			onSendingIsDone();
		}
	}

	protected abstract void onMessageSent(String buffer);
	
	protected abstract void onSendingIsDone();

	
	/**
	 * stop clears the in-memory list, so the delayed run reloads everything from the database.
	 */
	public void restart(long interval) {
		stop();
		mHandler.postDelayed(this, interval);
	}
	
	public synchronized void stop() {
		mHandler.removeCallbacks(this);
		mHandler.removeCallbacks(timeoutTask);
		mBuffer.clear();
	}
	
	/**
	 * Expects a non-empty list. The entry leaves memory only if the database delete succeeded and
	 * it is still at the head; run is posted either way, and it resends that entry or moves to the
	 * next.
	 */
	public synchronized void removeMessageFromBuffer() {
		mHandler.removeCallbacks(timeoutTask);
		BufferMessage bm = mBuffer.get(lastOne());
		Log.i("BUFFER", "Vymazavam spravu id = " + bm.id);
		boolean isDeleted = MyApp.mDbHelper.delete("messages_buffer", bm.id);
		if (isDeleted && hasId(bm.getId())) {
			mBuffer.remove(bm);
		}	
		mHandler.post(AbstractBufferManager.this);		
	}

	/**
	 * Returns the new row id, or null when the insert throws SQLException. A restart happens only
	 * if the list is empty; otherwise the new row stays in the database until the list drains and
	 * run reloads.
	 */
	public synchronized Long addMessageToBuffer(String key, String note) {
		Long id = null;
		ContentValues cv = new ContentValues(6);
		cv.put("driver_id", MyAppUtils.getLoggedInDriver());
		cv.put("car_id", MyAppUtils.getLoggedInCar());
		cv.put("date", MyAppUtils.now());
		cv.put("message", key);
		cv.put("prefix", IncomingMessageUtils.parsePrefix(key));
		cv.put("note", (note != null) ? note : "");
		
		try {
			id = MyApp.mDbHelper.insert("messages_buffer", "message", cv);	
			MyApp.mLog.writeln("Sprava " + key + " je ulozena v buffri", MyLog.NONE);
		} catch (SQLException e) {
			MyApp.mLog.writeln("Chyba pri zapise do buffra: " + e.getMessage(), MyLog.ERROR);
		}			
		
		if (mBuffer.size() == 0) {
			restart(0);	
		}
		return id;		
	}
	
	private int lastOne() {
		return mBuffer.size() - 1;
	}

	public synchronized boolean hasId(long id) {
		if (mBuffer.size() == 0) {
			return false;
		} else {
			// Compares only against the head entry, which is the one currently being sent.
			return (mBuffer.get(lastOne()).id == id); 
		}
	}
	
	/**
	 * True when the key's parsed prefix exactly equals one of mPrefix.
	 */
	public boolean isRegisteredMessage(String key) {
		String prefix = IncomingMessageUtils.parsePrefix(key);
		boolean isRegistered = false;

		for (int i = 0; i < mPrefix.length; i++) {
			if (mPrefix[i].compareTo(prefix) == 0) {
				isRegistered = true;
				break;
			}
		}
		return isRegistered;
	}
	
	class BufferMessage {
		private String prefix;
		private long id;
		private String content;
		private String note;
		private long time;
		private boolean httpSent = false;
		
		public BufferMessage () {
		}
		
		BufferMessage(long id, String content, String note, long time) {
			this.id = id;
			this.content = content;
			this.note = note;
			this.time = time;
		}

		public String getNote() {
			return note.trim();
		}
		public String getContent() {
			// The row id is appended to the text sent, so content x with id 7 gives x;7.
			return content + ";" + id;
		}
		public long getTime() {
			return time;
		}		
		public String[] parse() {
			return content.split(";");
		}		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public String getPrefix() {
			return prefix;
		}
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public void setNote(String note) {
			this.note = note;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public boolean isHttpSent() {
			return httpSent;
		}
		public void setHttpSent(boolean httpSent) {
			this.httpSent = httpSent;
		}
	}		

	protected void setAllDrivers(boolean allDrivers) {
		this.allDrivers = allDrivers;
	}	
}
