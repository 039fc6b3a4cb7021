/*
 * Holds licence permissions as single-bit flags that are OR-ed into the permission number
 * Encryption packs into a key and tested with hasPermission. Each value is a distinct bit, so any
 * combination splits back into its flags without ambiguity.
 */
package sk.quadevio.encryption;

public class EncryptionConstants {

	// prava licencie ako bitove priznaky
	
	public static final int MENU_PREFERENCES = 0x1;
	public static final int MENU_JOBS = 0x2;
	public static final int MENU_NAVIGATION = 0x4;
	public static final int MENU_BUSY = 0x8;
	public static final int MENU_DISPATCHERS = 0x10;
	public static final int MENU_STANDS = 0x20;
	public static final int MENU_MESSAGES = 0x40;
	public static final int MENU_ORDERS = 0x80;
	public static final int MENU_BREAK = 0x800;
	public static final int MENU_COMPOSE_MESSAGE = 0x400;
	public static final int MENU_HELP = 0x1000;
	
	
	public static final int FUNCTION_TTS = 0x100;
	public static final int FUNCTION_RECEIVE_MESSAGE = 0x200;
	
}
