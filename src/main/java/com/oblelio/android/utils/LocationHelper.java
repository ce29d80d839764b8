package com.oblelio.android.utils;

import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import java.util.List;

public final class LocationHelper {

	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

/**
 * Determines whether one Location reading is better than the current Location fix
 * @param location The new Location that you want to evaluate
 * @param currentBestLocation The current Location fix, to which you want to compare the new one
 */
	public static boolean isBetterLocation(Location location, @Nullable Location currentBestLocation) {
		boolean result;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Means the new fix is more than 200 m worse.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else {
					// A newer but less accurate fix wins only from the same provider and only when
					// it is at most 200 m worse.
					result = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
				}
			}
		}

		return result;
	}

/**
 * Checks whether two providers are the same
 */
	public static boolean isSameProvider(@Nullable String provider1, @Nullable String provider2) {
		boolean result;

		if (provider1 == null) {
			// Two null providers count as the same provider.
			result = provider2 == null;
		} else {
			result = provider1.equals(provider2);
		}

		return result;
	}

	@Nullable
	public static Location getBestLastKnownLocation(final LocationManager locationManager) {
		// Keep the best last known location across all providers
		Location result = null;

		if (locationManager != null) {
			List<String> providers = locationManager.getAllProviders();

			for (String provider : providers) {
				try {
					Location l = locationManager.getLastKnownLocation(provider);

					// Providers are tried in list order. A fix with the same time and accuracy as
					// the current best is not better, so the earlier one is kept.
					if (l != null && LocationHelper.isBetterLocation(l, result)) {
						result = l;
					}
				} catch (SecurityException e) {
					//intentionally squelched.  Providers we lack permission for are skipped.
				}
			}
		}

		return result;
	}

	private LocationHelper() {
	}
}
