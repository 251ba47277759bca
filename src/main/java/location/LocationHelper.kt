/*
 * Reports device locations to one listener. start sends each enabled provider's last known fix at
 * once and then registers for updates; stop removes them.
 */
package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper

/** Follows the device's location while started, telling the listener of each fix. */
class LocationHelper(private val context: Context, private val listener: LocationListener) {
    interface LocationListener {
        fun onLocationUpdated(location: Location)
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * One adapter object, so stop removes the same listener that start registered.
     */
    private val updates = android.location.LocationListener { listener.onLocationUpdated(it) }

    /** Does nothing until the user has granted the location permission. */
    fun start() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        for (provider in locationManager.getProviders(true)) {
            locationManager.getLastKnownLocation(provider)?.let { listener.onLocationUpdated(it) }
            // Updates arrive on the main thread, spaced by at least 60 s and 100 m of movement.
            locationManager.requestLocationUpdates(provider, 60_000L, 100f, updates, Looper.getMainLooper())
        }
    }

    fun stop() {
        locationManager.removeUpdates(updates)
    }
}
