/*
 * Shows one card per route group of a bookmark, each with a header for the route and a list of its
 * directions. The constructor walks every direction once to record which groups have visible
 * content and to collect the labels of shown directions in order. For each card, getView builds a
 * DestinationCheckBoxAdapter over the group's directions and copies its rows into the card's
 * layout, passing on the mode, checkable and single-select flags. Mode 7 turns on departures mode,
 * in which hidden directions are skipped.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.schedule.Bookmark;
import app.schedule.Direction;
import app.schedule.RouteGroup;
import app.schedule.ui.TransitUtils;

import com.quanora.faststras.Activity.SettingsActivity;
import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public class ScheduleAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private TreeMap<String, RouteGroup> groups;
	private int[] layoutIds;
	private Bookmark source;
	private ArrayList<String> selectedIds;

	/**
	 * Holds one flag per group, indexed like getItem and sized from the groups map at
	 * construction.
	 */
	private boolean[] hasItems;
	private boolean checkable;
	private boolean singleSelect;

	private int mode;
	private boolean departures;
	
	public ScheduleAdapter(Context context, int[] layoutIds, int[] itemIds, Bookmark source, int mode, boolean checkable, boolean singleSelect) {

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.layoutIds = layoutIds;
		this.source = source;
		this.groups = this.source.getRouteGroups();
		this.mode = mode;
		departures = this.mode == 7;
		this.checkable = checkable;
		this.singleSelect = singleSelect;
				
		selectedIds = new ArrayList<String>();
		hasItems = new boolean[groups.size()];

		// Outside departures mode every direction counts, so a group is marked as soon as it has
		// one direction; in departures mode only directions whose label is not hidden count.
		for (int i = 0; i < getCount(); i++) {
			RouteGroup rg = (RouteGroup) getItem(i);
			
			for (int j = 0; j < rg.getDirections().size(); j++) {
				Direction dm = (Direction) rg.getDirections().values().toArray()[j];

				if (!departures || !this.source.getHiddenDirections().contains(dm.getLabel())) {
					hasItems[i] = true;
					// Labels are added in group order, then direction order, and a label that
					// appears in several groups is added each time.
					selectedIds.add(dm.getLabel());
				}
			}
		}
	}

	public boolean hasContent(int index) {

		// An index past the end gives false; a negative index still throws
		// ArrayIndexOutOfBoundsException.
		if (index >= hasItems.length)
			return false;

		return hasItems[index];
	}
	
	public ArrayList<String> getSelectedIds() {
	
		// Returns the field itself, so changes a caller makes to the list show up here.
		return selectedIds;
	}

	@Override
	public int getCount() {

		return groups.values().toArray().length;
	}

	@Override
	public Object getItem(int position) {

		return groups.values().toArray()[position];
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ScheduleViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutIds[0], null);

			if (ThemeManager.getMode() == ThemeManager.ThemeMode.DARK) {
				((CardView) convertView.findViewById(R.id.card_view)).setCardBackgroundColor(context.getResources().getColor(R.color.card_background_dark));
			}
			holder = new ScheduleViewHolder();
		} else {
			holder = (ScheduleViewHolder) convertView.getTag();
		}
		
		RouteGroup rg = (RouteGroup)getItem(position);
		if (rg == null)
			return null;
		
		// The route's color string colors the text header and is passed down as the color for
		// departure schedules.
		String color = TransitUtils.getVehicleColor(context, rg.getRouteNumber());

		boolean overrideIconSet = SettingsActivity.isIconSetOverridden(context);

		Drawable vehicleNumberDrawable = null;

		if(!overrideIconSet)
			vehicleNumberDrawable = TransitUtils.getVehicleIcon(context, rg.getRouteNumber(), false);

		// The image header is used only when the icon set is not overridden in settings and a
		// number icon exists; otherwise the route name is shown as text in the route color.
		if (!overrideIconSet && vehicleNumberDrawable != null) {
			
			convertView.findViewById(R.id.layoutHeadText).setVisibility(View.GONE);
			convertView.findViewById(R.id.layoutHeadImage).setVisibility(View.VISIBLE);

			Drawable vehicleTypeDrawable = TransitUtils.getVehicleIcon(context, rg.getRouteNumber(), true);

			convertView.findViewById(R.id.linearLayoutLineSeparator).setBackgroundColor(Color.parseColor(ThemeManager.getTextColor(context)));
			
			TransitUtils.setViewBackground((ImageView) convertView.findViewById(R.id.imgTransportType), vehicleTypeDrawable);
			TransitUtils.setViewBackground((ImageView) convertView.findViewById(R.id.imgTransportNumber), vehicleNumberDrawable);

		} else {

			convertView.findViewById(R.id.layoutHeadText).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.layoutHeadImage).setVisibility(View.GONE);

			((TextView) convertView.findViewById(R.id.tvVehicleName)).setTextColor(Color.parseColor(color));
			((TextView) convertView.findViewById(R.id.tvVehicleName)).setText(rg.getRouteName());
		}

		int defaultColor = Color.parseColor(ThemeManager.getTextColor(context));
		
		// The current time, passed to each direction's schedule view.
		Calendar date = Calendar.getInstance();
		
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.layoutListViewDestinations);

		// A new nested adapter is built on each getView call; it only builds rows and is not
		// attached to any list.
		DestinationCheckBoxAdapter adapter = new DestinationCheckBoxAdapter(context,
				new int[] { R.layout.schedules_popup_layout_item_destination_schedules }, null, source, rg.getDirections(), date, 
				defaultColor, color, mode, checkable, singleSelect);
		
		// Each row is inflated fresh (convertView null), and a recycled card drops its old rows. In
		// departures mode, rows whose label appears in the hidden directions are left out.
		ll.removeAllViews();
		for (int j = 0; j < adapter.getCount(); j++) {
			Direction dm = (Direction) adapter.getItem(j);
			if (!departures || !source.getHiddenDirections().contains(dm.getLabel()))
				ll.addView(adapter.getView(j, null, null));
		}

		return convertView;
	}

	static class ScheduleViewHolder {}
}
