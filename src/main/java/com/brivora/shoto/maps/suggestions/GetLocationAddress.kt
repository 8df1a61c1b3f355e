/*
 * Turns a LatLng into a short place label off the main thread. doInBackground asks the platform
 * Geocoder, in the device's default locale, for up to five addresses at the first coordinate
 * passed to execute. onPostExecute runs on the main thread and, when any address came back, builds
 * a label from the first one and hands it to the LocationLoadedCallable. An I/O failure or an
 * empty result ends with no callback.
 */
package com.brivora.shoto.maps.suggestions

import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import com.brivora.shoto.fragments.activities.mapview.interfaces.LocationLoadedCallable
import com.brivora.shoto.lib.Util
import java.io.IOException
import java.util.Locale

class GetLocationAddress(val locationLoadedCallable: LocationLoadedCallable) : AsyncTask<LatLng, Void, List<Address>?>() {

    override fun doInBackground(vararg params: LatLng?): List<Address>? {
        val geocoder = Geocoder(Util.getAnyContext(), Locale.getDefault())
        val addresses: List<Address>?
        try {
            // This lookup blocks, which is why it runs in the background. A null first argument
            // throws here, because only IOException is caught.
            addresses = geocoder.getFromLocation(params[0]!!.latitude, params[0]!!.longitude, 5)
        } catch (e: IOException) {
            e.printStackTrace()
            // A null result tells onPostExecute to skip the callback.
            return null
        }
        return addresses
    }

    override fun onPostExecute(addresses: List<Address>?) {
        super.onPostExecute(addresses)
        if (addresses != null && addresses.isNotEmpty()) {
            setLocationName(addresses)
        }
    }

    /**
     * Picks at most two parts, preferring the most specific: locality with admin area, else
     * locality with country, else locality alone. Without a locality it uses admin area with
     * country, then admin area, then country, and a fixed message when all three are missing.
     * TextUtils.isEmpty treats null and empty text alike. For example, locality Lyon, admin area
     * Rhône and country France give "Lyon, Rhône", with the country dropped.
     */
    private fun setLocationName(addresses: List<Address>) {
        if (addresses[0] != null) {
            val locality = addresses[0].locality
            val adminArea = addresses[0].adminArea
            val country = addresses[0].countryName
            if (TextUtils.isEmpty(locality)) {
                if (TextUtils.isEmpty(adminArea)) {
                    if (TextUtils.isEmpty(country)) {
                        locationLoadedCallable.onLocationLoaded("No location found.")
                    } else
                        locationLoadedCallable.onLocationLoaded(country)
                } else {
                    if (!TextUtils.isEmpty(country))
                        locationLoadedCallable.onLocationLoaded(adminArea + ", " + country)
                    else
                        locationLoadedCallable.onLocationLoaded(adminArea)
                }
            } else {
                if (!TextUtils.isEmpty(adminArea))
                    locationLoadedCallable.onLocationLoaded(locality + ", " + adminArea)
                else {
                    if (!TextUtils.isEmpty(country))
                        locationLoadedCallable.onLocationLoaded(locality + ", " + country)
                    else
                        locationLoadedCallable.onLocationLoaded(locality)
                }
            }
        }
    }
}
