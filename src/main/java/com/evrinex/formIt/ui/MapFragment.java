/*
 * Map fragment for choosing a location with a marker that follows the map centre. Resuming
 * connects a location client through GoogleServicesManager with the callbacks below. On connection
 * the map is configured and centred on the previous selection, the last known location or a
 * default point, and a draggable marker is added. After that, each camera move carries the marker
 * to the new centre and records it as the selection. Pausing disconnects, and the disconnect
 * callback removes the marker. selectedLatLng, mapMarker, connected and mapIsUp are the state
 * these callbacks share.
 */
package com.evrinex.formIt.ui;

import android.location.Location;
import android.os.Bundle;

import com.evrinex.formIt.google_services.GoogleServicesManager;
import com.evrinex.formIt.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends SupportMapFragment
{
    /**
     * Fallback centre when there is no earlier selection and no known location; getSelectedLatLng
     * reports a position this close to it as no selection.
     */
    public static double SAN_FRANCISCO_LAT = 37.7833;
    public static double SAN_FRANCISCO_LON = -122.4333;

    private LatLng selectedLatLng = null;

    private Marker mapMarker = null;

    private boolean connectOnResume = true;
    private boolean connected = false;
    /**
     * False whenever getMap returned null; onActivityCreated uses it to decide whether to set the
     * map up.
     */
    private boolean mapIsUp = false;


    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks =
        new GooglePlayServicesClient.ConnectionCallbacks()
        {
            @Override
            public void onConnected( Bundle aBundle )
            {
                // getMap can be null while the map is not ready; then only the flag is cleared and
                // no marker is placed.
                GoogleMap map = getMap();
                if ( map == null ) {
                    mapIsUp = false;
                }
                else {
                    setupUI( GoogleMap.MAP_TYPE_NORMAL );

                    // Position priority: the earlier selection, then the device's last known
                    // location, then the default point.
                    LatLng hardCodedPosition = null;
                    if ( selectedLatLng != null ) {
                        hardCodedPosition = selectedLatLng;
                    } else {
                        Location lastKnownLocation = GoogleServicesManager.getInstance().getLastKnownLocation();
                        if ( lastKnownLocation != null ) {
                            hardCodedPosition = new LatLng( lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude() ) ;
                        } else {
                            hardCodedPosition = new LatLng( SAN_FRANCISCO_LAT, SAN_FRANCISCO_LON );
                        }
                    }
                    setSelectedLatLng( hardCodedPosition, false );
                    MarkerOptions mapMarkerOptions = new MarkerOptions();
                    mapMarkerOptions.draggable( true );
                    mapMarkerOptions.position( hardCodedPosition );

                    // A marker from this connection is reused; onDisconnected clears it, so the
                    // next connection adds a fresh one.
                    if ( mapMarker == null ) {
                        mapMarker = map.addMarker( mapMarkerOptions );
                    }


                    map.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener()
                    {
                        @Override
                        public void onMarkerDragStart( Marker aMarker )
                        {
                        }

                        @Override
                        public void onMarkerDrag( Marker aMarker ) { }

                        @Override
                        public void onMarkerDragEnd( Marker aMarker ) {
                            // Only the drop point updates the selection; intermediate drag
                            // positions are ignored.
                            selectedLatLng = aMarker.getPosition();
                        }
                    } );
                }
            }

            @Override
            public void onDisconnected()
            {
                assert( mapMarker != null );
                // Removing the marker and nulling the field lets the next onConnected add a new
                // one.
                if ( mapMarker != null ) {
                    mapMarker.remove();
                }
                mapMarker = null;
            }
        };

    private GooglePlayServicesClient.OnConnectionFailedListener mOnConnectionFailureListener =
        new GooglePlayServicesClient.OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed( ConnectionResult aConnectionResult )
            {
                Logger.error( "Can't connect to Google Play Services!" );
            }
        };

    public void connectOnResume( boolean aShouldConnectOnResume )
    {
        connectOnResume = aShouldConnectOnResume;
    }

    /**
     * Example: 37.7835, -122.4330 differs by 0.0002 and 0.0003 degrees, both within 0.001, so null
     * is returned.
     */
    public LatLng getSelectedLatLng()
    {        
        // A position near the default San Francisco coordinates counts as no selection
        if ( Math.abs(selectedLatLng.latitude - SAN_FRANCISCO_LAT ) <= 0.001 &&
             Math.abs(selectedLatLng.longitude - SAN_FRANCISCO_LON ) <= 0.001 )
        {
            return null;
        }
        else
        {
            return selectedLatLng;
        }
    }

    public void setSelectedLatLng( LatLng aLatLng, boolean aShouldForceCentering ) 
    {
        selectedLatLng = aLatLng;
        // The force flag is passed as the animate flag, which only matters when centerMapOn also
        // zooms.
        centerMapOn( selectedLatLng, 0, aShouldForceCentering );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Callers can turn this off with connectOnResume and call connect themselves later.
        if ( connectOnResume ) {
            connect();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Resets the flag so the next resume connects again.
        if ( connected ) {
            GoogleServicesManager.getInstance().disconnectLocationClient();
            connected = false;
        }
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // Retaining the instance keeps the selection and flags across configuration changes such
        // as rotation.
        setRetainInstance( true );
        // If the map was not ready earlier, this retries setup and re-centres on any selection; a
        // null selection leaves the camera where it is.
        if ( !mapIsUp ) 
        {
            setupUI( GoogleMap.MAP_TYPE_NORMAL );
            centerMapOn( selectedLatLng, 0, false );
        }
    }

    public void connect()
    {
        // The flag keeps repeated calls from opening a second client connection until onPause
        // resets it.
        if ( !connected ) {
            GoogleServicesManager.getInstance().connectLocationClient( mConnectionCallbacks, mOnConnectionFailureListener );
            connected = true;
        }
    }

    public void centerMapOn( LatLng center, int zoomMinimumLevel, boolean shouldAnimate )
    {
        GoogleMap map = getMap();
        if ( map == null )
        {
            mapIsUp = false;
        }

        // Nothing to do without a map or a target.
        if ( map == null || center == null ) { return; }

        boolean shouldZoom = false;
        // Example: with the camera at zoom 3 and a minimum of 12, the camera jumps to zoom 12 on
        // the centre. Callers in this class pass 0, so they take the plain recentre branch.
        shouldZoom = map.getCameraPosition().zoom < zoomMinimumLevel;

        if ( shouldZoom )
        {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom( center, zoomMinimumLevel );
            if ( shouldAnimate )
            {
                map.animateCamera( update );
            }
            else
            {
                map.moveCamera( update );
            }
        }
        else
        {
            // A plain recentre always moves instantly, whatever shouldAnimate says.
            CameraUpdate update = CameraUpdateFactory.newLatLng( center );
            map.moveCamera( update );
        }
    }
    
    public void setMarkerPosition( LatLng aLatLng, boolean aShouldForceCentering ) 
    {
        // Until a connection has added the marker, this does nothing.
        if ( mapMarker != null )
        {
            mapMarker.setPosition( aLatLng );
            if( aShouldForceCentering )
            {
                centerMapOn( aLatLng, 0, true );
            }
        }
    }

    public void setupUI( int aMapType ) 
    {
        // Initialize the map.
        GoogleMap map = getMap();

        if ( map != null )
        {
            map.setMapType( aMapType );
            // Shows the device location layer; tilt, rotation and compass are switched off so the
            // map stays flat and north-up.
            map.setMyLocationEnabled( true );
    
            map.getUiSettings().setTiltGesturesEnabled( false );
            map.getUiSettings().setRotateGesturesEnabled( false );
            map.getUiSettings().setCompassEnabled( false );
    
            map.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {
                
                @Override
                public void onCameraChange( CameraPosition aCameraPosition )
                {
                    // Keeps the marker pinned to the centre and makes the centre the current
                    // selection, so panning the map picks the location.
                    setMarkerPosition( aCameraPosition.target, false );
                    selectedLatLng = aCameraPosition.target;
                }
            } );

        mapIsUp = true;
        } else {
            mapIsUp = false;
        }
    }

}
