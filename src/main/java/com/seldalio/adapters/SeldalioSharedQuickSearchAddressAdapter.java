/*
 * Feeds an expandable list of quick-search addresses grouped under headers. Groups are
 * ExpandableItem objects supplied to the constructor or to setData, and each gives a headerText
 * and a list of child Address objects through getChildItems. Group headers are bold, centred,
 * medium-size text on a header background colour. Child rows are address labels indented by a
 * double left padding, with a home or blank icon and an arrow. Both kinds of row keep their
 * TextView in the same ExViewHolder tag type, and all ids are plain positions.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedQuickSearchAddressAdapter extends
		BaseExpandableListAdapter {

	List<ExpandableItem> items;
	Context context;
	int textColor;
	int headerBgColor;
	int headerTextColor;
	int padding;
	int doublePadding;
	/**
	 * A single LayoutParams instance shared by every child row.
	 */
	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT);

	public SeldalioSharedQuickSearchAddressAdapter(Context context,
			List<ExpandableItem> items) {
		super();
		this.context = context;
		this.items = items;

		// Ten dp in pixels, with doublePadding twice that, for example 15 and 30 at density 1.5.
		// doublePadding is used only as the left inset of child rows so they sit indented under
		// their header.
		padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
						.getDisplayMetrics());
		doublePadding = padding + padding;

		Resources r = context.getResources();
		textColor = r.getColor(R.color.ex_list_item_text_color);
		headerBgColor = r.getColor(R.color.ex_list_header_bg_color);
		headerTextColor = r.getColor(R.color.ex_list_header_text_color);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Null items gives null. An out-of-range group or child index is not caught here and
		// throws from the list.
		return items == null ? null : items.get(groupPosition).getChildItems()
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosititon) {
		// The child id is the child's position within its group, so ids repeat across groups.
		return items == null ? 0 : childPosititon;
	}

	@Override
	public View getChildView(int groupPosition, int childPosititon,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ExViewHolder holder;

		if (convertView == null) {
			TextView tvAddRow = new TextView(context);
			tvAddRow.setLayoutParams(lp);
			tvAddRow.setPadding(doublePadding, padding, padding, padding);
			tvAddRow.setTextColor(textColor);
			convertView = tvAddRow;
			holder = new ExViewHolder();
			holder.tvRow = tvAddRow;
			convertView.setTag(holder);
		}

		// Without items, the row is returned with no text or icons set.
		if (items != null) {
			holder = (ExViewHolder) convertView.getTag();

			Address add = (Address) getChild(groupPosition, childPosititon);

			if (add != null) {

				holder.tvRow
						.setCompoundDrawablesWithIntrinsicBounds(
								add.isHome ? R.drawable.favhome16
										: R.drawable.blank16, 0,
								R.drawable.arrow_right, 0);

				// Same label rule as the plain address list: the title rendered as HTML, else the
				// name as HTML, else plain text.
				if (add.title != null && add.title.length() > 0) {
					holder.tvRow.setText(Html.fromHtml(add.toHtmlString()));
				} else if (add.name != null && add.name.length() > 0) {
					holder.tvRow
							.setText(Html.fromHtml(add.toHtmlNameString()));
				} else {
					holder.tvRow.setText(add.toString());
				}
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int res = 0;

		// Any exception during the lookup, such as a group index out of range or a group whose
		// child list is null, leaves the count at 0.
		try {
			res = items == null ? 0 : items.get(groupPosition)
					.getChildItems().size();
		} catch (Exception e) {
		}

		return res;
	}

	@Override
	public Object getGroup(int groupPosition) {
		ExpandableItem res = null;

		// Any exception during the lookup returns null instead of propagating.
		try {
			res = items == null ? null : items.get(groupPosition);
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public int getGroupCount() {
		int res = 0;

		try {
			res = items == null ? 0 : items.size();
		} catch (Exception e) {
		}

		return res;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return items == null ? 0 : groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ExViewHolder holder;

		if (convertView == null) {
			TextView tvHeadRow = new TextView(context, null,
					android.R.attr.textAppearanceMedium);
			tvHeadRow.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tvHeadRow.setTextColor(headerTextColor);
			tvHeadRow.setBackgroundColor(headerBgColor);
			tvHeadRow.setTypeface(null, Typeface.BOLD);
			tvHeadRow.setGravity(Gravity.CENTER);
			tvHeadRow.setPadding(padding, padding, padding, padding);

			convertView = tvHeadRow;
			holder = new ExViewHolder();
			holder.tvRow = tvHeadRow;
			convertView.setTag(holder);
		}

		if (items != null) {
			holder = (ExViewHolder) convertView.getTag();

			ExpandableItem ei = (ExpandableItem) getGroup(groupPosition);

			holder.tvRow.setText(ei.headerText);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Every child row is selectable, so child clicks are delivered to the list's listener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Swaps the group list, where null shows no groups, and requests a redraw.
	 */
	public void setData(List<ExpandableItem> items) {
		this.items = items;

		notifyDataSetChanged();
	}

	static class ExViewHolder {
		TextView tvRow;
	}
}
