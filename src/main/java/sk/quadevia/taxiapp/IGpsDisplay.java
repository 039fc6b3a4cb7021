/*
 * Shows a GPS location with extra Bundle data, or clears it.
 */
package sk.quadevia.taxiapp;

import android.location.Location;
import android.os.Bundle;

public interface IGpsDisplay {
    public void showGpsData(Location location, Bundle gpsData);

    public void clearGpsData();
}
