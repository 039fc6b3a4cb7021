/*
 * Callback interface with one method that receives a starting Location.
 */
package sk.quadevia.taxiapp.service;

import android.location.Location;

public interface IRideListener {
	public void onStart(Location start);
}
