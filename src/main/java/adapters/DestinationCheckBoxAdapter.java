/*
 * Builds the rows for one route group's directions, as checkboxes or, when transportType is 7, as
 * departure schedules. Rows follow the TreeMap's key order, and getCount and getItem copy its
 * values to an array on each call. Checkbox rows are registered by label in the bookmark's
 * directionCheckBoxes map, and the listeners from bindCheckBox act on every box registered there.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.schedule.Bookmark;
import app.schedule.Direction;

import com.quanora.faststras.R;

import java.util.Calendar;
import java.util.TreeMap;

public class DestinationCheckBoxAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private TreeMap<String, Direction> items;
	private int[] layoutIds;
	private Bookmark source;
	private boolean selectable;
	private boolean singleSelect;
	private Calendar date;
	private int transportType;
	private int textColor;
	private String colorHex;
	private boolean departures;

	public DestinationCheckBoxAdapter(Context context, int[] layoutIds, int[] itemIds, Bookmark source, TreeMap<String, Direction> items, Calendar date, int textColor, String colorHex, int transportType, boolean selectable, boolean singleSelect) {

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.layoutIds = layoutIds;
		this.source = source;
		this.items = items;
		this.transportType = transportType;
		departures = this.transportType == 7;
		this.selectable = selectable;
		this.singleSelect = singleSelect;
		this.date = date;
		this.textColor = textColor;
		this.colorHex = colorHex;
	}

	@Override
	public int getCount() {

		return items.values().toArray().length;
	}

	@Override
	public Object getItem(int position) {

		return items.values().toArray()[position];
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DestinationViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutIds[0], null);
			holder = new DestinationViewHolder();
		} else {
			holder = (DestinationViewHolder) convertView.getTag();
		}
		
		Direction direction = (Direction)getItem(position);
		if (direction == null)
			return null;
		
		if (!departures) {
			convertView.findViewById(R.id.layoutDepartures).setVisibility(View.GONE);
			convertView.findViewById(R.id.layoutDestionationWithCheckboxes).setVisibility(View.VISIBLE);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkboxDestination);
			
			// A box is checked when its label is not among the bookmark's hidden directions;
			// bindCheckBox overrides this when rows are selectable.
			cb.setChecked(!source.getHiddenDirections().contains(direction.getLabel()));
			cb.setText(direction.getDestination());
			cb.setTextColor(textColor);
		
			if (selectable)
				bindCheckBox(cb, direction);

			// A later row with the same label replaces the earlier entry, so the listeners reach
			// only the last box registered for a label.
			source.directionCheckBoxes.put(direction.getLabel(), cb);
		}
		else
		{
			convertView.findViewById(R.id.layoutDestionationWithCheckboxes).setVisibility(View.GONE);
			convertView.findViewById(R.id.layoutDepartures).setVisibility(View.VISIBLE);
			
			// Hidden directions and directions without a schedule add nothing, which leaves the
			// departures area empty.
			if (!source.getHiddenDirections().contains(direction.getLabel())) {
				
				if (direction.getSchedule() != null) {
					// Color.parseColor throws IllegalArgumentException if colorHex is not a
					// parseable color string.
					LinearLayout ll = direction.getSchedule().createItemView(context, textColor, date, Color.parseColor(colorHex));
					if (ll != null) {
						((LinearLayout) convertView.findViewById(R.id.layoutDepartures)).addView(ll);
					}
				}
			}
		}
		
		return convertView;
	}
	
	static class DestinationViewHolder {

	}
	
	private void bindCheckBox(final CheckBox cb, final Direction direction) {

		// The checked state is set before the new listener is attached, so these calls do not
		// reach it; with no selected directions the box stays unchecked.
		cb.setChecked(false);
		
		if (source.getSelectedDirections() != null)
		{
			cb.setChecked(source.getSelectedDirections().contains(direction.getLabel()));
		}

		// The listener reads this label back from the tag to find the label's transport prefix.
		cb.setTag(direction.getLabel());
		
		if (!singleSelect) {
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	
					// Checking one box unchecks every registered box and then re-checks this one,
					// so at most one stays checked; unchecking a box does nothing.
					if (buttonView.isChecked()) {
						for (CheckBox cb : source.directionCheckBoxes.values())
							cb.setChecked(false);
						
						buttonView.setChecked(true);
					}
				}
			});
		}
		else {
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	
					if (buttonView.isChecked()) {
						String tag = (String) buttonView.getTag();
						// Takes the prefix up to the first space, so label "X 12" gives "X"; a
						// label without a space makes indexOf return -1, and substring then
						// throws.
						String transportTypeTag = tag.substring(0, tag.indexOf(' '));
	
						boolean sameTypeAlreadyChecked = false;
						for (String key : source.directionCheckBoxes.keySet()) {
							if (key != tag && key.startsWith(transportTypeTag)) {
								if (source.directionCheckBoxes.get(key).isChecked()) {
									sameTypeAlreadyChecked = true;
									break;
								}
							}
						}
	
						// The box stays checked even when a box with the same prefix is already
						// checked; the toast only warns.
						buttonView.setChecked(true);
	
						if (sameTypeAlreadyChecked) {
							Toast.makeText(context, R.string.warning2SameTransportSelectedForWidget, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}
}
