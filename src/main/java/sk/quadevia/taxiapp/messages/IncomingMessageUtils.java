/*
 * Maps an incoming socket line to its message class by the first ;-separated token and creates a
 * new instance for it. For selected prefixes it also remembers the latest line without its final
 * notification token, so that isLast can tell when a line repeats that content. All state is
 * static and shared: the two lookup tables are filled once in the static initializer and then only
 * read, while lastMessages is concurrent because it is written and read as lines arrive.
 */
package sk.quadevia.taxiapp.messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.service.MyLog;

public class IncomingMessageUtils {
	
	/**
	 * Keys are compared case-insensitively in getInstanceOfMessage, so "VehLst;..." still finds
	 * "vehlst". Each class needs a public no-argument constructor for newInstance.
	 */
	private static HashMap<String, Class<?>> incomingMessages = new HashMap<String, Class<?>>();
	
	/**
	 * Prefix mapped to the last remembered line of that type, minus its final token, as produced
	 * by removeSuffix.
	 */
	private static ConcurrentHashMap<String, String> lastMessages = new ConcurrentHashMap<String, String>();
	/* v hashsete su prefixy tych transactii, ktore 
	 * mozu prist aj ako posledna sprava,
	 * len pre ne sa pamata posledna sprava
	 */
	private static Set<String> rememberlastMessage = new HashSet<String>();
	static {
		/* incomingMessages sa vyplnuje parove prefix = trieda */
		incomingMessages.put("ond", MsgOnlineDispatchers.class);
		incomingMessages.put(MsgCarsList.PREFIX, MsgCarsList.class);
		incomingMessages.put(MsgDispatchersList.PREFIX, MsgDispatchersList.class);
		incomingMessages.put("loclst", MsgLocationsList.class);
		incomingMessages.put(MsgDriversList.PREFIX, MsgDriversList.class);
		incomingMessages.put("not", MsgNotification.class);
		incomingMessages.put(MsgOK.PREFIX, MsgOK.class);
		incomingMessages.put(MsgLI.PREFIX, MsgLI.class);
		incomingMessages.put("msg", MsgMsg.class);
		incomingMessages.put("msgn", MsgMsgn.class);
		incomingMessages.put("msga", MsgMsga.class);
		incomingMessages.put("msgr", MsgMsgr.class);
		incomingMessages.put("msgid", MsgMsgId.class);
		incomingMessages.put("stands", MsgStands.class);
		incomingMessages.put("jobc", MsgJobCanceled.class);
		incomingMessages.put(MsgStandr.PREFIX, MsgStandr.class);
		incomingMessages.put("ordrs", MsgOrdrs.class);
		incomingMessages.put("ord", MsgOrd.class);
		incomingMessages.put("orda", MsgOrda.class);
		incomingMessages.put("ordr", MsgOrdr.class);
		incomingMessages.put("stand", MsgStandOrder.class);
		incomingMessages.put(MsgCallJobResult.PREFIX, MsgCallJobResult.class);
		
		rememberlastMessage.add("msg");
		rememberlastMessage.add("msgn");
		rememberlastMessage.add("msga");
		rememberlastMessage.add("msgr");
		rememberlastMessage.add("msgid");
		rememberlastMessage.add("jobc");
		rememberlastMessage.add("ordrs");
		rememberlastMessage.add("ord");
		rememberlastMessage.add("orda");
		rememberlastMessage.add("ordr");
	}
	
	/* vytiahne len prefix teda prvy token zo sprav s oddelovacom ; */
	public static String parsePrefix(String msg) {
		// Returns null for an empty or blank line, and also for ";", because split drops trailing
		// empty strings and yields no tokens; " msg;1;N$ " gives "msg".
		String preffix = null;
		msg = msg.trim();
		if (msg.length()!=0) {
			String[] data = msg.split(";");
			if (data.length!=0) {
				preffix = data[0].trim();
			}
		}
		return preffix;
	}
	
	public static String parseSuffix(String msg) {
		String suffix = null;
		msg = msg.trim();
		// A line without a trailing $ yields null, which the message parse methods treat as not
		// parsed. For "ok;5;N12$" the result is "N12".
		if (msg.length()!=0 && msg.endsWith("$")) {
			String[] data = msg.split(";");
			if (data.length!=0) {
				suffix = data[data.length-1].replace("$", "");
			}
		}
		return suffix;
	}
	
	/**
	 * Returns null when the prefix is null or matches no key. An instantiation failure is logged
	 * and also gives null.
	 */
	public static ISocketMessage getInstanceOfMessage(String msg) {
		ISocketMessage mssg = null;
		String prefix = IncomingMessageUtils.parsePrefix(msg);
		if (prefix!=null) {
			for (String key : incomingMessages.keySet()) {
				if (prefix.toLowerCase().compareTo(key.toLowerCase())==0) {
					try {
						mssg = (ISocketMessage) incomingMessages.get(key).newInstance();
					} catch (InstantiationException e) {
						MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
						e.printStackTrace();
					}
				}
			}
		}
		return mssg;
	}
	
	/**
	 * The final token is ignored, so "msg;7;hi;N1$" counts as last when "msg;7;hi;N2$" was stored,
	 * because both reduce to "msg;7;hi;".
	 */
	public static boolean isLast(String msg) {
		String prefix = IncomingMessageUtils.parsePrefix(msg);
		if (lastMessages.containsKey(prefix)) {
			return (removeSuffix(msg).equals(lastMessages.get(prefix))); // null once removed meanwhile 
		} else {
			return false;
		}
	}
	
	public static void addLastMessage(String msg) {
		String prefix = IncomingMessageUtils.parsePrefix(msg);
		// The prefix must match exactly, unlike the case-insensitive lookup in
		// getInstanceOfMessage.
		if (rememberlastMessage.contains(prefix)) {
			lastMessages.put(prefix, removeSuffix(msg));
		}
	}
	
	public static void removeLastMessage(String preffix) {
		lastMessages.remove(preffix);
	}
	
	/**
	 * Rebuilds the line without its last token and keeps the trailing separator: "a;b;c$" gives
	 * "a;b;". A line with a single token gives "".
	 */
	private static String removeSuffix(String msg) {
		String newMsg = "";
		String[] mgsParts = msg.split(";");
		if (mgsParts.length > 1) {
			for (int i=0; i<mgsParts.length-1; i++) {
				newMsg += mgsParts[i] + ";";
			}
		}
		return newMsg;
	}
}
