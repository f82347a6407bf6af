/*
 * Models the settings menu as an adapter over a fixed array of rows, built once through Builder.
 * Rows are either group headings, which render with group_menu and cannot be clicked, or items
 * with an icon, a title and an optional page class, rendered with item_menu. Hidden entries live
 * in a second array that is never displayed but is searched by getTitleForFragment, letting the
 * activity title sub-pages. Positions passed to getFragment and getTitle are the same list
 * positions the ListView reports.
 */
package fi.brinotra.bbark.settings;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;

class SettingsMenu implements ListAdapter {
	/**
	 * One menu row; group headings carry only a title, with icon 0 and no fragment.
	 */
	private static class Item {
		private final boolean group;
		private final int icon;
		private final String title;
		private final Class<? extends Fragment> fragment;

		private Item(boolean group, String title) {
			this.group = group;
			this.icon = 0;
			this.title = title;
			this.fragment = null;
		}
		private Item(boolean group, int titleId) {
			this.group = group;
			this.icon = 0;
			this.title = App.getInstance().getString(titleId);
			this.fragment = null;
		}
		private Item(boolean group, int icon, String title, Class<? extends Fragment> fragment) {
			this.group = group;
			this.icon = icon;
			this.title = title;
			this.fragment = fragment;
		}
		private Item(boolean group, int icon, int titleId, Class<? extends Fragment> fragment) {
			this.group = group;
			this.icon = icon;
			this.title = App.getInstance().getString(titleId);
			this.fragment = fragment;
		}
	}

	private static final int VIEW_TYPE_GROUP = 0;
	private static final int VIEW_TYPE_ITEM = 1;

	/**
	 * Collects rows in call order. Groups are one level deep: a heading starts a group and
	 * endGroup only closes it, adding no row; nesting or an unmatched end throws.
	 */
	static class Builder {
		private Context context;
		private ArrayList<Item> items = new ArrayList<Item>();
		private ArrayList<Item> hiddenItems = new ArrayList<Item>();
		private boolean inGroup = false;

		Builder(Context context) {
			this.context = context;
		}
		Builder beginGroup(String title) {
			if (inGroup) {
				throw new RuntimeException("Only single-level groups supported");
			}
			items.add(new Item(true, title));
			inGroup = true;
			return this;
		}
		Builder beginGroup(int titleId) {
			if (inGroup) {
				throw new RuntimeException("Only single-level groups supported");
			}
			items.add(new Item(true, titleId));
			inGroup = true;
			return this;
		}
		Builder endGroup() {
			if (!inGroup) {
				throw new RuntimeException("endGroup without beginGroup");
			}
			inGroup = false;
			return this;
		}
		Builder addItem(int icon, String title) {
			items.add(new Item(false, icon, title, null));
			return this;
		}
		Builder addItem(int icon, int titleId) {
			items.add(new Item(false, icon, titleId, null));
			return this;
		}
		Builder addItem(int icon, String title, Class<? extends Fragment> fragment) {
			items.add(new Item(false, icon, title, fragment));
			return this;
		}
		Builder addItem(int icon, int titleId, Class<? extends Fragment> fragment) {
			items.add(new Item(false, icon, titleId, fragment));
			return this;
		}
		/**
		 * Stored apart from the visible rows, with no icon, for title lookup only.
		 */
		Builder addInvisible(int titleId, Class<? extends Fragment> fragment) {
			hiddenItems.add(new Item(false, 0, titleId, fragment));
			return this;
		}
		SettingsMenu build() {
			return new SettingsMenu(
					context,
					items.toArray(new Item[items.size()]),
					hiddenItems.toArray(new Item[hiddenItems.size()]));
		}
	}

	private final Context context;
	private final Item[] items;
	private final Item[] hiddenItems;

	private SettingsMenu(Context context, Item[] items, Item[] hiddenItems) {
		this.context = context;
		this.items = items;
		this.hiddenItems = hiddenItems;
	}

	/**
	 * False because group headings are disabled rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !items[position].group;
	}

	/**
	 * Observers are ignored: the arrays are fixed once built, so the data never changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids run from 1 to the row count; since rows never change they stay stable, matching
		// hasStableIds.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Item item = items[position];
		if (item.group) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.group_menu,
						parent, false);
			}
			View separator = view.findViewById(R.id.separator_line);
			TextView groupTitle = (TextView)view.findViewById(R.id.group_title);
			// The first row gets no separator line above it. E.g. in the drawer the home item is
			// at 0, so the first heading at 1 shows a separator, while a menu without home hides
			// it.
			separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			groupTitle.setText(item.title);
			v = view;
		} else {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.item_menu,
						parent, false);
			}
			ImageView icon = (ImageView)view.findViewById(R.id.item_icon);
			TextView title = (TextView)view.findViewById(R.id.item_title);
			int fg = ContextCompat.getColor(context, R.color.colorForeground);
			int desc = ContextCompat.getColor(context, R.color.colorDescription);
			// Icon 0 hides the image but keeps its space, so titles stay aligned.
			if (item.icon == 0) {
				icon.setVisibility(View.INVISIBLE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(item.icon);
				icon.setColorFilter(desc);
			}
			title.setText(item.title);
			title.setTextColor(fg);
			v = view;
		}
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		// Types 0 and 1 must stay below getViewTypeCount so recycled views match their layout.
		return items[position].group ? VIEW_TYPE_GROUP :
				VIEW_TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return items.length == 0;
	}

	Class<? extends Fragment> getFragment(int position) {
		return items[position].fragment;
	}

	String getTitle(int position) {
		return items[position].title;
	}

	/**
	 * Visible rows are searched before hidden ones and the first match wins; the result is null
	 * when no row names the class.
	 */
	String getTitleForFragment(Class<?> fragment) {
		for (Item i : items) {
			if (Util.equal(i.fragment, fragment)) {
				return i.title;
			}
		}
		for (Item i : hiddenItems) {
			if (Util.equal(i.fragment, fragment)) {
				return i.title;
			}
		}
		return null;
	}

}
