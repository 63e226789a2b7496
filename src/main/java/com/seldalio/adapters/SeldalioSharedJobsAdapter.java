/*
 * Builds the rows of a job list from maps held by the JobBookings singleton, showing active or
 * non-active jobs depending on a constructor flag. The chosen map is fetched in the constructor
 * and again in refreshData, and its keys are copied into an array so a list position maps to a map
 * key. Each row is built in code as a horizontal layout holding a weighted column of four text
 * lines and a centred arrow image on the right. The lines are reference and time, status, pickup
 * and drop-off, and their TextViews are kept in a ViewHolder tag for reuse. getView fills them
 * from the Job found under the position's key.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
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
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import java.util.Map;

public class SeldalioSharedJobsAdapter extends BaseAdapter {

	/**
	 * Map from key to job. Which of the two JobBookings maps it holds is fixed by active.
	 */
	Map<Integer, Job> jobList = null;
	Integer[] keys;
	Context context;
	int textColor;
	int padding;
	/**
	 * Chooses between the active and non-active map, both in the constructor and in refreshData.
	 */
	boolean active;

	public SeldalioSharedJobsAdapter(Context context, boolean isActiveJobs) {
		super();
		this.context = context;
		active = isActiveJobs;

		if (active)
			jobList = JobBookings.getInstance().getActiveJobs();
		else
			jobList = JobBookings.getInstance().getNonActiveJobs();

		keys = jobList.keySet().toArray(new Integer[jobList.size()]);
		// Two dp converted to pixels and truncated, for example 3 px at density 1.5. It is used
		// around the row and around the arrow.
		padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources()
						.getDisplayMetrics());

		// get text color
		textColor = context.getResources().getColor(
				R.color.list_item_text_color);
	}

	@Override
	public int getCount() {
		return jobList == null ? 0 : jobList.size();
	}

	@Override
	public Object getItem(int position) {
		// Resolves the position through keys, so keys has to match the current jobList.
		return jobList.get(keys[position]);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the map key at that position rather than the position.
		return keys[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			LinearLayout layout = new LinearLayout(this.context);
			layout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// With baseline alignment off, the text column and the arrow column are placed by
			// their own layout params and gravity instead of being lined up on a text baseline.
			layout.setBaselineAligned(false);
			layout.setPadding(padding, padding, padding, padding);

			// linear layout for textviews
			LinearLayout layoutTexts = new LinearLayout(context);
			// Width 0 with weight 0.5 lets the text column take all the space left by the
			// wrap-content arrow column, because it is the only weighted child.
			layoutTexts.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
			layoutTexts.setOrientation(LinearLayout.VERTICAL);

			// One LayoutParams object is shared by all four TextViews.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// job id and time textview
			TextView tvRefTime = new TextView(context);
			tvRefTime.setLayoutParams(lp);
			tvRefTime.setTextColor(textColor);
			tvRefTime.setTypeface(null, Typeface.BOLD);
			layoutTexts.addView(tvRefTime);

			// status textview
			TextView tvStatus = new TextView(context);
			tvStatus.setLayoutParams(lp);
			// The status, pickup and drop-off lines are each held to one line and cut with an
			// ellipsis at the end. Horizontal scrolling keeps the text from wrapping before it is
			// truncated.
			tvStatus.setEllipsize(TextUtils.TruncateAt.END);
			tvStatus.setLines(1);
			tvStatus.setHorizontallyScrolling(true);
			tvStatus.setTextColor(textColor);
			layoutTexts.addView(tvStatus);

			// pickup add textview
			TextView tvPickup = new TextView(context);
			tvPickup.setLayoutParams(lp);
			tvPickup.setEllipsize(TextUtils.TruncateAt.END);
			tvPickup.setLines(1);
			tvPickup.setHorizontallyScrolling(true);
			tvPickup.setTextColor(textColor);
			layoutTexts.addView(tvPickup);

			// drop off add textview
			TextView tvDropoff = new TextView(context);
			tvDropoff.setLayoutParams(lp);
			tvDropoff.setEllipsize(TextUtils.TruncateAt.END);
			tvDropoff.setLines(1);
			tvDropoff.setHorizontallyScrolling(true);
			tvDropoff.setTextColor(textColor);
			layoutTexts.addView(tvDropoff);

			// layout for right arrow
			LinearLayout layoutImg = new LinearLayout(context);
			layoutImg.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			layoutImg.setGravity(Gravity.CENTER);
			layoutImg.setPadding(padding, padding, padding, padding);

			ImageView ivArrow = new ImageView(context);
			ivArrow.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ivArrow.setImageResource(R.drawable.arrow_right);
			layoutImg.addView(ivArrow);

			layout.addView(layoutTexts);
			layout.addView(layoutImg);

			holder.tvRefTime = tvRefTime;
			holder.tvStatus = tvStatus;
			holder.tvPickup = tvPickup;
			holder.tvDropoff = tvDropoff;

			convertView = layout;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The row keeps its old text when the map is empty or the key has no job.
		if (jobList != null && jobList.size() > 0) {
			Job j = jobList.get(keys[position]);
			if (j != null) {
				String fmtBt = null;
				// With no pickup time the booked time is shown, falling back to the asap string
				// when that is also empty; otherwise the job formats its pickup time. For example,
				// a job with id 57 and neither time shows "57 - " followed by the asap text.
				if (j.pickuptime.length() == 0) {
					fmtBt = j.bookedTime;
					if (fmtBt == null || fmtBt.length() == 0)
						fmtBt = context.getString(R.string.asap);
				} else {
					fmtBt = j.getFormattedPickupTime(context);
				}
				holder.tvRefTime.setText(j.jobid + " - " + fmtBt);
				String st = context.getString(R.string.status) + " "
						+ j.getStatusString(context);
				holder.tvStatus.setText(st);
				holder.tvPickup.setText(j.pickup.toString());
				// An empty drop-off string is replaced by the no_dropoff_selected text.
				String doff = j.dropoff.toString();
				if (doff.length() == 0)
					doff = context.getString(R.string.no_dropoff_selected);
				holder.tvDropoff.setText(doff);
			}
		}

		return convertView;
	}

	/**
	 * Re-reads the map for the current mode, rebuilds the key snapshot when the map is not null,
	 * and requests a redraw.
	 */
	public void refreshData() {
		if (active)
			jobList = JobBookings.getInstance().getActiveJobs();
		else
			jobList = JobBookings.getInstance().getNonActiveJobs();

		if (jobList != null)
			keys = jobList.keySet().toArray(new Integer[jobList.size()]);

		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView tvRefTime;
		TextView tvStatus;
		TextView tvPickup;
		TextView tvDropoff;
	}
}
