/*
 * Runs a single arrivals fetch for one bookmark off the UI thread and reports the outcome to a
 * Handler. The constructor fixes the stop code, stop type, current time, row count and protocol at
 * creation. run marks the bookmark as not loaded, calls the SOAP or REST fetcher, groups the trips
 * by route and stores them on the bookmark. Handler messages use what 2 for a failed fetch, 0 for
 * an unexpected exception and 1 for success. cancel only sets a flag, which run checks before
 * fetching and again before applying results, so a request already in flight still completes.
 */
package arrivals;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quanora.faststras.Activity.SettingsActivity;

import app.analytics.AnalyticsLogger;
import app.schedule.Bookmark;
import app.schedule.RouteGroup;
import app.schedule.TimeOfDay;
import app.schedule.Trip;

import java.util.ArrayList;
import java.util.TreeMap;

public class ArrivalsThread extends Thread {

	public enum Protocol { SOAP, REST	}

	private final String stopCode;
	private final int mode;
	private final String time;
	private final int maxVisits;
	private final Handler handler;
	private final Bookmark bookmark;
	private final Context context;
	private final Protocol protocol;
	private volatile boolean cancelled;

	public ArrivalsThread(Handler phandler, Bookmark bookmark, Context mContext ){
		// The protocol comes from the app's settings at construction time, not when run starts.
		this(phandler, bookmark, mContext, SettingsActivity.getRestState(mContext) );
	}

	private ArrivalsThread(Handler phandler, Bookmark bookmark, Context mContext, Protocol protocol){
		this.stopCode = bookmark.getStationCode();
		this.mode = bookmark.getStopType();
		this.time = new TimeOfDay().format(":");
		this.maxVisits = SettingsActivity.getDefaultRowCount(mContext);
		this.cancelled = false;
		this.handler = phandler;
		this.bookmark = bookmark;
		this.context = mContext;
		this.protocol = protocol;
	}
	
	public void cancel() {
		this.cancelled = true;
	}
	
	@Override
	public void run() {
		this.bookmark.setLoaded(false);
		ArrayList<Trip> trips = new ArrayList<Trip>();
		boolean result = false;
		boolean hasData = false;

		try {
			if (!cancelled) {
				try {
					long beg = System.currentTimeMillis();
					if (this.protocol == Protocol.SOAP)
						result = ArrivalsFetcher.fetchSoapArrivals(this.context, this.stopCode, this.mode, this.time, this.maxVisits, trips);
					else if (this.protocol == Protocol.REST)
						result = ArrivalsFetcher.fetchRestArrivals(this.context, this.stopCode, this.mode, this.time, this.maxVisits, trips);
					long ts = System.currentTimeMillis() - beg;
					AnalyticsLogger.logEventForContext(this.context, "Threading", "Threading_WebsCall",
							(this.protocol == Protocol.SOAP ? "WebsCall_Soap" :
								 "WebsCall_Rest"), ts);
				} catch (Exception ex) {
					// Any exception from a fetcher, ArrivalException included, is treated like a
					// false result and reported as message 2.
					result = false;
				}
				hasData = result && trips.size() > 0;
				if (!result){
					Message messg = handler.obtainMessage(2, "Internet error");
					handler.sendMessage(messg);
				}
			}
			
		} catch (Exception ex) {
			Message messg = handler.obtainMessage(0, "Internet connection timed-out !");
			handler.sendMessage(messg);
		}
		
		// A successful fetch with zero trips still replaces the bookmark's route groups with an
		// empty map and reports success.
		if (!cancelled && result) {
			TreeMap<String, RouteGroup> routeGroup = new TreeMap<String, RouteGroup>();
			if (hasData) {
				routeGroup = Trip.groupByRoute(trips);
			}
			this.bookmark.setRouteGroups(routeGroup, context);
			
			this.bookmark.updateArrivals(context, routeGroup, trips.size() > 0 ? true : false);
			Message messg = handler.obtainMessage(1, "Parsing and computing ended successfully !");
			handler.sendMessage(messg);
		}
	}

}
