/*
 * Shows vehicle types as rows inflated from the vtrow layout, each with an image, a name and a
 * selection marker. One type at a time can be selected, matched by name without regard to case.
 * Each row image is fetched from the application singleton by row position, so image and name are
 * paired only by position. setSelectedVehicleType toggles the selection, sets whether rows
 * animate, and redraws. While animate is on, every row passed through getView plays the
 * grow-from-middle animation.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedVehTypeExAdapter extends BaseAdapter {

	List<String> vt = null;
	String selVT = "";
	Context context;
	int textColor;
	/**
	 * Starts true, so rows animate until a caller passes false to the two-argument
	 * setSelectedVehicleType.
	 */
	boolean animate;

	public SeldalioSharedVehTypeExAdapter(Context context, List<String> vt) {
		super();
		this.vt = vt;
		this.context = context;
		this.textColor = context.getResources().getColor(
				R.color.list_item_text_color);
		this.animate = true;
	}

	@Override
	public int getCount() {
		return vt == null ? 0 : vt.size();
	}

	@Override
	public Object getItem(int position) {
		return vt == null ? null : vt.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;

		if (convertView == null) {
			RelativeLayout rowLayout = (RelativeLayout) LayoutInflater.from(
					this.context).inflate(R.layout.vtrow, null);
			convertView = rowLayout;

			holder = new Holder();
			holder.ivVehicleType = (ImageView) rowLayout
					.findViewById(R.id.imageViewVehicleTypeImage);
			holder.ivVTSelected = (ImageView) rowLayout
					.findViewById(R.id.imageViewVehicleTypeSelected);
			holder.tvVehicleType = (TextView) rowLayout
					.findViewById(R.id.textViewVehicleTypeName);

			convertView.setTag(holder);
		}

		// The holder is read only inside this block, so with a null or empty list the row is
		// returned without data.
		if (vt != null && vt.size() != 0) {

			holder = (Holder) convertView.getTag();

			String txt = vt.get(position);
			holder.tvVehicleType.setText(txt);
			holder.ivVehicleType.setImageBitmap(SeldalioSharedApplication
					.getInstance().getVehicleTypeImage(position));

			// INVISIBLE still takes layout space, so the row keeps its size whether or not the
			// marker shows.
			if (selVT != null && txt.equalsIgnoreCase(selVT))
				holder.ivVTSelected.setVisibility(View.VISIBLE);
			else
				holder.ivVTSelected.setVisibility(View.INVISIBLE);
		}

		if (animate) {
			Animation a = AnimationUtils.loadAnimation(context,
					R.anim.growfrommiddle);

			convertView.startAnimation(a);
		}

		return convertView;
	}

	/**
	 * Shortcut that always turns animation on.
	 */
	public void setSelectedVehicleType(String _selVT) {
		setSelectedVehicleType(_selVT, true);
	}

	public void setSelectedVehicleType(String _selVT, boolean animate) {
		// Choosing the current type again clears the selection to empty; any other value replaces
		// it.
		if (_selVT != null && selVT != null
				&& _selVT.equalsIgnoreCase(selVT))
			selVT = "";
		else
			selVT = _selVT;

		this.animate = animate;

		notifyDataSetChanged();
	}

	static class Holder {
		ImageView ivVehicleType;
		ImageView ivVTSelected;
		TextView tvVehicleType;
	}
}
