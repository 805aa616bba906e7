/*
 * Backs a dropdown whose filter matches by substring rather than by prefix. The full item list is
 * kept apart from the adapter's own list, and each filter pass clears that own list and refills it
 * with the matches.
 */
package app.schedule.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The stop-name dropdown: its filter keeps the items that contain what was typed, case aside.
 */
public class FilterableListAdapter<T> extends ArrayAdapter<T> {

	private final List<T> allItems;

	public FilterableListAdapter(Context context, int layoutId, T[] items) {
		// The adapter gets its own growable copy, because publishResults clears it and the
		// fixed-size Arrays.asList view cannot be cleared; allItems keeps every item for later
		// filters.
		super(context, layoutId, new ArrayList<T>(Arrays.asList(items)));
		allItems = Arrays.asList(items);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<T> matches = new ArrayList<T>();
				// Lower-casing both sides in the French locale makes the match ignore case; a null
				// constraint matches every item.
				String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.FRENCH);
				for (T item : allItems) {
					if (item.toString().toLowerCase(Locale.FRENCH).contains(typed))
						matches.add(item);
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Change notices are held back during clear and addAll, so the list redraws once,
				// at notifyDataSetChanged.
				setNotifyOnChange(false);
				clear();
				addAll((List<T>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
