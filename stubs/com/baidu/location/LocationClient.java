// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (no registry serves that SDK):
// it reports the position that Android's LocationManager has (the one Robolectric is given in a run).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() reports the newest fix the LocationManager knows to every registered listener, on the
 * main thread. Without one it waits for the LocationManager's next fix. With a scan span of 1000 ms
 * or more it goes on reporting each new fix until stop(). When no provider can be read it reports a
 * failed fix (both coordinates Double.MIN_VALUE), as the SDK does.
 */
public class LocationClient {

	/** The SDK's code for "no usable means of locating". */
	private static final int TYPE_CRITERIA_EXCEPTION = 62;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	/** One listener per provider: a listener registered again replaces its earlier registration. */
	private final List<LocationListener> updates = new ArrayList<LocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void start() {
		if (started)
			return;
		started = true;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers;
		Location last = null;
		try {
			providers = manager.getProviders(true);
			for (String provider : providers) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime()))
					last = location;
			}
		} catch (SecurityException e) {
			providers = new ArrayList<String>();
		}
		if (last != null) {
			report(last);
			if (option.scanSpan < 1000)
				return;
		}
		if (providers.isEmpty()) {
			if (last == null)
				deliver(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, TYPE_CRITERIA_EXCEPTION, null));
			return;
		}
		try {
			for (String provider : providers) {
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// a fix can still come after a one-shot request was removed
						if (!started || updates.isEmpty())
							return;
						report(location);
						if (option.scanSpan < 1000)
							removeUpdates();
					}
				};
				updates.add(listener);
				manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			removeUpdates();
			deliver(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, TYPE_CRITERIA_EXCEPTION, null));
		}
	}

	public void stop() {
		started = false;
		removeUpdates();
	}

	/**
	 * The SDK falls back to offline location with this on an intranet. The LocationManager is the
	 * only source here, and start() already reads it, so there is nothing more to ask.
	 */
	public void requestOfflineLocation() {
	}

	private void removeUpdates() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener listener : updates)
			manager.removeUpdates(listener);
		updates.clear();
	}

	private void report(Location location) {
		int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		String address = option.isNeedAddress ? findAddress(location) : null;
		deliver(new BDLocation(location.getLatitude(), location.getLongitude(), type, address));
	}

	/**
	 * The address lines of the first address Android's Geocoder gives for the fix, or null.
	 */
	private String findAddress(Location location) {
		if (!Geocoder.isPresent())
			return null;
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
				text.append(address.getAddressLine(i));
			return text.length() > 0 ? text.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Posted to the main thread; a client stopped in the meantime reports nothing.
	 */
	private void deliver(final BDLocation location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
					listener.onReceiveLocation(location);
			}
		});
	}
}
