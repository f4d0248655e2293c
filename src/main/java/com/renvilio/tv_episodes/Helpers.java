/*
 * Static helpers shared by the adapters and the sync task: unit conversion, image URL building and
 * loading, date shifting and display, status translation, and conversion between Dates and the
 * "yyyy-MM-dd HH:mm:ss" UTC strings used to compare server and device clocks. The date helpers
 * form a chain. dateToUserDate or getDateFromTimestamp shifts a stored date by a day, then
 * dateToString labels it and blanks the value a zero date produces.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;

import com.renvilio.tv_episodes.model.Show;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helpers {	
	
	final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
	 * The result is truncated toward zero: at density 1.5, 10 dip gives 15 px and 3 dip gives 4
	 * (4.5 truncated).
	 */
	public static int convertDip2Pixels(Context context, int dip) { 
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dip, context.getResources().getDisplayMetrics());
	}

	
	public static String getShowBannerImage(Show show) {
		// The background is preferred over the thumbnail, and null is returned when both are
		// empty; both getters must return non-null because length is called on them.
		if(show.getFixed_background().length() > 0) 
    		return show.getFixed_background();
		else if(show.getFixed_thumb().length() > 0)
			return show.getFixed_thumb();
		else
			return null;
	}
	
	/**
	 * Adds one calendar day in the default zone; null passes through as null.
	 */
	public static Date dateToUserDate(Date date) {
		Date result;
		if(date == null) {
			result = null;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, 1);
			result = cal.getTime();
		}
		return result;
	}
	public static Date getDateFromTimestamp(long timestamp) {
		// The timestamp is in seconds, so it is multiplied by 1000 before the same one-day shift
		// as dateToUserDate.
		Date time = new Date(timestamp * 1000);
		
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		c.add(Calendar.DATE, 1);
		return c.getTime();	
	}
	
	/**
	 * True when both fall on the same calendar day, whatever the time of day.
	 */
	private static boolean compareDates(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
	            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
	
	public static String getPictureUrl(String picture){
		return "http://tvshows.example/tv/static/" + picture;
	}
	public static String getThumbUrl(String picture){
		// Every "shows/" occurrence is removed; if nothing else remains, an empty string is
		// returned instead of a bare thumb address.
		if(picture.replace("shows/", "").equals("")) return "";
			
		return "http://tvshows.example/tv/thumb/" + picture.replace("shows/", "");
	}
	
	public static void loadImage(String strUrl, ImageView logo, DisplayImageOptions options) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		// Null or empty URLs leave the view untouched. Values without "://" are treated as
		// relative picture paths and made absolute first.
		if ( strUrl != null && !strUrl.isEmpty() ) {
			if(!strUrl.contains("://")) strUrl = Helpers.getPictureUrl( strUrl );
			imageLoader.displayImage( strUrl, logo, options );
		}
	}	
	
	public static String dateToString(Context context, Date date) {
		String output_date = "";
		if(date == null) {
			output_date = "";
		} else {
			Calendar yesterday = Calendar.getInstance(); 
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			
			Calendar tomorrow = Calendar.getInstance(); 
			tomorrow.add(Calendar.DAY_OF_YEAR, 1);
			
			Calendar today = Calendar.getInstance();
											
			Calendar calDate = Calendar.getInstance();
			calDate.setTime(date);
						
			if(Helpers.compareDates(today, calDate)) { 
				output_date = context.getString(R.string.today);
			} else if(Helpers.compareDates(yesterday, calDate)) {
				output_date = context.getString(R.string.yesterday);
			} else if(Helpers.compareDates(tomorrow, calDate)) {
				output_date = context.getString(R.string.tomorrow);
			} else {
				
				// The epoch shifted one day is exactly what dateToUserDate makes from a zero Date,
				// so such dates show as blank instead of as a fixed old date.
				Calendar n = Calendar.getInstance(); 
				n.setTimeInMillis(0);
				n.add(Calendar.DAY_OF_YEAR, 1);
				if(Helpers.compareDates(calDate, n)) {
					output_date = "";
				} else {
					// Slovenian uses dots and every other language uses slashes, both with the day
					// first.
					if(Locale.getDefault().getLanguage().equals("sl")) {
						SimpleDateFormat simpleFormat = new SimpleDateFormat("dd.MM.yyyy");
						output_date = simpleFormat.format(date);
					} else {
						SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
						output_date = simpleFormat.format(date);
					}
				}
			}
		}
		return output_date;
	}
	
	public static String showStatus(Context context, String _status) {
		String status;
		if(_status == null) {
			status = "";
		} else {
			if(_status.equals("Returning Series")) { 
				status = context.getString(R.string.ReturningSeries);
			} else if(_status.equals("Final Season")) {
				status = context.getString(R.string.FinalSeason);
			} else if(_status.equals("New Series")) {
				status = context.getString(R.string.NewSeries);
			} else if(_status.equals("Canceled/Ended")) {
				status = context.getString(R.string.CanceledEnded);
			} else if(_status.equals("Canceled")) {
				status = context.getString(R.string.Canceled);
			} else if(_status.equals("Ended")) {
				status = context.getString(R.string.Ended);
			} else if(_status.equals("TBD/On The Bubble")) {
				status = context.getString(R.string.TBD);
			} else {
				// Unrecognised status strings are shown unchanged.
				status = _status;
			}
		}
		return status;
	}
	
	public static Date GetUTCdatetimeAsDate() {
        //note: doesn't check for null
        return StringDateToDate(GetUTCdatetimeAsString());
    }

	public static String GetUTCdatetimeAsString() {
	    final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return sdf.format(new Date());
	}
	
	public static String GetDatetimeAsUTCdatetime( Date date ) {
	    final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return sdf.format(date);
	}
	
	/*
	 * Convert a string of form "yyyy-MM-dd HH:mm:ss" to a Date
	 */
	public static Date StringDateToDate(String StrDate)
	{
		// The string is read in the device's default zone, so a UTC string from the methods above
		// yields a Date shifted by the local offset: at UTC+2, "10:00:00" becomes 08:00 UTC. Null
		// is returned when parsing fails.
		Date dateToReturn = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);

		try { dateToReturn = dateFormat.parse(StrDate); }
		catch (ParseException e) { e.printStackTrace(); }

		return dateToReturn;
	}
}
