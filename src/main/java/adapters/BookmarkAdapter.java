/*
 * Feeds a list view with saved bookmarks, one card each showing the custom title or stop name, and
 * supports drag-and-drop reordering. onDrop rewrites and saves ranks across the dragged span
 * before it moves the item in the shared list, which keeps list order and rank order aligned. A
 * static flag shows or hides an extra image on every row.
 */
package adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.schedule.Bookmark;

import com.quanora.faststras.R;
import com.quanora.faststras.ThemeManager;

import java.util.ArrayList;

import listeners.DropListener;
import listeners.ItemSelectionCallback;

public class BookmarkAdapter extends BaseAdapter implements ItemSelectionCallback, DropListener {
	private LayoutInflater inflater;
	private Context context;
	private int[] layoutIds;
	private ArrayList<Bookmark> bookmarks;
	
	public BookmarkAdapter(Context context, int[] layoutIds, final int[] itemIds, ArrayList<Bookmark> bookmarks, LayoutInflater inflater) {
		this.inflater = inflater;
		
		// init replaces the inflater passed in with one built from the context.
		init(context, layoutIds, itemIds, bookmarks);
	}

	private void init(Context context, int[] layoutIds, final int[] itemIds, ArrayList<Bookmark> bookmarks) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.layoutIds = layoutIds;
		this.bookmarks = bookmarks;
	}

	/**
	 * Static, so calling toggle on one adapter changes the rows drawn by every BookmarkAdapter.
	 */
	private static boolean toggled;

	@Override
	public void onDrop(final int oldPosition, final int newPosition) {

		// The moved bookmark takes the target row's order, and each row in between moves one place
		// towards the old position, taking its neighbour's order. The orders stay distinct, and
		// every changed row is saved.
		Bookmark b = bookmarks.get(oldPosition);
		// Example: ranks 10,20,30,40 and a drag from 1 to 3. Rows 2 and 3 get ranks 20 and 30, the
		// moved row gets 40, and after the list move the order reads 10,20,30,40.
		int order = b.getRank();
		int step = oldPosition < newPosition ? 1 : -1;

		for (int i = oldPosition + step; i != newPosition + step; i += step) {
			Bookmark current = bookmarks.get(i);
			int orderCurrent = current.getRank();

			current.setRank(order);
			current.save();
			order = orderCurrent;
		}
		b.setRank(order);
		b.save();

		// Remove comes before insert because newPosition indexes the list with the moved item
		// taken out.
		bookmarks.remove(oldPosition);
		bookmarks.add(newPosition, b);
	}

	public void toggle() {
		// Only flips the flag; rows show the new state when getView next runs for them.
		toggled = !toggled;
	}

	@Override
	public int getCount() {

		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {

		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are positions, so they change after a drop.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookmarkViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutIds[0], null);
			if (ThemeManager.getMode() == ThemeManager.ThemeMode.DARK) {
				((CardView) convertView.findViewById(R.id.card_view)).setCardBackgroundColor(context.getResources().getColor(R.color.card_background_dark));
			}
			holder = new BookmarkViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.lblBookmarkName);
			convertView.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) convertView.getTag();
		}

		Bookmark b = (Bookmark) getItem(position);
		
		if (b != null) {
			// getCustomTitle must not be null. An empty custom title falls back to the stop name.
			int len = b.getCustomTitle().length();
			holder.nameView.setText(len > 0 ? b.getCustomTitle() : b.getStationName());
		}

		convertView.findViewById(R.id.imageView1).setVisibility(toggled ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	static class BookmarkViewHolder {
		public TextView nameView;
	}
}
