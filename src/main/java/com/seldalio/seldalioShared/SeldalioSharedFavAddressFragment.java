/*
 * Fragment that lists favourite addresses and lets the user select one to edit, delete, or move up
 * or down. Tapping a list item selects it in the adapter and shows the options box. Each button
 * works only while that box is not hidden. Edits go through SeldalioSharedEditDialog and deletes
 * through a yes/no alert, and both callbacks write to the FavAddress singleton and refresh the
 * adapter. Home-address changes are exchanged with a settings screen through two broadcast
 * intents: this fragment sends INTENT_ID_HOME_ADD_UPDATE_SETTINGS and listens for
 * INTENT_ID_HOME_ADD_UPDATE_FAVS while its view exists.
 */
package com.seldalio.seldalioShared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldalio.adapters.SeldalioSharedFavAddressAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;

public class SeldalioSharedFavAddressFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		SeldalioSharedAlertDialogFragment.AlertDialogListener,
		SeldalioSharedEditDialog.EditDialogDoneWithHomeListener {
	SeldalioSharedLinearLayout linLayoutFavAddOptions;
	ListView lvFavAddress;
	SeldalioSharedFavAddressAdapter favAddAdapter;
	Button buttonEdit, buttonDelete, buttonUp, buttonDown;
	Context context;
	/**
	 * Both animations scale only horizontally, pivoting on the right edge, so the options box
	 * grows from and collapses toward the right.
	 */
	ScaleAnimation expand = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	ScaleAnimation shrink = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	final int anim_duration = 300;
	/**
	 * True while the options box is hidden or hiding; onClick ignores all four buttons while it is
	 * set.
	 */
	boolean isHidden = false;
	/**
	 * Pairs the registration in onCreateView with the unregistration in onDestroyView, so the
	 * receiver is never registered twice or unregistered when absent.
	 */
	private boolean receiverRegistered = false;
	private HomeAddressUpdateReceiverFav homeUpdReceiver = null;

	/**
	 * Acts only on a YES answer with an item still selected. It deletes that item by its stored
	 * id, clears the selection, refreshes the list, tells settings that the home address may have
	 * changed, and hides the options box.
	 */
	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
		int sel = favAddAdapter.getSelectedItemPosition();
		if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES && sel != -1) {
			int id = (int) favAddAdapter.getItemId(sel);
			FavAddress.getInstance().delete(id);
			favAddAdapter.setSelectedItem(-1);
			favAddAdapter.refreshData();
			NotifySettingsHomeUpdate();
			showOptionsBox(false);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.buttonFavAddressDelete && isHidden == false) {
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(
					0, getString(R.string.r_u_sure_delete),
					getString(R.string.delete),
					SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), null);

		} else if (id == R.id.buttonFavAddressDown && isHidden == false)
			moveUpDown(false);

		else if (id == R.id.buttonFavAddressEdit && isHidden == false) {
			// Opens the edit dialog prefilled with the selected address's title, notes and home
			// flag. The fragment is passed as the listener, matching the home-checkbox callback
			// that showSetHome(true) makes the dialog use.
			int selPos = favAddAdapter.getSelectedItemPosition();
			if (selPos >= 0) {
				Address add = (Address) favAddAdapter.getItem(selPos);
				if (add != null) {
					SeldalioSharedEditDialog ed = new SeldalioSharedEditDialog(getActivity(),
							getString(R.string.add_friendly_name), null,
							selPos, add.title, add.notes);
					ed.showSetHome(true);
					ed.setSetHomeState(add.isHome);
					ed.setClickListener(this);
					ed.showNotesFields(true);
					ed.show();
				}
			}
		} else if (id == R.id.buttonFavAddressUp && isHidden == false)
			moveUpDown(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is created here rather than in onCreateView, so it persists while views are
		// recreated.
		favAddAdapter = new SeldalioSharedFavAddressAdapter(getActivity(), true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// With no container there is no view to build, and the receiver is not registered.
		if (container == null)
			return null;

		expand.setDuration(anim_duration);
		shrink.setDuration(anim_duration);

		view = inflater.inflate(R.layout.favadds, container, false);
		buttonEdit = (Button) view.findViewById(R.id.buttonFavAddressEdit);
		buttonEdit.setOnClickListener(this);

		buttonDelete = (Button) view.findViewById(R.id.buttonFavAddressDelete);
		buttonDelete.setOnClickListener(this);

		buttonUp = (Button) view.findViewById(R.id.buttonFavAddressUp);
		buttonUp.setOnClickListener(this);

		buttonDown = (Button) view.findViewById(R.id.buttonFavAddressDown);
		buttonDown.setOnClickListener(this);

		linLayoutFavAddOptions = (SeldalioSharedLinearLayout) view
				.findViewById(R.id.linLayoutFavAddOptions);
		linLayoutFavAddOptions.setAnimation(expand, shrink);

		lvFavAddress = (ListView) view.findViewById(R.id.listViewFavAddress);
		lvFavAddress.setOnItemClickListener(this);
		lvFavAddress.setAdapter(favAddAdapter);

		// With nothing selected, the box hides after a one-second delay; with an item selected, it
		// stays visible.
		showOptionsBox(true);

		// Register for home address updates if not already registered
		if (!receiverRegistered) {
			homeUpdReceiver = new HomeAddressUpdateReceiverFav();
			getActivity().registerReceiver(homeUpdReceiver,
					new IntentFilter(SeldalioDefs.INTENT_ID_HOME_ADD_UPDATE_FAVS));
			receiverRegistered = true;
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(homeUpdReceiver);
			homeUpdReceiver = null;
			receiverRegistered = false;
		}
		super.onDestroyView();
	}

	@Override
	public void OnEditDialogDone(int which, String editValue, String notes,
			int position, int groupPosition, boolean setHome) {
		// Ignores the callback unless OK was pressed and the adapter row has a positive id and an
		// address.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			int id = (int) favAddAdapter.getItemId(position);
			Address add = (Address) favAddAdapter.getItem(position);

			if (id > 0 && add != null) {
				// An empty name falls back to a short label made from the address text by
				// getTitle().
				add.title = (editValue.length() <= 0 ? getTitle(add.toString())
						: editValue);
				add.notes = (notes == null || notes.length() <= 0 ? "" : notes);
				int curHomeId = FavAddress.getInstance().getHomeAddressId();
				add.isHome = setHome;
				// Only one home is kept: if this address becomes home and a different one was
				// home, the old one is cleared and saved first.
				if (add.isHome && id != curHomeId && curHomeId != -1) {
					// Remove current home
					Address curHome = FavAddress.getInstance().getFavAddress()
							.get(curHomeId);
					curHome.isHome = false;
					FavAddress.getInstance().update(curHome, curHomeId);
				}
				FavAddress.getInstance().update(add, id);
				favAddAdapter.refreshData();

				// Notify settings
				NotifySettingsHomeUpdate();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		favAddAdapter.setSelectedItem(position);
		favAddAdapter.notifyDataSetChanged();
		showOptionsBox(false);
	}

	/** Show/Hide the options box. Sets isHidden appropriately */
	public void showOptionsBox(boolean hideAfterDelay) {
		// A selected item always makes the box visible and re-enables the buttons.
		if (favAddAdapter.getSelectedItemPosition() != -1) {
			linLayoutFavAddOptions.setVisibility(View.VISIBLE);
			isHidden = false;
		} else {
			// The delayed hide runs once only; the other branch goes INVISIBLE at once and GONE
			// after the animation time, either unless an item is selected by then. isHidden
			// blocks the buttons.
			if (hideAfterDelay && !isHidden) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// A selection made in the meantime keeps the box.
						if (favAddAdapter.getSelectedItemPosition() != -1)
							return;
						linLayoutFavAddOptions.setVisibility(View.GONE);
						isHidden = true;
					}
				}, 1000);
			} else {
				linLayoutFavAddOptions.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (favAddAdapter.getSelectedItemPosition() == -1)
							linLayoutFavAddOptions.setVisibility(View.GONE);
					}
				}, anim_duration);
				isHidden = true;
			}
		}
	}

	/**
	 * Cuts the address to FAV_ADD_LABEL_LENGTH and then to the text before its second space, or
	 * before its first space if there is no second one, and strips up to two trailing commas or
	 * hyphens. For example, "12 Main, Town" (if it fits the length limit) is cut at the space
	 * after "Main," and becomes "12 Main". A string with no space is returned as it is after the
	 * length cut.
	 */
	public static String getTitle(String add) {
		String result = add;
		if (add.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH)
			result = add.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
		int li = result.indexOf(" ");
		if (li != -1) {
			int lii = -1;
			if (li < result.length() - 1)
				lii = result.indexOf(" ", li + 1);
			if (lii != -1)
				li = lii;
			result = result.substring(0, li).trim();
			// Depending on format abc, xyz / abc - xyz
			if (result.endsWith(",") || result.endsWith("-")) {
				result = result.substring(0, result.length() - 1);
				if (result.endsWith(",") || result.endsWith("-"))
					result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * Moves an entry by swapping the stored contents of two adjacent ids: the selected address is
	 * written under the neighbour's id and a copy of the neighbour under the selected id. The
	 * selection then follows the moved item. Nothing happens unless the adapter returns a
	 * neighbour at sel-1 or sel+1.
	 */
	private void moveUpDown(boolean up) {
		int sel = favAddAdapter.getSelectedItemPosition();
		if (sel != -1) {
			Address selAdd = (Address) favAddAdapter.getItem(sel);
			int selAddId = (int) favAddAdapter.getItemId(sel);
			Address selAddTo = (Address) favAddAdapter.getItem(up ? (sel - 1)
					: (sel + 1));
			if (selAddTo != null) {
				Address selAddToCopy = new Address(selAddTo);
				int selAddToId = (int) favAddAdapter.getItemId(up ? (sel - 1)
						: (sel + 1));
				FavAddress.getInstance().update(selAdd, selAddToId);
				FavAddress.getInstance().update(selAddToCopy, selAddId);
				favAddAdapter.setSelectedItem(up ? (sel - 1) : (sel + 1));
				favAddAdapter.refreshData();
			}
		}
	}

	private void NotifySettingsHomeUpdate() {
		Intent favHomeUpd = new Intent(SeldalioDefs.INTENT_ID_HOME_ADD_UPDATE_SETTINGS);
		getActivity().sendBroadcast(favHomeUpd);
	}

	public class HomeAddressUpdateReceiverFav extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to false, so a broadcast without the extra is treated as not coming from
			// settings.
			boolean fromsettings = intent.getBooleanExtra("FROM_SETTINGS",
					false);
			update(fromsettings);
		}
	}

	/**
	 * Refreshes the list and passes the notice on to settings, unless the update came from
	 * settings. Skipping that case keeps the two screens from sending broadcasts back and forth.
	 */
	public void update(boolean fromSettings) {
		favAddAdapter.refreshData();
		if (!fromSettings)
			NotifySettingsHomeUpdate();
	}

}
