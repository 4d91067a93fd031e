package com.zenlavan;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.CentralityNotifications;

import java.util.Timer;
import java.util.TimerTask;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;

import use.net.osmand.plus.OsmandSettings;

/**
 * Servicio que captura la ubicación y guarda los datos en la base de datos
 */
public class LocationService extends Service {
	
	public static final String 	SERVICE_NAME = "com.zenlavan.LocService";
	private Context 			context;
	private Timer 				mTimer = null;
	private LocationManager 	locationManager;
	private LocationListener 	locationListener;
	private LocationGPSManager  locationGPSManager;
	private OsmandSettings      settings;
    private OsmandApplication   app;
	
	private static int 		D_120KM_IN_M	= 120000;
		
	@SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate( );
        
        context = this;

		app 				= (OsmandApplication) getApplication();
		settings            = app.getSettings();
		locationGPSManager 	= app.getLocationGPSManager();
    	
    	// Without location permission start() is skipped, yet the foreground block below still
    	// runs.
    	if( !PermissionHelper.isGrantedLocationPermission( context ) )			
        	Log.i( getClass( ).getSimpleName( ), "No se puede iniciar Servicio de loc por que no tiene permiso para obtener la ubicación." );
        else {
        	start( );
        	Log.i( getClass( ).getSimpleName( ), "Servicio de loc iniciado" );
        }

        /**
         * En SDK 26 o superior el servicio se ejecuta en primer plano con una notificación.
         */
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if (SDK_INT >= android.os.Build.VERSION_CODES.O) {
			try {
				String CHANNEL_ID = "30001";
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						CHANNEL_ID,
						NotificationManager.IMPORTANCE_DEFAULT);
				Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).build();


				// From API 34 the location foreground type is passed explicitly, and both branches
				// use notification id 7. Any failure here is only logged.
				if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
					startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				else
					startForeground(7, notification);
			} catch (java.lang.Exception e) {
				Log.w( "GNAT Mobile", "LocationService exception: "+ e.getMessage());

			}
		}
    }
    
    @Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns nothing.
		return null;
	}

    @Override
    public void onDestroy( )
    {
        super.onDestroy( );
        stop( );
        Log.i( getClass( ).getSimpleName( ), "Servicio de loc detenido" );
    }


    
    /**
     * Inicia el timer para la obtención de la ubicación por proveedor network y a demanda por proveedor gps
     */
    @SuppressLint("MissingPermission")
    private void start( ) {
    	
    	try
    	{
	    	Log.i( getClass( ).getSimpleName( ), "Iniciando servicio de loc..." );
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	GNATUtils.isEnableGPS(locationManager, true, app);

			locationListener = new LocationListener() {

				public void onLocationChanged(Location location) {
					if (location != null) {
						try {
							// Fixes from requestLocationUpdates are stored without the
							// canAddLocation filter; only the timer path through
							// makeUseOfNewLocation applies it. The insert runs in an AsyncTask,
							// off the callback thread.
							new InsertLocationDataTask().execute(location);
						} catch (Exception e) {
							Log.e("GNAT Mobile", "Exception: " + e);
						}

					}
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};

	    	// --------------------- Se consulta Service Provider --------------------- //
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*60, 2.0f, locationListener);

            mTimer = new Timer( );
			mTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					Location currentLocation = GNATUtils.getLatLonPosition(context);
					makeUseOfNewLocation(currentLocation);
				}
			}, 0, Math.max(1000, settings.CENTRALITY_LOC_TIME.get() * 1000));

            // --------------------- Se consulta GPS --------------------- //
            int minutesGps = settings.CENTRALITY_INTERVAL_GPS_LOC_TIME.get();
            // GPS updates are requested only for a positive interval; for example, 5 minutes gives
            // 300000 ms.
            if (minutesGps > 0)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minutesGps * 1000 * 60, 2.0f, locationListener);

            CentralityNotifications.initLocationServiceNotification( context, this );
            Log.i( getClass( ).getSimpleName( ), "Temporizador iniciado" );
    	}
    	catch( Exception ex )
		{
			Log.i(getClass().getSimpleName(), ex.getMessage());
		}

    }

	private class InsertLocationDataTask extends AsyncTask<Location, Void, Void> {
		protected Void doInBackground(Location... locations) {
			Location location = locations[0];
			try {

				locationGPSManager.insertLocationData(
						locationGPSManager.getJSONData(location).toString(),
						Long.toString(location.getTime()));
			} catch (JSONException e) {
				Log.e("GNAT Mobile", "JSONException: " + e);
			}
			return null;
		}
	}


	/**
     * Detiene el timer de la obtención de la ubicación
     */
    private void stop( )
    {
    	try
    	{
			Log.i( getClass( ).getSimpleName( ), "Finalizando servicio de loc..." );
	        // locationListener is set only after start() gets past the provider check, so this
	        // skips cleanup for a service that never started.
	        if( locationListener != null )
			{
				locationManager.removeUpdates( locationListener );
				if( mTimer != null )
		        	mTimer.cancel( );
		        
		        CentralityNotifications.clearLocationServiceNotification( context );
	        	Log.i( getClass( ).getSimpleName( ), "Temporizador detenido" );
			}
    	}
    	catch( NullPointerException ex1 )
    	{
    		Log.i( getClass( ).getSimpleName( ), ex1.getMessage( ) );
    		ex1.printStackTrace( );
    	}
    	catch( Exception ex2 ) 
    	{
			ex2.printStackTrace( );
		}
	}

    /**
     * Verifica si la nueva ubicación es válida y aún no almacenada, y en ese caso la almacena
     * @param location
     */
    private void makeUseOfNewLocation(Location location) {

		if (location != null) {
			Log.i(getClass().getSimpleName(), location.getProvider() + "(" + location.getLatitude() + ", " + location.getLongitude() + ")");

			boolean locationInstead = GNATUtils.isEnableGPS(locationManager, false,null);

			// The first stored fix is always accepted. Later fixes are compared with the row of
			// highest id, which need not be the newest time.
			if (locationGPSManager.getSizeOfLocationData() > 0) {
				Location lastLocation = locationGPSManager.getLocationByIndex(locationGPSManager.getLastId());
				if (canAddLocation(new PointLocation(lastLocation, locationInstead), new PointLocation(location, locationInstead))) {
					Log.i(getClass().getSimpleName(), "nuevo location");
					try {
						locationGPSManager.insertLocationData(locationGPSManager.getJSONData(location).toString(),
								Long.toString(location.getTime()));
					} catch (JSONException e) {
						Log.e("GNAT Mobile", "JSONException: " + e);
					}
				} else {
					Log.i(getClass().getSimpleName(), "se ignora location");
				}
			} else {
				Log.i(getClass().getSimpleName(), "primer location");
				try {
					locationGPSManager.insertLocationData(locationGPSManager.getJSONData(location).toString(),
							Long.toString(location.getTime()));
				} catch (JSONException e) {
					Log.e("GNAT Mobile", "JSONException: " + e);
				}
			}
		} else
			Log.i(getClass().getSimpleName(), "Location null");

	}

	/**
	 * Verifica si es posible almacenar la nueva ubicación, descartando las duplicadas o
	 * aquellas en la cual sea imposible desplazarse tal velocidad.
	 * @param lastPoint Ultimo punto de ubicación válido almacenado en el proveedor.
	 * @param newPoint Nuevo punto de ubicación a verificar si se debe almacenar.
	 * @return true si es posible almacenar la nueva ubicación.
	 */
	private boolean canAddLocation (PointLocation lastPoint, PointLocation newPoint) {
		Location lastLocation = lastPoint.getLocation();
		Location newLocation = newPoint.getLocation();
		double realDist = lastLocation.distanceTo(newLocation);
		long elapsedTime = Math.abs((newLocation.getTime() - lastLocation.getTime()) / 1000);
		// Integer arithmetic gives the metres coverable at 120 km/h in elapsedTime seconds,
		// truncated: 30 s gives 1000 m and 1 s gives 33 m.
		double distanceFromElapsedTime = elapsedTime * (D_120KM_IN_M) / (3600);
		double distanceFromProvider = realDist - lastLocation.getAccuracy() - newLocation.getAccuracy();
		// The fix is kept when this is <= 0. Example: realDist 2000 m, accuracies 20 and 30, 60 s
		// gives 1950 - 2000 - 400 = -450, kept. With realDist 5000 m, accuracies 10 and 10, 30 s
		// gives 4980 - 1000 - 1000 = 2980, dropped.
		double distance = distanceFromProvider - distanceFromElapsedTime - (realDist / 5);
		Log.i("GNAT Mobile", "prov(" + lastLocation.getProvider() + ", " + newLocation.getProvider() + ")realDist: " + realDist + " - elapsedTime: " + elapsedTime + " - distance: " + distance);
		// The order of checks matters. Duplicates and older fixes are dropped before the accuracy
		// test, and a more accurate fix skips the speed test. A NaN distance counts as accepted.
		if (lastPoint.equalsLocation(newPoint.getLocation()))						// Si es un punto duplicado, lo descarto.
			return false;
		else if (newLocation.getTime() < lastLocation.getTime()) 					// Si es un punto antiguo, lo descarto.
			return false;
		else if (newLocation.getAccuracy() < lastLocation.getAccuracy()) 			// Si el actual tiene mejor precisión, lo guardo directamente
			return true;
		else if (!(distance > 0)) 									// si es mas lento o igual a 120 km hr, lo guardo.
			return true;
		else 														// Si supera los 120 km hr, lo descarto
			return false;
	}

}
