/*
 * Reads a server-sent XML configuration string and applies it. getDomElement turns the string into
 * a DOM Document, or null on any failure. parseDocument then walks the first config element, saves
 * a new server address and port, keeps any msg text, and broadcasts a forced logout when asked.
 * getMessage and hasMessage read the kept text, so they belong after parseDocument.
 */
package sk.quadevia.taxiapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sk.quadevia.taxiapp.service.MyLog;

public class MsgXmlParser {
	/**
	 * Null until the first parseDocument call, which resets it to the empty string and then holds
	 * the last msg child's text.
	 */
	private String message;

	/**
	 * Returns null after logging when the builder can't be made or the text isn't well-formed XML;
	 * parseDocument accepts that null and does nothing.
	 */
	public org.w3c.dom.Document getDomElement(String xml) {
		org.w3c.dom.Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With this feature on, any document carrying a DOCTYPE fails with SAXException and yields
		// null. A parser without the feature keeps parsing such documents.
		try {
			// zakaze DOCTYPE, aby sa nerozbalovali externe entity
			dbf.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// parser tuto vlastnost nepodporuje
		}
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return doc;
		} catch (SAXException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return doc;
		} catch (IOException e) {
			e.printStackTrace();
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return doc;
		}
		return doc;
	}

	/**
	 * Only direct children of the first config element count; whitespace text nodes are named
	 * #text and match no branch. Repeated tags are handled in order, so with two ip children the
	 * later value is the one left saved.
	 */
	public void parseDocument(Context context, org.w3c.dom.Document doc) {
		message = "";
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("config");
			if (nl != null && nl.getLength() > 0) {
				NodeList child = nl.item(0).getChildNodes();
				for (int i = 0; i < child.getLength(); i++) {
					Node n = child.item(i);
					if ("ip".equals(n.getNodeName())) {
						MyApp.mLog.writeln(
								"IP povodne:" + MyAppUtils.getServerIp(),
								MyLog.WARNING);
						// The text is saved exactly as given, with no trimming or format check,
						// between logging the old and the new value.
						MyAppUtils.saveServerIp(n.getTextContent());
						MyApp.mLog.writeln("IP nove:" + n.getTextContent(),
								MyLog.WARNING);
					} else if ("port".equals(n.getNodeName())) {
						MyApp.mLog.writeln(
								"Port povodny:" + MyAppUtils.getServerPort(),
								MyLog.WARNING);
						MyAppUtils.saveServerPort(n.getTextContent());
						MyApp.mLog.writeln("Port novy:" + n.getTextContent(),
								MyLog.WARNING);
					} else if ("msg".equals(n.getNodeName())) {
						message = n.getTextContent();
					} else if ("off".equals(n.getNodeName())) {
						// Only the exact text true stops the app; True or padded text does not.
						// The broadcast stays inside the app and carries stop_imediatelly set to
						// true.
						if ("true".equals(n.getTextContent())) {
							// vypiname sluzbu a aplikaciu
							MyApp.mLog.writeln("Aplikacia ukoncena planovane",
									MyLog.WARNING);
							Intent intent = new Intent(MyApp.APP_EVENT_FORCE_LOGOUT);
							intent.putExtra("stop_imediatelly", true);
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(intent);
						}
					}
				}
			}
		}
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Whitespace-only text counts as no message, so a msg of two spaces gives false.
	 */
	public boolean hasMessage() {
		return message.trim().length() > 0;
	}
}
