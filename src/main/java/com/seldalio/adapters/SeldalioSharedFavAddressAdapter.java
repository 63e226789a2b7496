/*
 * Lists favourite addresses from the FavAddress singleton and lets one row be marked as selected
 * with a highlight colour. The map is read in the constructor and again in refreshData, and each
 * time its keys are copied into an array so list positions map to map keys in the map's iteration
 * order. getView resolves a position through that array and shows the address as HTML, with a home
 * or blank icon on the left and an arrow on the right. It paints the background from
 * selItemPosition, which is kept by position only and so refers to whatever key sits at that
 * position after a refresh.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.seldalioShared.R;

import java.util.Map;

public class SeldalioSharedFavAddressAdapter extends BaseAdapter {

	LayoutInflater inflator;
	private Map<Integer, Address> favAddList = null;
	/**
	 * Position-to-key snapshot, rebuilt together with favAddList by the constructor and
	 * refreshData so that positions index the current map.
	 */
	Integer[] keys;
	Context context;
	int textColor;
	int selItemBgColor;
	int padding;
	/**
	 * Index of the highlighted row, or -1 when none is selected.
	 */
	int selItemPosition = -1;
	boolean applyPadding = false;

	public SeldalioSharedFavAddressAdapter(Context context, boolean applyPadding) {
		super();
		inflator = LayoutInflater.from(context);

		selItemBgColor = context.getResources().getColor(
				R.color.list_selected_item_color);
		textColor = context.getResources().getColor(
				R.color.list_item_text_color);

		favAddList = FavAddress.getInstance().getFavAddress();
		this.applyPadding = applyPadding;
		this.context = context;

		padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
						.getDisplayMetrics());

		if (favAddList != null)
			keys = favAddList.keySet()
					.toArray(new Integer[favAddList.size()]);
	}

	@Override
	public int getCount() {
		return favAddList == null ? 0 : favAddList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, and any position when the map is null, give null rather than
		// throwing.
		return position >= 0 && position < getCount() ? favAddList.get(keys[position])
				: null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the map key at that position, not the position itself; out of range gives 0.
		return position >= 0 && position < getCount() ? keys[position] : 0;
	}

	public int getSelectedItemPosition() {
		return selItemPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			TextView tvAddRow = new TextView(this.context);
			tvAddRow.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tvAddRow.setPadding(padding, padding, padding, padding);
			tvAddRow.setTextColor(textColor);
			convertView = tvAddRow;
			holder = new ViewHolder();
			holder.tvFavAdd = tvAddRow;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty or missing map leaves the row's text and icons as they were.
		if (favAddList != null && favAddList.size() > 0) {

			Address add = favAddList.get(keys[position]);
			if (add != null) {
				holder.tvFavAdd.setText(Html.fromHtml(add.toHtmlString()));
				holder.tvFavAdd
						.setCompoundDrawablesWithIntrinsicBounds(
								add.isHome ? R.drawable.favhome16
										: R.drawable.blank16, 0,
								R.drawable.arrow_right, 0);
				// When applyPadding is set, this overrides the dp-based padding with a raw 10
				// pixels on every side.
				if (applyPadding)
					holder.tvFavAdd.setPadding(10, 10, 10, 10);
			}
		}

		// The background is set on every call, so a recycled row drops the highlight of the row it
		// last showed.
		if (this.selItemPosition == position) {
			convertView.setBackgroundColor(selItemBgColor);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

	public void refreshData() {
		favAddList = FavAddress.getInstance().getFavAddress();
		if (favAddList != null)
			keys = favAddList.keySet().toArray(new Integer[favAddList.size()]);

		notifyDataSetChanged();
	}

	/**
	 * Toggles the selection: picking the highlighted position again clears it, so calling with 3
	 * and then 3 gives 3 and then -1. No redraw is requested here, so the highlight shows on the
	 * next getView pass, such as after refreshData.
	 */
	public void setSelectedItem(int position) {
		if (selItemPosition == position)
			selItemPosition = -1; // reset
		else
			selItemPosition = position;
	}

	static class ViewHolder {
		TextView tvFavAdd;
	}
}
