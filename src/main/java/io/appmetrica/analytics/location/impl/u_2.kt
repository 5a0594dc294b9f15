/*
 * a asks the LocationManager for provider b's last fix; it gets null when there is none and
 * SecurityException without location permission.
 */
package io.appmetrica.analytics.location.impl

import android.location.LocationManager

/** Location provider [b]. */
class u_2(@JvmField val b: String) {
    companion object { @JvmStatic fun a(u: u_2, lm: LocationManager) = lm.getLastKnownLocation(u.b) }
}
