package com.oblelio.android.utils;

import android.content.res.Resources;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Helper methods to help assist w/ Datetimes
 * 
 */
public final class DateTimeHelper {
	
	public static final String TIME_ZONE_NEW_YORK = "America/New_York";
	public static final String TIME_ZONE_UTC = "UTC";
	
	// One second in milliseconds
	public static final long ONE_SEC_MS = 1000;
	
	// One min in milliseconds (60 seconds * 1000 ms/sec)
	public static final long ONE_MIN_MS = ONE_SEC_MS * 60;
	
	// One hour in milliseconds (60 minutes * 60000 ms/min)
	public static final long ONE_HOUR_MS = ONE_MIN_MS * 60;
	
	// One day in milliseconds (24 hours * 3600000 ms/hr)
	public static final long ONE_DAY_MS = ONE_HOUR_MS * 24;

	private DateTimeHelper() {
	}
	
	/** 
	 * Gets current time in seconds from the Unix Epoch, computed from
	 * a calendar in the GMT timezone.
	 * @return Seconds since the Unix Epoch.
	 */
	public static long getUnixTime() {
		// getTimeInMillis is epoch-based whatever the zone. Integer division truncates, e.g. 1,999
		// ms gives 1 second.
		final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long unixtime = utcCalendar.getTimeInMillis() / 1000;
		return unixtime;
	}

	/** 
	 * Expected timestamp format from the backend is yyyy-MM-dd HH:mm:ss.
	 * The timestamp is parsed as "New York" time.
	 */
	public static Date parseNewYorkTimestamp(String strTimestamp) {
		Date newDate = null;
		if (strTimestamp != null) {
			try {
				final TimeZone tzNewYork = TimeZone.getTimeZone(TIME_ZONE_NEW_YORK);
				// A new formatter is created on each call because SimpleDateFormat is not
				// thread-safe to share.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(tzNewYork);
				newDate = sdf.parse(strTimestamp);
			} catch (ParseException e) {
				// Unparsable input returns null, the same as null input.
				e.printStackTrace();
			}
		}

		return newDate;
	}
	
	/**
	 * Returns null when the timestamp is null or unparsable. Output uses the zone and pattern of
	 * the sdf passed in.
	 */
	public static String parseAndFormatNewYorkTimestamp(String strTimestamp, SimpleDateFormat sdf) {
		String strReturn = null;
		Date newDate = parseNewYorkTimestamp(strTimestamp);
		if (newDate != null) {
			strReturn = sdf.format(newDate);
		}
		return strReturn;
	}
	
	/** 
	 * Gets the current UTC timestamp.
	 * The format is yyyy-MM-dd HH:mm:ss
	 */
	public static String getUtcTimestamp() {
		Date responseTimestamp = new Date();
		
		final SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdfUtc.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_UTC));
		return sdfUtc.format(responseTimestamp);
	}

	/**
	 * The estimated delivery date may come in the format 'EEE dd-MM-yyyy'
	 * or 'EEE M/d/yy'; both are normalized to 'EEE M/d/yy'.
	 */
	public static String getEstDelivery(String estDelivery) {

		// Day names in "EEE" use the default locale. Input that matches neither pattern is
		// returned unchanged.
		if (estDelivery != null) {
			final SimpleDateFormat sdfOut = new SimpleDateFormat("EEE M/d/yy");
			final SimpleDateFormat sdfIn = new SimpleDateFormat("EEE dd-MM-yyyy");

			try {
				Date date = sdfIn.parse(estDelivery);
				estDelivery = sdfOut.format(date);
			} catch (ParseException e) {
			}

			// Also runs after a successful first pass, which is harmless because the output
			// already matches. It normalizes M/d/yy input, e.g. zero-padded month and day lose
			// their padding.
			final SimpleDateFormat sdfIn1 = new SimpleDateFormat("EEE M/d/yy");

			try {
				Date date = sdfIn1.parse(estDelivery);
				estDelivery = sdfOut.format(date);
			} catch (ParseException e) {
			}
		}

		return estDelivery;
	}

	/******************************************************
	 * Sale End Countdown Label
	 ******************************************************/
	
	/**
	 * 
	 * Builds a sale end time interval string for the sale end timer.
	 * The string is computed based of the passed in saleEndTime and the current time.
	 * 
	 * @param strSaleEndTime
	 *            - The item's sale end time.
	 *            
	 */
	public static String getSaleEndIntervalString(String strSaleEndTime) {
		String saleEndIntervalString = null;
		
		// Null or empty input returns null. Unparsable input instead gives the "ends soon" text
		// further down.
		if (StringHelper.isNullOrEmpty(strSaleEndTime)) {
			return null;
		}
		
		final Resources res = JTApp.getInstance().getResources();
		StringBuffer sbInterval = new StringBuffer();

		// The sale end time of the passed in (as a String) strSaleEndTime:
		Date saleEndTime = null;

		// The current time
		final TimeZone utcTimeZone = TimeZone.getTimeZone(DateTimeHelper.TIME_ZONE_UTC);
		final Calendar cal = Calendar.getInstance(utcTimeZone);
		Date now = cal.getTime();
		saleEndTime = parseNewYorkTimestamp(strSaleEndTime);

		if (saleEndTime != null && now != null) {

			// Split into whole units, e.g. 90,061,000 ms gives days 1, hours 1, mins 1, secs 1.
			final long diffMillis = saleEndTime.getTime() - now.getTime();
			final int days = (int) TimeUnit.MILLISECONDS.toDays(diffMillis);
			final int hours = (int) TimeUnit.MILLISECONDS.toHours(diffMillis
					- TimeUnit.DAYS.toMillis(days));

			final int mins = (int) TimeUnit.MILLISECONDS.toMinutes(diffMillis
					- TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));

			final int secs = (int) TimeUnit.MILLISECONDS.toSeconds(diffMillis
					- TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours)
					- TimeUnit.MINUTES.toMillis(mins));

			// Each bound is inclusive, e.g. exactly 60,000 ms shows the less-than-a-minute text.
			if (diffMillis <= 0) {
				sbInterval.append(res.getString(R.string.sales_already_ended));
			} else if (diffMillis <= DateTimeHelper.ONE_SEC_MS) {
				sbInterval.append(res.getString(R.string.sales_ends_soon));
			} else if (diffMillis <= DateTimeHelper.ONE_MIN_MS) {
				sbInterval.append(res.getString(R.string.sales_ends_less_than_min));
			} else {
				sbInterval.append(res.getString(R.string.sales_ends_in));
				// Shows the largest unit, then one smaller unit, e.g. 2 h 30 m gives the hours
				// text followed by " 30 mins". getQuantityString uses each count both to pick the
				// plural form and as the format argument.
				if (diffMillis <= DateTimeHelper.ONE_HOUR_MS) {
					sbInterval.append(res.getQuantityString(R.plurals.mins, mins, mins));
					appendNextLargestInterval(sbInterval, res, days, hours, mins, secs, DateTimeHelper.ONE_MIN_MS);
				} else if (diffMillis <= DateTimeHelper.ONE_DAY_MS) {
					sbInterval.append(res.getQuantityString(R.plurals.hours, hours, hours));
					appendNextLargestInterval(sbInterval, res, days, hours, mins, secs, DateTimeHelper.ONE_HOUR_MS);
				} else {
					sbInterval.append(res.getQuantityString(R.plurals.days, days, days));
					appendNextLargestInterval(sbInterval, res, days, hours, mins, secs, DateTimeHelper.ONE_DAY_MS);
				}
			}
		} else {
			// We were passed in an invalid sale end time:
			// just display the "ends soon" message.
			sbInterval.append(res.getString(R.string.sales_ends_soon));
		}
		
		saleEndIntervalString = sbInterval.toString();
		// The string is upper-cased, then trimmed.
		saleEndIntervalString = StringHelper.toUpperCaseSafe(saleEndIntervalString);
		saleEndIntervalString = StringHelper.trimSafe(saleEndIntervalString);

		return saleEndIntervalString;
	}

	/**
	 * Helper function that appends the next largest interval to the parameter StringBuffer for the specified parameters
	 * @param sbStringToAppend StringBuffer to append to. This function will call Append on this variable to add the next largest interval string
	 * @param res Android Resources resource to load string info from
	 * @param days Days in the interval
	 * @param hours Hours in the interval
	 * @param mins Minutes in the interval
	 * @param secs Seconds in the interval
	 * @param currentUnitMS Current units in MS in the interval.  Will determine what the next largest interval will be
	 */
	private static void appendNextLargestInterval(StringBuffer sbStringToAppend,
			Resources res, int days, int hours, int mins, int secs,
			long currentUnitMS){
		// Appends at most one unit: the first non-zero unit smaller than currentUnitMS. For
		// example, in the days branch with hours 0 and mins 5, minutes are appended.
		if(hours > 0 && currentUnitMS > DateTimeHelper.ONE_HOUR_MS){
			sbStringToAppend.append(" ").append(res.getQuantityString(R.plurals.hours, hours, hours));
		}
		else if(mins > 0 && currentUnitMS > DateTimeHelper.ONE_MIN_MS){
			sbStringToAppend.append(" ").append(res.getQuantityString(R.plurals.mins, mins, mins));
		}
		else if(secs > 0 && currentUnitMS > DateTimeHelper.ONE_SEC_MS){
			sbStringToAppend.append(" ").append(res.getQuantityString(R.plurals.secs, secs, secs));
		}
	}
}
