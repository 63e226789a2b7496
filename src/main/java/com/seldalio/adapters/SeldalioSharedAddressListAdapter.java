/*
 * Shows a list of Address objects as single tappable text rows, each with a right arrow drawable
 * at its end. The list comes in through setData, which also triggers a redraw. getView builds or
 * reuses a padded TextView through a ViewHolder tag and picks the label format from whichever of
 * the address's fields are filled.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedAddressListAdapter extends BaseAdapter {

	LayoutInflater inflator;
	List<Address> addList = null;
	Context context;
	int textColor;
	int padding;

	public SeldalioSharedAddressListAdapter(Context context) {
		super();
		inflator = LayoutInflater.from(context);
		this.context = context;

		textColor = context.getResources().getColor(
				R.color.list_item_text_color);

		// Ten density-independent pixels are converted to device pixels and truncated, so at a
		// density of 1.5 the padding is 15 px.
		padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
						.getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return addList == null ? 0 : addList.size();
	}

	@Override
	public Object getItem(int position) {
		return addList == null ? null : addList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is built only when the list has no recycled view. Its holder is stored as the
		// view tag so later calls can reach the TextView without a lookup.
		if (convertView == null) {
			TextView tvAddRow = new TextView(this.context);
			tvAddRow.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tvAddRow.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.arrow_right, 0);
			tvAddRow.setPadding(padding, padding, padding, padding);
			tvAddRow.setTextColor(textColor);
			convertView = tvAddRow;
			holder = new ViewHolder();
			holder.tvAddRow = tvAddRow;
			convertView.setTag(holder);
		}

		// With no list set, the row is returned without any text being set on it.
		if (addList != null) {
			holder = (ViewHolder) convertView.getTag();

			Address add = addList.get(position);
			// A non-empty title wins and is rendered as HTML. Otherwise a non-empty name is
			// rendered as HTML, and only when both are empty is the plain toString shown.
			if (add.title != null && add.title.length() > 0) {
				holder.tvAddRow.setText(Html.fromHtml(add.toHtmlString()));
			} else if (add.name != null && add.name.length() > 0) {
				holder.tvAddRow.setText(Html.fromHtml(add.toHtmlNameString()));
			} else {
				holder.tvAddRow.setText(add.toString());
			}
		}

		return convertView;
	}

	/**
	 * Replaces the whole list reference, where null makes getCount return 0, and asks the list to
	 * redraw.
	 */
	public void setData(List<Address> list) {
		addList = list;

		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView tvAddRow;
	}
}
