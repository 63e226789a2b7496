/*
 * Presents vehicle type names as rows, each with a checkbox-style tick image and a name. At most
 * one name is marked, found by comparing text without regard to case. setSelectedItem toggles that
 * name and redraws, and setItemTickPosition picks whether the tick sits left or right of the text.
 * getView builds a fresh row on every call from these two settings.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedVehTypeAdapter extends BaseAdapter {

	List<String> items = null;
	/**
	 * The currently ticked name, or empty when none is ticked; compared case-insensitively.
	 */
	String selItem = "";
	Context context;
	int textColor;
	/**
	 * False puts the tick before the text. It is read only while rows are built, so a change
	 * affects rows built afterwards.
	 */
	boolean tickPosOnRight;

	public SeldalioSharedVehTypeAdapter(Context context, List<String> items) {
		super();
		this.items = items;
		this.context = context;
		this.tickPosOnRight = false; // tick on the left by default
		textColor = context.getResources().getColor(
				R.color.list_item_text_color);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; a new layout is built each time, so every row reflects the
		// current tick position and selection.
		LinearLayout layout = new LinearLayout(this.context);
		layout.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		layout.setClickable(false);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		int padding = padPixel(2);
		layout.setPadding(padding, padding, padding, padding);

		TextView tvItem = new TextView(this.context);
		tvItem.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		tvItem.setFocusable(false);
		padding = padPixel(10);
		tvItem.setPadding(padding, padding, padding, padding);
		tvItem.setTextAppearance(this.context,
				android.R.style.TextAppearance_Medium);
		tvItem.setTextColor(textColor);

		ImageView imgItemTick = new ImageView(this.context);
		imgItemTick.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The 32 here is in pixels, not dp.
		imgItemTick.setMinimumHeight(32);
		imgItemTick.setFocusable(false);
		imgItemTick.setPadding(padding, padding, padding, padding);
		imgItemTick
				.setImageResource(android.R.drawable.checkbox_off_background);

		// The same two views are added in either order depending on tickPosOnRight.
		layout.addView(tickPosOnRight ? tvItem : imgItemTick);
		layout.addView(tickPosOnRight ? imgItemTick : tvItem);

		if (items != null && items.size() != 0) {
			String txt = items.get(position);
			tvItem.setText(txt);
			// Matching ignores case, so a selection of "VAN" ticks a row labelled "Van".
			if (selItem != null && txt.equalsIgnoreCase(selItem))
				imgItemTick
						.setImageResource(android.R.drawable.checkbox_on_background);
		}

		return layout;
	}

	public void setSelectedItem(String _selItem) {

		// Choosing the already-selected name again clears it to empty, and any other name,
		// including null, replaces it. For example, "Van" then "VAN" ends with nothing selected.
		if (_selItem != null && selItem != null
				&& _selItem.equalsIgnoreCase(selItem))
			selItem = "";
		else
			selItem = _selItem;

		notifyDataSetChanged();
	}

	public void setItemTickPosition(boolean onRightSide) {
		tickPosOnRight = onRightSide;
	}

	/**
	 * Converts dp to whole pixels by truncation, for example 10 dp at density 1.5 gives 15.
	 */
	private int padPixel(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, context.getResources().getDisplayMetrics());
	}
}
