// Stand-in for the device's geocoding service, which Robolectric, the host here, does not have:
// names and positions come from the small list of places in server/places.csv (the same list the
// places stand-in answers from). A name is found by prefix; a position gives the nearest place.
package com.evrinex;

import android.location.Address;
import android.location.Geocoder;

import com.evrinex.server.MapsServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    private static Address address(String[] place) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, place[0]);
        address.setLatitude(Double.parseDouble(place[1]));
        address.setLongitude(Double.parseDouble(place[2]));
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        for (String[] place : MapsServer.places()) {
            if (found.size() < maxResults && place[0].toLowerCase(Locale.ROOT).startsWith(locationName.toLowerCase(Locale.ROOT))) {
                found.add(address(place));
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Coordinates out of range are not rejected here, unlike the real geocoder, which throws
        // IllegalArgumentException.
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : MapsServer.places()) {
            double d = Math.hypot(Double.parseDouble(place[1]) - latitude, Double.parseDouble(place[2]) - longitude);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<Address>();
        // At most one address, whatever maxResults allows; the real geocoder may return up to
        // maxResults.
        if (nearest != null && maxResults > 0) {
            found.add(address(nearest));
        }
        return found;
    }
}
