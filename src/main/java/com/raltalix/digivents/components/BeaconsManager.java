/*
 * Tracks iBeacons that match the check-in sessions and broadcasts the current set of nearby
 * beacons inside the app. The constructor turns each session into a Region. onCreate starts the
 * beacon service, sets scan timings and binds; the library then calls onIBeaconServiceConnect,
 * which installs the monitor and range notifiers and starts monitoring and ranging every region.
 * Ranged beacons are added to mBeacons and region exits remove them, both under the sync lock, and
 * after each change the whole map is sent as a "beacons" parcelable list on a local broadcast with
 * action FILTER_NAME. onResume and onStop switch background scanning, and onDestroy stops ranging,
 * monitoring, the binding and the service.
 */
package com.raltalix.digivents.components;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconConsumer;
import com.blueup.ibeacon.IBeaconManager;
import com.blueup.ibeacon.MonitorNotifier;
import com.blueup.ibeacon.RangeNotifier;
import com.blueup.ibeacon.Region;
import com.blueup.ibeacon.service.IBeaconService;
import com.raltalix.digivents.dto.DeaBeacon;
import com.raltalix.digivents.dto.SessioneCheckin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Manager degli iBeacons
 */

public class BeaconsManager implements IBeaconConsumer {

	private static final String TAG = "BB-EXAPP";
	private static final int FOREGROUND_SCAN_PERIOD = 1*1000;	//1 secondi, tempo di scansione con applicazione in foreground
	private static final int FOREGROUND_BETWEEN_SCAN_PERIOD = 1*1000;	//1 secondi, intervallo tra scansioni
	private static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 2*1000;	//2 secondi, intervallo tra scansioni
	private static final int BACKGROUND_SCAN_PERIOD = 250;	//250 millisecondi, tempo di scansione con applicazione in background

	/**
	 * Action of the local broadcast intents; receivers register for this string to get the beacon
	 * list.
	 */
	public static String FILTER_NAME = "BEACONS";
	private List<Region> blueupRegion;
	private IBeaconManager iBeaconManager;
	/**
	 * Set only once every region has started monitoring without a RemoteException, and onDestroy
	 * stops monitoring only when it is true; isRanging plays the same role for ranging.
	 */
	private boolean isMonitoring = false;
	private boolean isRanging = false;

	private Intent iBeaconService;
	private Context ctx;

	private List<SessioneCheckin> mSessioni;
	public void setShowing(boolean showing){}

	/**
	 * Lock guarding every write to mBeacons, which both the range callback and the monitor
	 * callback change.
	 */
	private Object sync = new Object();
	/**
	 * Beacons currently stored, keyed by DeaBeacon.toString(), so a beacon seen again replaces its
	 * earlier entry instead of being added twice; it is created anew on each service connection.
	 */
	private HashMap<String, DeaBeacon> mBeacons;

	/**
	 * Builds one Region per session, named after the session, with its UUID, major and minor.
	 */
	public BeaconsManager(Context applicationContext, List<SessioneCheckin> sessioni) {
		ctx = applicationContext;
		iBeaconManager = IBeaconManager.getInstanceForApplication(ctx);
		mSessioni = sessioni;
		blueupRegion = new ArrayList<Region>();
		// One Region per session, in list order, each named after its session.
		for (SessioneCheckin s:mSessioni)
		{
			blueupRegion.add(new Region(s.getNome(), s.getBeaconsUuid(), Integer.valueOf(s.getBeaconsMajor()),
					Integer.valueOf(s.getBeaconsMinor())));
		}
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection conn, int mode) {
		// bindService, getApplicationContext and unbindService let the beacon library bind its
		// service through the stored application context.
		return ctx.bindService(intent, conn, mode);
	}

	@Override
	public Context getApplicationContext() {
		return ctx;
	}

	@Override
	public void onIBeaconServiceConnect() {
		Log.d(TAG, "onIBeaconServiceConnect");
		// Starts empty on each connection, so beacons stored during an earlier connection are
		// dropped.
		mBeacons = new HashMap<String, DeaBeacon>();
		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didExitRegion(Region region) {
				Log.d(TAG, "didExitRegion: region = " + region.toString());
				// The key to remove is built from the region's UUID, major and minor, so the
				// region values, not a ranged beacon, decide which entry goes.
				DeaBeacon db = new DeaBeacon ();
				db.setUdid(region.getProximityUuid());
				db.setMajor(region.getMajor());
				db.setMinor(region.getMinor());
				synchronized (sync)
				{
					if (mBeacons.containsKey(db.toString()))
					{
						mBeacons.remove(db.toString());
					}
				}
				// The broadcast is sent after every exit, even when nothing was removed, carrying
				// a copy of the remaining beacons.
				Intent intent = new Intent(FILTER_NAME);
				ArrayList<DeaBeacon> tmp = new ArrayList<DeaBeacon>();
				tmp.addAll(mBeacons.values());
				intent.putParcelableArrayListExtra("beacons", tmp);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			}

			@Override
			public void didEnterRegion(Region region) {
				Log.d(TAG, "didEnterRegion: region = " + region.toString() );
				Log.d(TAG, "didEnterRegion: proximityuuid = " + region.getProximityUuid());
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.d(TAG, "didDetermineStateForRegion: state = "+state + ", region = " + region.toString());
			}
		});
		try {
			// If one region throws, the loop stops, later regions are not monitored and
			// isMonitoring stays false.
			for (Region r:blueupRegion)
			{
				iBeaconManager.startMonitoringBeaconsInRegion(r);
				Log.d(TAG, "startMonitoringBeaconsInRegion: region = " + r.toString());
			}
			isMonitoring = true;
		} catch (RemoteException e) {
			Log.d(TAG, "startMonitoringBeaconsInRegion [RemoteException]");
			e.printStackTrace();
		}
		iBeaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				Log.d(TAG, "didRangeBeaconsInRegion: region = " + region.toString());
				// An empty scan sends no broadcast, so listeners keep the last list until a beacon
				// is seen again or a region is exited.
				if (iBeacons.isEmpty() == false) {
					// Each beacon is checked against every session and is stored if at least one
					// session's proximity rule accepts it.
					for (SessioneCheckin s:mSessioni)
					{
						int j = 0;
						for(IBeacon beacon : iBeacons) {
							Log.d(TAG,
									"  [" + j + "] (Major = " + beacon.getMajor()
									+ ", Minor = " + beacon.getMinor()
									+ ", RSSI = " + beacon.getRssi()
									+ ", Accuracy = " + beacon.getAccuracy()
									+ ", Proximity: " + beacon.getProximity() + ")");
							// scarta i beacon oltre la prossimità richiesta dalla sessione
							if (s.getBeaconsProximity() > 0 && beacon.getProximity() > s.getBeaconsProximity())
								continue;

							// Example: with a session proximity of 2, a beacon at proximity 3 is
							// skipped while one at 1 or 2 is kept; a session proximity of 0 or
							// less keeps every beacon. j counts only beacons that passed, so the
							// logged index does not advance past skipped ones.
							j++;

							DeaBeacon db = new DeaBeacon();
							db.setUdid(beacon.getProximityUuid());
							db.setMajor(beacon.getMajor());
							db.setMinor(beacon.getMinor());
							db.setProximity(beacon.getProximity());

							synchronized(sync)
							{
								mBeacons.put(db.toString(), db);
							}

						}
					}
					// The broadcast carries every stored beacon, including ones from earlier scans
					// not seen in this one; entries leave the map only through didExitRegion.
					Intent intent = new Intent(FILTER_NAME);
					ArrayList<DeaBeacon> tmp = new ArrayList<DeaBeacon>();
					tmp.addAll(mBeacons.values());
					intent.putParcelableArrayListExtra("beacons", tmp);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
				}
			}
		});

		try {
			// Same pattern as monitoring: a RemoteException stops the loop and leaves isRanging
			// false.
			for (Region r:blueupRegion)
			{
				iBeaconManager.startRangingBeaconsInRegion(r);
				Log.d(TAG, "startRangingBeaconsInRegion: region = " + r.toString());
			}
			isRanging = true;
		} catch (RemoteException e) {
			Log.d(TAG, "startRangingBeaconsInRegion [RemoteException]");
			e.printStackTrace();
		}
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		ctx.unbindService(conn);
	}

	public void onCreate() {
		// The service is both started explicitly and bound, and onDestroy both unbinds and stops
		// it.
		iBeaconService = new Intent(getApplicationContext(), IBeaconService.class);
		Log.d(TAG, "Starting service: iBeaconService");
		ctx.startService(iBeaconService);
		iBeaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
		iBeaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
		iBeaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
		iBeaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
		iBeaconManager.bind(this);
	}

	public void onResume() {
		Log.d(TAG,"onResume");
		// The mode switch is made only while this consumer is bound; otherwise the call does
		// nothing.
		if (iBeaconManager.isBound(this)) {
			iBeaconManager.setBackgroundMode(this, false);
			Log.d(TAG,"iBeaconManager.setBackgroundMode = false");
		}
	}

	public void onStop() {
		Log.d(TAG,"onStop");
		if (iBeaconManager.isBound(this)) {
			iBeaconManager.setBackgroundMode(this, true);
			Log.d(TAG,"iBeaconManager.setBackgroundMode = true");
		}
	}

	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		// Ranging is stopped before monitoring, and each only if its start loop completed.
		if(isRanging) {
			try {
				for (Region r:blueupRegion)
				{
					iBeaconManager.stopRangingBeaconsInRegion(r);
					Log.d(TAG, "stopRangingBeaconsInRegion: region = " + r.toString());
				}
			} catch (RemoteException e) {
				Log.d(TAG, "stopRangingBeaconsInRegion [RemoteException]");
				e.printStackTrace();
			}
		}
		if(isMonitoring) {
			try {
				for (Region r:blueupRegion)
				{
					iBeaconManager.stopMonitoringBeaconsInRegion(r);
					Log.d(TAG, "stopMonitoringBeaconsInRegion: region = " + r.toString());
				}
			} catch (RemoteException e) {
				Log.d(TAG, "stopMonitoringBeaconsInRegion [RemoteException]");
				e.printStackTrace();
			}
		}
		// Errors while unbinding or stopping the service are caught and ignored, so onDestroy
		// returns normally.
		try {
			if (iBeaconManager.isBound(this)) {
				Log.d(TAG,"Unbinding iBeaconManager");
				iBeaconManager.unBind(this);
			}
			Log.d(TAG,"Stopping service: iBeaconService");
			ctx.stopService(iBeaconService);
		} catch (Exception e) {
		}
	}
}
