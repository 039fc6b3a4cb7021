/*
 * Contract for turning one raw server message string into ContentValues for storage.
 */
package sk.quadevia.taxiapp.messages.parsers;

import android.content.ContentValues;

public interface IMessageParser {
public abstract ContentValues parse(final String data);
}
