package sk.quadevia.taxiapp.domain;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;

public class Adress {
	public static final int ADRESS_COUNTRY = 0;
	public static final int ADRESS_AREA = 1;
	public static final int ADRESS_STREET = 2;
	/**
	 * Shares index 2 with ADRESS_STREET, so getUrl reads the same field that holds the street in a
	 * plain address.
	 */
	public static final int ADRESS_URL = 2;
	public static final int ADRESS_NUMBER = 3;
	public static final int ADRESS_TTS = 4;
	
	String source;
	
	public Adress() {
	}
	
	public Adress(String source) {
		this.source = source;
	}

	/**
	 * A null attr array, as from getAdress((int[]) null), makes parseAdress use area, street and
	 * number.
	 */
	public String getAdress(int... attr) {
		if (source == null) {
			return "";
		} else if (containsUrl()) {
			return MyApp.mContext.getText(R.string.audiotrack).toString(); 
		} else {
			return parseAdress(attr);
		}
	}
	
	/**
	 * Example: source "SK#City#Main#5" with the default fields gives "City Main 5 " with a
	 * trailing space. Indexes past the last field are skipped, and an all-blank result becomes
	 * null, so callers see "" for a missing source but null for a source with no usable fields.
	 */
	private String parseAdress(int... attr) {
		if (attr == null) {
			attr = new int[] { ADRESS_AREA, ADRESS_STREET, ADRESS_NUMBER };
		}

		String output = "";
		String[] attributes = source.split("#");
		for (int i: attr) {
			if (attributes.length > i) {
				output = new StringBuilder(output).append(attributes[i]).append(" ").toString();
			}
		}
		
		if (output.trim().length() <= 0) {
			output = null;
		}
		return output;
	}
	
	public String getTTS() {
		// For a source with a link, getAdress returns the non-blank resource label, so the
		// fallback below is not taken.
		String sTTS = getAdress(ADRESS_TTS);

		if (sTTS == null || sTTS.trim().length() <= 0) {
			sTTS = getAdress(ADRESS_AREA, ADRESS_STREET, ADRESS_NUMBER);
		}
		
		return sTTS;
	}
	
	public boolean containsUrl() {
		return (source != null && source.contains("http://"));
	}
	
	public String getUrl() {
		return parseAdress(ADRESS_URL).trim();
	}
	
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Capitalises the first letter of each space-separated word and lower-cases the rest, e.g.
	 * "mAIN sTREET" -> "Main Street". A one-letter word keeps only its upper-cased letter, and
	 * runs of spaces collapse because empty words add nothing.
	 */
	private String formatString(String input) {
		String output;
		
		if (input == null || input.trim().length() == 0) {
			output = "";
		} else {
			output = "";
			String[] words = input.split(" ");
			for (String word : words) {
				String firstLetter = "", rest = "";
				if (word.length() > 0) {
					firstLetter = word.substring(0, 1).toUpperCase();
				}
				if (word.trim().length() > 1) {
					rest = word.substring(1, word.length()).toLowerCase();
				}

				if (output.trim().length() > 0) {
					output = new StringBuilder(output).append(" ").toString();
				}
				output = new StringBuilder(output).append(firstLetter).append(rest).toString();
			}
		}
		
		return output;
	}
}
