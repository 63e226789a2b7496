/*
 * Lets the user choose an address from a map centred on their GPS position or from a typed search,
 * and returns it to the calling screen as JSON. onCreate wires the views and posts initMap, which
 * starts location updates and a countdown. Each location update, or the countdown ending, goes
 * through searchAddress, which sends a nearby lookup whose reply onTaskComplete turns into list
 * groups with favourites and shortcuts. Lifting a finger on the map queues a debounced lookup of
 * the map centre, and typed text drives a separate search through AddLookupListener. The
 * request_code extra steers titles, which groups appear, whether a house-number dialog is shown
 * and which extras come back. For pickup requests a free-vehicle poller may run, drawing vehicles
 * on the map and an ETA for the chosen vehicle type.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.Address;
import com.seldalio.common.AddressShortcut;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.utils.MapLocationOverlay;
import com.seldalio.utils.OSMMapView;
import com.seldalio.verbs.Location;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.ShowFree;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SeldalioSharedQuickSearchActivity extends Activity implements View.OnClickListener,
		MapLocationHelper.LocationChangedListener, AsyncTaskCompleteListener, SeldalioSharedEditDialog.EditDialogDoneListener,
		SeldalioSharedEditDialog.EditDialogDoneWithHomeListener, ExpandableListView.OnChildClickListener,
		SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener
{
	/**
	 * Zoom levels set in onLocationChanged when a reading is accurate to 50 m or 20 m;
	 * setPointAndSearchAddress maps zoom back to a precision the other way.
	 */
	final int DEFAULT_ZOOM = 15;
	final int ZOOM_50 = 20;
	final int ZOOM_20 = 22;

	/**
	 * Tick interval of SearchCountDown, so the status text changes colour every 500 ms for as long
	 * as the GPS wait lasts.
	 */
	final int COUNTDOWN_UPDATE_INTERVAL_MILLI = 500;

	ViewSwitcher vsQuickSearch;
	Button buttonGpsSearchRefreshClose, buttonQuickSearchFavs;
	LinearLayout linQuickSearchAddSearch, linQuickSearchSearchResult, linQuickSearchMap, linQuickSearchSearchFavBar;
	EditText editQuickSearchAddressLookupText;
	TextView tvQuickSearchAddError, tvQuickSearchGpsError, tvQuickSearchNearest, tvQuickSearchGpsMapStatus;
	Button bQuickSearchAddFromHere, bQuickSearchAddSearch, bQuickSearchShowFav, bQuickSearchTakeMeHome, bQuickSearchVehicleType;
	ImageButton ibQuickSearchCurLoc;
	ProgressBar pbQuickSearchAddLookupProgress;
	OSMMapView mapView;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
	/**
	 * Groups shown in the expandable list, in display order. Every rebuild puts a new list here
	 * and hands it to the adapter with setData, and group positions from clicks index into it.
	 */
	List<ExpandableItem> exAddList = null;
	ExpandableListView exlvQuickSearchAddSearch;
	/**
	 * Latest location, or the caller's start centre, in microdegrees; used by the current-location
	 * button, the touch handler and the countdown's final lookup.
	 */
	GeoPoint bestPointSofar = null;
	/**
	 * Address picked before the house-number dialog; _OnEditDialogDone edits and returns this
	 * object.
	 */
	Address selectedAddress = null;
	/**
	 * First match of the latest nearby reply, shown as the nearest address and returned by the
	 * "here" buttons.
	 */
	Address firstGPSaddress = null;
	int bestPrecisionSofar = 0;

	/**
	 * Set once a lookup has been sent for a reading accurate enough; cleared on refresh or when
	 * falling back to the map centre.
	 */
	boolean gotGpsLocation = false;
	MapLocationHelper mapLocationHelper;
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;

	boolean favAddressSearch = false;
	boolean allowDragMarker = false;

	boolean touched = false;

	JsonReqRespHandler jsonReq = null;
	/**
	 * True while a nearby lookup is pending or queued, and while waiting for GPS; a refresh click
	 * is ignored while it is set.
	 */
	boolean searchingAddress;
	/**
	 * True while a typed-address search is outstanding, so the next keystroke cancels it.
	 */
	Boolean inProgress = false;

	ExpandableItem exFavItem;
	/**
	 * True when at least one favourite exists; worked out once in onCreate and used to add the
	 * favourites group and the favourites button.
	 */
	boolean canAddFavs = false;
	List<Address> favAdd;
	List<ExpandableItem> addShortcuts;

	/**
	 * Set once location updates have started; closing the search view starts them if this is still
	 * false.
	 */
	boolean mapLocatorInit = false;
	SearchCountDown searchCountDown;

	/**
	 * Request codes read from the REQ_CODE extra; they choose the title, button text, list groups
	 * and the extras in the result.
	 */
	final int REQ_QUICK_BOOK_PICKUP = 10;
	final int REQ_QUICK_BOOK_DROPOFF = 20;
	final int REQ_QUICK_BOOK_VIA = 30;
	final int FAV_SEARCH_REQ_CODE = 100;
	final int REQ_HOME_ADDRESS = 400;
	int request_code;

	/**
	 * Counts of empty replies in a row for each search. On reaching CALL_ERR_MAX a help link is
	 * appended and the count resets to 0, so the link shows on the 3rd, 6th and so on.
	 */
	int AddSearchErrCount = 0;
	int GpsSearchErrCount = 0;
	final int CALL_ERR_MAX = 3;

	SeldalioSharedFreeVehicles fv = null;
	LinearLayout linQuickSearchFreeVeh;
	/**
	 * Minutes for the selected vehicle type from the latest ETA list; a negative value is shown as
	 * unavailable.
	 */
	int lastETA = 0;

	Animation fi, fo;

	// map stuff
	List<Overlay> overlays; // the overlays to show on the map
	FreeVehMapLocationOverlay freeVehiclesOverlays;
	DraggableMapLocationOverLay mapLocationOverlay; // the overlay
	Drawable locDrawable; // the location icon
	OverlayItem bestPointSofarOverlayItem = null; // a marker item

	/**
	 * Map centre and radius in metres handed to the free-vehicle poller, recomputed from the
	 * visible map by updateFreeVehParams.
	 */
	double freeVehMapCenterLat = 0, freeVehMapCenterLng = 0;
	int freeVehRadius = 0;

	List<String> vehicleTypes;
	SeldalioSharedVehTypeExAdapter freeVehAdapter;
	/**
	 * Data from the latest free-vehicle reply. _freeVehEta index 0 belongs to any vehicle, and
	 * index i to _freeVehTypes element i-1, as updateEtaText reads it.
	 */
	List<String> _freeVehTypes = null;
	List<Integer> _freeVehEta = null;
	List<ShowFree.FreeVehicle> _freeVehList;
	/**
	 * Position in vehicleTypes of the chosen type; 0 stands for any vehicle in the ETA and overlay
	 * filters.
	 */
	int selectedFreeVehTypeIndex = 0;
	String selectedVehicleType = null;
	ListView lvQuickSearchFreeVeh;
	TextView tvVehTypeHeading, tvQuickSearchFreeVehETA;
	ImageButton ibQuickSearchFreeVehFilter;
	LinearLayout linQuickSearchFreeVehList;
	/**
	 * Colour per vehicle-type bit, 32 entries, used to tint free-vehicle icons.
	 */
	int[] _freeVehColors = null;
	/**
	 * Via slot returned as VIA_INDEX; read in initMap, with -2 when the extra is absent.
	 */
	int viaIndex = -1;
	/**
	 * Start centre supplied by the caller; used in place of the first location and then zeroed so
	 * later readings move the map.
	 */
	double initWithMapCenterLat = 0, initWithMapCenterLng = 0;
	/**
	 * freeVehListPaused records that onPause stopped the poller so onResume restarts it;
	 * vehTypeSelectedFromFreeVehicles makes the result carry SEL_FREE_VEH_TYPE.
	 */
	boolean freeVehListPaused = false, vehTypeSelectedFromFreeVehicles = false;
	boolean isVehListShowing = false;
	boolean showHomeForBack = false;
	boolean colorFreeVeh = false;
	boolean showFree = false;
	/**
	 * Via slot being edited: 0 is treated as pickup and VIA_TOTAL_COUNT - 1 as dropoff for titles
	 * and buttons.
	 */
	int updatingViaIdx = -1;
	boolean isFavShowing = false;

	/**
	 * Current nearby lookup; a new lookup cancels it first so an older reply does not replace
	 * newer results.
	 */
	JsonReqRespHandler jsonAddressReqHandler = null;
	/**
	 * Returned as HOME_CLICKED so the caller knows the home button made the choice.
	 */
	boolean homeButtonClicked = false;
	String viewTitle = "";

	// tile request failures are only counted once a location has been received
	boolean firstLocChanged = false;

	/**
	 * Back first closes the vehicle-type list when it is open, and only cancels the screen
	 * otherwise.
	 */
	@Override
	public void onBackPressed() {
		if (isVehListShowing)
			showHideFreeVehFilter();
		else
			finishMe();
	}

	/**
	 * Cancels the screen: stops the poller and returns RESULT_CANCELED, still carrying any vehicle
	 * type chosen from the list so the caller can keep it.
	 */
	private void finishMe() {
		if (fv.isRunning()) {
			fv.stop();
		}

		System.gc();

		Intent i = new Intent();

		if (showHomeForBack) {
			i.putExtra("SHOW_HOME_FOR_BACK", true);
		}

		// Favourite and home requests never return a vehicle type.
		if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS) {
			if (vehTypeSelectedFromFreeVehicles) {
				if (vehicleTypes != null && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
					i.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
					vehTypeSelectedFromFreeVehicles = false; // user has gone back
				}
			}
		}

		setResult(Activity.RESULT_CANCELED, i);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBack) {
			finishMe();
		} else if (id == R.id.buttonQuickSearchRefreshClose) {
			LOG.i("Booker", "Gps search refresh clicked :" + searchingAddress);
			// Tag 0 means the map view is showing and the button refreshes the GPS search; tag 1
			// means the search view is showing and the button returns to the map. showSearchView
			// sets 1.
			final int tag = (Integer) buttonGpsSearchRefreshClose.getTag();
			if (tag == 0) {
				// A refresh during a pending lookup is ignored. Otherwise the list and nearest
				// address are cleared and the countdown is cancelled before start, so it runs its
				// full timeout again.
				if (searchingAddress == false) {
					ibQuickSearchCurLoc.setVisibility(View.GONE);
					gotGpsLocation = false;
					exAddListAdapter.setData(null);
					tvQuickSearchGpsMapStatus.setVisibility(View.VISIBLE);
					tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
					tvQuickSearchNearest.setVisibility(View.VISIBLE);
					tvQuickSearchGpsError.setVisibility(View.GONE);
					bQuickSearchAddFromHere.setVisibility(View.VISIBLE);

					if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS)
						bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);

					searchCountDown.cancel();
					mapLocationHelper.resume();
					searchCountDown.start();
				}
			} else {
				// Hides the soft keyboard left open by the search box; failures are ignored as
				// they only affect the keyboard.
				try {
					InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				} catch (Exception e) {

				}
				vsQuickSearch.showPrevious();
				buttonGpsSearchRefreshClose.setTag(0);
				buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
				buttonQuickSearchFavs.setVisibility(View.GONE);
				// Dropoff starts in the search view without location updates, and a failed start
				// leaves the flag false, so returning to the map starts them here.
				if (!mapLocatorInit)
					initLocationHelper();
			}
		} else if (id == R.id.buttonQuickSearchAddSearch) {
			isFavShowing = false;
			showSearchView();
		} else if (id == R.id.textViewQuickSearchNearestAdd) {
			// Acts only once a nearest address has been shown, as the GPS address is what gets
			// returned.
			if (tvQuickSearchNearest.getText().length() > 0)
				setPremiseAndFinish(0, 0, true, false);
		} else if (id == R.id.buttonQuickSearchAddFromHere) {
			if (tvQuickSearchNearest.getText().length() > 0)
				setPremiseAndFinish(0, 0, true, false);
		} else if (id == R.id.buttonQuickSearchTakeMeHome) {
			setHomeAddressAndFinish();
		} else if (id == R.id.imageButtonQuickSearchCurLocation) {
			// Moves the map back to the last location and looks up its addresses again.
			if (bestPointSofar != null) {
				mapView.animateTo(bestPointSofar);
				ibQuickSearchCurLoc.setVisibility(View.GONE);
				searchAddress(bestPointSofar, bestPrecisionSofar, false);
			}
		} else if (id == R.id.buttonQuickSearchShowFav) {
			showFavs();
		} else if (id == R.id.imageButtonQuickSearchFreeVehFilter) {
			showHideFreeVehFilter();
		} else if (id == R.id.buttonQuickSearchVehicleType) {
			showHideFreeVehFilter();
		} else if (id == R.id.textViewSearchFreeVehHeading) {
			showHideFreeVehFilter();
		} else if (id == R.id.buttonQuickSearchShowAddSearchAndFav) {
			// Opens the search view, then expands the favourites group and scrolls to it.
			isFavShowing = true;
			showSearchView();
			showFavs();
		}
	}

	/**
	 * Needs a stored home id other than -1, and a nearest address on screen, because for pickup
	 * the home choice still returns the GPS address.
	 */
	private void setHomeAddressAndFinish() {
		if (FavAddress.getInstance().getHomeAddressId() == -1) {
			Toast.makeText(this, R.string.home_add_not_set, Toast.LENGTH_SHORT).show();
		} else {
			if (tvQuickSearchNearest.getText().length() > 0)
				setPremiseAndFinish(0, 0, true, true);
		}
	}

	/**
	 * The favourites group sits at position 0, or at 1 when the nearby group from onTaskComplete
	 * comes first. Other groups are collapsed first, and a toast explains when there are no
	 * favourites.
	 */
	private void showFavs() {
		try {
			String favGroup = getString(R.string.fav_address);
			collapseAllListGroupExclude(favGroup);
			if (exAddList.size() > 0) {
				if (exAddList.get(0).headerText.compareToIgnoreCase(favGroup) == 0) {
					exlvQuickSearchAddSearch.expandGroup(0);
					exlvQuickSearchAddSearch.setSelectionFromTop(0, 0);
				} else {
					if (exAddList.size() > 1 && exAddList.get(1).headerText.compareToIgnoreCase(favGroup) == 0) {
						exlvQuickSearchAddSearch.expandGroup(1);
						// Group 0 was collapsed above, so group 1 is at flat position 1.
						exlvQuickSearchAddSearch.setSelectionFromTop(1, 0);
					}
				}
			}
			if (canAddFavs == false) {
				Toast t = Toast.makeText(this, getString(R.string.fav_not_added), Toast.LENGTH_SHORT);
				t.show();
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "error in show fav " + e.getMessage());
		}

	}

	/**
	 * Swaps the compact ETA bar for the vehicle-type list and back, doing nothing when no vehicle
	 * types exist. The list scrolls to the current type when it opens.
	 */
	private void showHideFreeVehFilter() {
		if (vehicleTypes != null && vehicleTypes.size() > 0) {
			// toggle filter ...
			int v = linQuickSearchFreeVehList.getVisibility();
			if (v == View.GONE) {
				Animation ain = AnimationUtils.loadAnimation(this, R.anim.slideup);
				linQuickSearchFreeVehList.setVisibility(View.VISIBLE);
				linQuickSearchFreeVehList.startAnimation(ain);
				if (selectedFreeVehTypeIndex >= 0) {
					lvQuickSearchFreeVeh.smoothScrollToPosition(selectedFreeVehTypeIndex);
				}
				isVehListShowing = true;
				linQuickSearchFreeVeh.setVisibility(View.GONE);
			} else {
				Animation aout = AnimationUtils.loadAnimation(this, R.anim.slidedown);
				linQuickSearchFreeVehList.startAnimation(aout);
				linQuickSearchFreeVehList.setVisibility(View.GONE);
				linQuickSearchFreeVeh.setVisibility(View.VISIBLE);
				isVehListShowing = false;
			}
		}
	}

	/**
	 * Acts only while tag is 0, so repeated calls do not step the switcher twice. All groups
	 * except Nearby are collapsed.
	 */
	private void showSearchView() {
		// show the search view
		final int tag = (Integer) buttonGpsSearchRefreshClose.getTag();
		if (tag == 0) {
			vsQuickSearch.showNext();
			buttonGpsSearchRefreshClose.setTag(1);
			buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps, 0, 0, 0);
			if (canAddFavs) {
				buttonQuickSearchFavs.setVisibility(View.VISIBLE);
			}
			collapseAllListGroupExclude(getString(R.string.nearby));
		}
	}

	/**
	 * With null every group is collapsed; otherwise groups whose header equals excludeGroup,
	 * ignoring case, stay open. Errors are ignored.
	 */
	private void collapseAllListGroupExclude(String excludeGroup) {
		try {
			int gc = exAddListAdapter.getGroupCount();
			for (int i = 0; i < gc; i++) {
				if (excludeGroup != null) {
					if (exAddList.get(i).headerText.compareToIgnoreCase(excludeGroup) != 0)
						exlvQuickSearchAddSearch.collapseGroup(i);
				} else {
					exlvQuickSearchAddSearch.collapseGroup(i);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Centres the map on pt after 50 ms and looks up addresses with a precision taken from zoom:
	 * 21 or 22 gives 50 m, 23 or more gives 20 m, anything lower the default GPS precision. For
	 * example zoom 21 sends precision 50.
	 */
	private void setPointAndSearchAddress(final GeoPoint pt) {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mapView.setCenter(pt);
				int precision = (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
				int zl = mapView.getZoomLevel();
				if ((zl > ZOOM_50) && zl <= ZOOM_20)
					precision = 50;
				if (zl > ZOOM_20)
					precision = 20;
				searchAddress(pt, precision, false);
			}
		};
		handler.postDelayed(runnable, 50);

	}

	/**
	 * Both dialog listener forms lead to one handler; the shorter form carries no set-home choice.
	 */
	public void OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition, boolean setHome) {
		_OnEditDialogDone(which, editValue, notes, position, groupPosition, setHome);
	}

	public void OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition) {
		_OnEditDialogDone(which, editValue, notes, position, groupPosition, false);
	}

	/**
	 * Finishes with the selected address. A non-empty dialog value is prefixed to the address
	 * text, after the group premise and a colon. For example, premise "Flat", value "3" and
	 * address "High St" give "Flat:3 High St". The GPS address comes as group -1 and takes no
	 * premise. Notes are saved only for favourite and home requests, and the home flag only for
	 * favourites.
	 */
	private void _OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition, boolean setHome) {
		boolean isExAddList = ((exAddList != null) && (exAddList.size() > 0)) ? true : false;
		Address add = selectedAddress;
		if (add != null) {
			// add editValue
			if (editValue != null && editValue.length() > 0) {
				String premise = "";
				if (isExAddList && groupPosition >= 0) {
					try {
						ExpandableItem item = exAddList.get(groupPosition);
						if (item != null && item.premise != null && item.premise.length() > 0) {
							premise = item.premise + ":";
						}
					} catch (Exception e) {
					}
				}
				String temp = premise + editValue;
				temp += " ";
				temp += add.address;
				add.address = temp;
			}
			if (request_code == FAV_SEARCH_REQ_CODE) {
				add.notes = (notes == null) ? "" : notes;
				add.isHome = setHome;
			}
			if (request_code == REQ_HOME_ADDRESS) {
				add.notes = (notes == null) ? "" : notes;
			}
		}
		finishAndReturnAddress(add);
	}

	/**
	 * A child tap picks that address; returning true marks the click as handled.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		setPremiseAndFinish(childPosition, groupPosition, false, false);
		return true;
	}

	/**
	 * Returns an address that starts with a house number at once, and otherwise opens a dialog
	 * asking for one. For example "12 High St" matches ^\d+.* and is returned, while "High St"
	 * opens the dialog. Shortcut groups with a description or premise always ask, titled with that
	 * text and "?", except for favourite and home requests.
	 */
	private void setPremiseAndFinish(int position, int groupPosition, boolean useGPSaddress, boolean homeClicked) {
		String title = getString(R.string.add_house_number);
		boolean showdlg = false;

		homeButtonClicked = homeClicked;
		boolean reqPremise = true;
		// Outside pickup, the home button returns the stored home address without a dialog. For
		// pickup it goes on with the GPS address, flagged as home-clicked.
		if (homeClicked && request_code != REQ_QUICK_BOOK_PICKUP)
			reqPremise = false;
		if (reqPremise) {
			boolean isExAddList = ((exAddList != null) && (exAddList.size() > 0)) ? true : false;
			if (useGPSaddress) {
				// Nothing happens if no nearby reply has arrived yet.
				if (firstGPSaddress != null) {
					selectedAddress = firstGPSaddress;
					if (selectedAddress.address.matches("^\\d+.*")) {
						finishAndReturnAddress(selectedAddress);
					} else {
						showdlg = true;
					}
				}
			} else {
				if (isExAddList) {
					ExpandableItem item = exAddList.get(groupPosition);
					selectedAddress = item.getChildItems().get(position);
					String premise = item.premise;
					if ((item.description != null) && (item.description.trim().length() > 0) && request_code != FAV_SEARCH_REQ_CODE
							&& request_code != REQ_HOME_ADDRESS) {
						showdlg = true;
						title = item.description + "?";
					} else if (premise != null && premise.trim().length() > 0 && request_code != FAV_SEARCH_REQ_CODE
							&& request_code != REQ_HOME_ADDRESS) {
						showdlg = true;
						title = item.premise + "?";
					} else if (selectedAddress.address.matches("^\\d+.*")) {
						finishAndReturnAddress(selectedAddress);
					} else {
						showdlg = true;
					}
				}
			}
			if (showdlg) {
				String msg = null;
				// For the home button the prompt moves into the message and the screen title
				// becomes the dialog title.
				if (homeClicked) {
					msg = title;
					title = viewTitle;
				}
				// The GPS address is passed as group -1 so the dialog result takes no group
				// premise.
				SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(this, title, msg, position, useGPSaddress ? -1 : groupPosition);
				edf.setClickListener(this);
				edf.setHintText(getString(R.string.optional));
				edf.showNotesFields((request_code == FAV_SEARCH_REQ_CODE || request_code == REQ_HOME_ADDRESS) ? true : false);
				edf.showSetHome((request_code == FAV_SEARCH_REQ_CODE) ? true : false);
				edf.show();
			}
		} else {
			if (homeClicked) {
				// use home address
				int haid = FavAddress.getInstance().getHomeAddressId();
				if (haid != -1) {
					// Favourites are keyed by id, so the home id looks the address up directly.
					Address homeAddress = FavAddress.getInstance().getFavAddress().get(haid);
					finishAndReturnAddress(homeAddress);
				}
			}
		}
	}

	/**
	 * Each update moves the map and marker and starts a lookup. A caller-supplied centre replaces
	 * only the first update. Coordinates become microdegrees, so 51.5 becomes 51500000. Precision
	 * up to 20 m zooms to 22 and up to 50 m to 20, and a coarser reading keeps the zoom.
	 */
	@Override
	public void onLocationChanged(double latitude, double longitude, int precision, boolean lastKnownLocation) {
		LOG.i("BOOKER", "Lat=" + latitude + " Long=" + longitude + " pre=" + precision);
		firstLocChanged = true;

		if (initWithMapCenterLat != 0 && initWithMapCenterLng != 0) {
			bestPointSofar = new GeoPoint((int) (initWithMapCenterLat * 1E6), (int) (initWithMapCenterLng * 1E6));
			initWithMapCenterLat = 0;
			initWithMapCenterLng = 0;
		} else
			bestPointSofar = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		bestPrecisionSofar = precision;
		if (precision <= 20) {
			mapView.setZoom(ZOOM_20);
		} else if (precision <= 50) {
			mapView.setZoom(ZOOM_50);
		}
		// animateTo may throw; setCenter then puts the map on the point in any case.
		try {
			mapView.animateTo(bestPointSofar);
		} catch (Exception e) {
		}
		mapView.setCenter(bestPointSofar);
		LOG.i("BOOKER", "map view zoom =" + mapView.getZoomLevel() + "max= " + mapView.getMaxZoomLevel());
		setOverlay(bestPointSofar, precision);
		searchAddress(bestPointSofar, precision, false);
	}

	/**
	 * Replaces every overlay with the location overlay alone, so free vehicles vanish until
	 * overlayFreeVehicles adds them again.
	 */
	private void setOverlay(GeoPoint bestPointSofar, int precision) {
		bestPointSofarOverlayItem = new OverlayItem("", "", bestPointSofar);
		mapLocationOverlay.clear();
		mapLocationOverlay.setPoint(bestPointSofar, precision);
		mapLocationOverlay.addOverlay(bestPointSofarOverlayItem);
		overlays.clear();
		overlays.add(mapLocationOverlay);
	}

	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Gps search result : " + result);
		Location location = new Location();
		Object resp = location.response(result);

		searchingAddress = false;
		exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
		String nearby = getString(R.string.nearby);
		ExpandableItem ex = new ExpandableItem(nearby);

		linQuickSearchSearchResult.setVisibility(View.VISIBLE);
		if (resp == null) {
			tvQuickSearchGpsError.setText(R.string.conn_server_failed);
			tvQuickSearchGpsError.setVisibility(View.VISIBLE);
			tvQuickSearchNearest.setVisibility(View.GONE);
			bQuickSearchAddFromHere.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		} else {
			if (location.isOfflineObj(resp)) {
				String offMsg = ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline));
				tvQuickSearchGpsError.setText(offMsg);
				tvQuickSearchGpsError.append("\n");
				tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
				tvQuickSearchGpsError.setVisibility(View.VISIBLE);
				tvQuickSearchNearest.setVisibility(View.GONE);
				bQuickSearchAddFromHere.setVisibility(View.GONE);
				bQuickSearchTakeMeHome.setVisibility(View.GONE);
			} else {
				if (location.isErrorObj(resp) == false) {
					location.resp = (Location.LocationResponse) resp;
					if (location.resp.count == 0) {
						tvQuickSearchGpsError.setText(R.string.no_results_found);
						tvQuickSearchGpsError.setVisibility(View.VISIBLE);
						tvQuickSearchNearest.setVisibility(View.GONE);
						bQuickSearchAddFromHere.setVisibility(View.GONE);
						bQuickSearchTakeMeHome.setVisibility(View.GONE);
						GpsSearchErrCount++;
						if (GpsSearchErrCount >= CALL_ERR_MAX) {
							GpsSearchErrCount = 0;
							tvQuickSearchGpsError.append("\n");
							tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
						}
					} else {
						// More matches than the requested limit are treated as too vague to list.
						if (location.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
							tvQuickSearchGpsError.setText(R.string.too_many_results);
							tvQuickSearchGpsError.setVisibility(View.VISIBLE);
							tvQuickSearchNearest.setVisibility(View.GONE);
							bQuickSearchAddFromHere.setVisibility(View.GONE);
							bQuickSearchTakeMeHome.setVisibility(View.GONE);
						} else {
							tvQuickSearchNearest.setVisibility(View.VISIBLE);
							tvQuickSearchGpsError.setVisibility(View.GONE);
							bQuickSearchAddFromHere.setVisibility(View.VISIBLE);
							if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS)
								bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
							ex.addressList = location.resp.match;
							// The first match becomes the nearest address behind the "here"
							// buttons and the tappable text.
							firstGPSaddress = location.resp.match.get(0);
							String firstAddStr = firstGPSaddress.toString();
							tvQuickSearchNearest.setText(firstAddStr);
						}
					}
					synchronized (exAddList) {
						exAddList = new ArrayList<ExpandableItem>();
						// Dropoff and via omit the Nearby group, so the favourites or shortcuts
						// become group 0.
						if ((request_code != REQ_QUICK_BOOK_DROPOFF) && (request_code != REQ_QUICK_BOOK_VIA))
							exAddList.add(ex);
						if ((request_code != FAV_SEARCH_REQ_CODE) && (canAddFavs))
							exAddList.add(exFavItem);
						if (addShortcuts.size() > 0) {
							exAddList.addAll(addShortcuts);
						}
					}
					exAddListAdapter.setData(exAddList);
					// When the user opened favourites, they stay expanded; otherwise Nearby is
					// expanded when it is present.
					if (isFavShowing) {
						if (canAddFavs)
							showFavs();
					} else {
						if (request_code != REQ_QUICK_BOOK_DROPOFF && request_code != REQ_QUICK_BOOK_VIA) {
							expandGroup(0, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Expands a group by posting to the main thread, 100 ms later when delayed, so it runs after
	 * the current call returns. It does nothing when the adapter has no groups.
	 */
	private void expandGroup(final int groupPos, boolean delayed) {
		if (!exAddListAdapter.isEmpty()) {
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					exlvQuickSearchAddSearch.expandGroup(groupPos);
				}
			};

			handler.postDelayed(runnable, delayed ? 100 : 0);
		}
	}

	/**
	 * Shown when location updates cannot start; the positive button opens the system location
	 * settings.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.loc_services_not_enabled);
		ad.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		ad.show();
	}

	/**
	 * Returns the address as Gson JSON in SEL_ADDRESS with RESULT_FIRST_USER, so the caller can
	 * tell a choice from a cancel. VIA_INDEX is added only for via requests. The screen finishes
	 * even if building the result throws.
	 */
	private void finishAndReturnAddress(Address add) {
		System.gc();

		try {
			Intent data = new Intent();
			String addStr = new Gson().toJson(add);
			data.putExtra("SEL_ADDRESS", addStr);
			data.putExtra("HOME_CLICKED", homeButtonClicked);
			if (request_code == REQ_QUICK_BOOK_VIA) {
				data.putExtra("VIA_INDEX", viaIndex);
			}
			LOG.i("BOOKER", "vehTypeSelectedFromFreeVehicles = " + vehTypeSelectedFromFreeVehicles);
			if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS) {
				if (vehTypeSelectedFromFreeVehicles) {
					if (vehicleTypes != null && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
						data.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
						vehTypeSelectedFromFreeVehicles = false;
					}
				}
			}
			setResult(Activity.RESULT_FIRST_USER, data);
			LOG.i("Booker", "Selected Address: " + add.address);
		} catch (Exception e) {
		}
		finish();
	}

	private void setTileSource(ITileSource pTileSource) {
		try {
			// Uses the failure-counting provider below so it can change tile source after many
			// failures.
			MyMapTileProviderBasic mapTileProviderBasic = new MyMapTileProviderBasic(this, pTileSource);
			mapView.setTileProvider(mapTileProviderBasic);
			boolean isWifi = SeldalioSharedApplication.getInstance().isWifiConnected();
			// A larger tile cache is kept only on Wi-Fi.
			if (isWifi)
				mapView.getOverlayManager().getTilesOverlay().setOvershootTileCache(9);
		} catch (Exception e) {
			// If the custom provider cannot be set up, the map falls back to the MAPNIK source.
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		}
	}

	/**
	 * Called 100 ms after onCreate. It sets up the map, its location overlay and the location
	 * helper, then decides whether to start in the search view and whether to wait for GPS.
	 */
	private void initMap() {
		mapView = (OSMMapView) findViewById(R.id.mapviewQuickSearch);
		mapView.setVisibility(View.VISIBLE);
		mapView.setTilesScaledToDpi(true);

		setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

		mapView.setMultiTouchControls(true);

		mapView.setZoom(DEFAULT_ZOOM);
		overlays = mapView.getOverlays();
		locDrawable = this.getResources().getDrawable(R.drawable.location);
		mapLocationOverlay = new DraggableMapLocationOverLay(locDrawable, this);
		// A placeholder item at 0,0 keeps the overlay non-empty; draw skips the accuracy circle
		// while the point is 0,0.
		OverlayItem dummy = new OverlayItem("", "", new GeoPoint(0, 0));
		mapLocationOverlay.addOverlay(dummy);
		overlays.add(mapLocationOverlay);
		mapLocationHelper = new MapLocationHelper(this);

		if (request_code == REQ_QUICK_BOOK_VIA) {
			viaIndex = getIntent().getIntExtra("VIA_INDEX", -2);
			// A via slot other than 0 opens in the search view. Slot 0 stands for pickup and stays
			// on the map, and via still starts GPS below.
			if (viaIndex != 0) {
				showSearchView();
			}
		}

		// Only dropoff skips GPS entirely, until the user returns to the map.
		if (request_code == REQ_QUICK_BOOK_DROPOFF) {
			showSearchView();
		} else {
			initWithMapCenterLat = getIntent().getDoubleExtra("CENTER_MAP_LAT", 0);
			initWithMapCenterLng = getIntent().getDoubleExtra("CENTER_MAP_LNG", 0);
			initLocationHelper();
		}
	}

	/**
	 * Starts location updates and the countdown that bounds the wait. A false result from init
	 * means location is off, so the settings prompt is shown instead.
	 */
	private void initLocationHelper() {
		if (mapLocationHelper.init() == false) {
			showSettingsAlert();
		} else {
			mapLocatorInit = true;
			searchCountDown.start();
			searchingAddress = true;
		}
	}

	/**
	 * A point with precision within the GPS limit ends the wait: updates and countdown stop and a
	 * nearby lookup is sent. Otherwise, with no point or a coarser one, the map centre is looked
	 * up after 50 ms, so the list still fills for where the map now points.
	 */
	private void searchAddress(GeoPoint bestPoint, int precision, boolean timeout) {
		try {
			if (bestPoint != null && (precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)) {
				if (mapLocationHelper.isRunning())
					mapLocationHelper.stop();
				searchCountDown.cancel();
				tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
				LOG.i("Booker", "GPS Address Searching precision :" + precision);
				Location location = new Location();
				// Converts microdegrees back to degrees, for example 51500000 gives 51.5.
				double latitude = (bestPoint.getLatitudeE6() / 1E6);
				double longitude = (bestPoint.getLongitudeE6() / 1E6);
				location.req.latitude = latitude;
				location.req.longitude = longitude;
				location.req.precision = precision;
				try {
					if (jsonAddressReqHandler != null)
						jsonAddressReqHandler.cancel(true);
				} catch (Exception e2) {

				}
				jsonAddressReqHandler = new JsonReqRespHandler(this);
				jsonAddressReqHandler.sendJSON(this, location, false, null);
				searchingAddress = true;
				gotGpsLocation = true;
			} else {
				// Reached with no point yet, or with a coarse one; the error text shows after a
				// timeout or when there is no point at all, as the starting precision of 0 is
				// within the limit.
				if (timeout || (precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)) {
					tvQuickSearchGpsMapStatus.setText(R.string.gps_locate_error);
				}
				searchingAddress = false;
				gotGpsLocation = false;
				final GeoPoint currentMapCenter = (GeoPoint) mapView.getMapCenter();
				if (currentMapCenter != null) {
					searchingAddress = true;
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							LOG.i("BOOKER", "searchAddress no valid gps using map center - getting addresses");
							setPointAndSearchAddress(currentMapCenter);
						}
					};
					handler.postDelayed(runnable, 50);
				}
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "searchAddress exception " + e.getMessage());
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.quicksearch);

		linQuickSearchSearchFavBar = (LinearLayout) findViewById(R.id.linQuickSearchSearchFavBar);
		// The bar has no size until first layout, so its background is drawn on the first global
		// layout and the listener then removes itself.
		ViewTreeObserver observer = linQuickSearchSearchFavBar.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				drawBottmBarColor();
				linQuickSearchSearchFavBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		vsQuickSearch = (ViewSwitcher) findViewById(R.id.viewSwitcherQuickSearch);
		buttonGpsSearchRefreshClose = (Button) findViewById(R.id.buttonQuickSearchRefreshClose);
		buttonGpsSearchRefreshClose.setOnClickListener(this);
		// Tag 0 marks the map view as showing; onClick and showSearchView depend on it.
		buttonGpsSearchRefreshClose.setTag(0);

		viewSaveCancelQuickSearch = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelQuickSearch);
		showHomeForBack = getIntent().getBooleanExtra("SHOW_HOME_FOR_BACK", false);
		if (showHomeForBack)
			viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
		viewSaveCancelQuickSearch.SetClickListener(this);

		request_code = getIntent().getIntExtra("REQ_CODE", -1);
		selectedVehicleType = getIntent().getStringExtra("SELECTED_VEH_TYPE");

		String addButtonText = getString(R.string.pickup_here);
		int addButtonIcon = R.drawable.arrow_right;
		// Vehicle icons are tinted per type only when this string resource is "1".
		colorFreeVeh = getString(R.string.color_free_veh_types).equals("1");

		if (request_code == REQ_QUICK_BOOK_PICKUP) {
			viewTitle = getString(R.string.pickup);
			addButtonIcon = R.drawable.gps_pickup;
		} else if (request_code == REQ_QUICK_BOOK_DROPOFF) {
			viewTitle = getString(R.string.dropoff);
			addButtonText = getString(R.string.dropoff_here);
			addButtonIcon = R.drawable.gps_dropoff;
		} else if (request_code == FAV_SEARCH_REQ_CODE) {
			viewTitle = getString(R.string.fav_address);
			addButtonText = getString(R.string.fav_here);
			addButtonIcon = R.drawable.gps_fav;
		} else if (request_code == REQ_HOME_ADDRESS) {
			viewTitle = getString(R.string.home_address);
			addButtonText = getString(R.string.home_here);
			addButtonIcon = R.drawable.favhome;
		} else if (request_code == REQ_QUICK_BOOK_VIA) {
			updatingViaIdx = getIntent().getIntExtra("VIA_INDEX", -1);
			int total = getIntent().getIntExtra("VIA_TOTAL_COUNT", 0);
			viewTitle = getString(R.string.via);
			addButtonText = getString(R.string.via_here);
			addButtonIcon = R.drawable.gps_via;

			// For via, slot 0 gets pickup labels and the last slot of VIA_TOTAL_COUNT gets dropoff
			// labels; middle slots keep the via labels.
			if (updatingViaIdx != -1) {
				if (updatingViaIdx == 0) {
					viewTitle = getString(R.string.pickup);
					addButtonText = getString(R.string.pickup_here);
					addButtonIcon = R.drawable.gps_pickup;
				} else {
					if (total > 0) {
						if (updatingViaIdx == total - 1) {
							viewTitle = getString(R.string.dropoff);
							addButtonText = getString(R.string.dropoff_here);
							addButtonIcon = R.drawable.gps_dropoff;
						}
					}
				}
			}
		} else {
			viewTitle = getString(R.string.gps_search);
		}

		viewSaveCancelQuickSearch.SetSubTitile(viewTitle);

		tvQuickSearchGpsMapStatus = (TextView) findViewById(R.id.textViewQuickSearchGpsMapStatus);
		tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);

		tvQuickSearchGpsError = (TextView) findViewById(R.id.textViewQuickSearchGpsError);
		tvQuickSearchGpsError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchGpsError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

		linQuickSearchMap = (LinearLayout) findViewById(R.id.linQuickSearchMap);

		bQuickSearchAddSearch = (Button) findViewById(R.id.buttonQuickSearchAddSearch);
		bQuickSearchAddSearch.setOnClickListener(this);

		bQuickSearchShowFav = (Button) findViewById(R.id.buttonQuickSearchShowAddSearchAndFav);
		bQuickSearchShowFav.setOnClickListener(this);

		bQuickSearchVehicleType = (Button) findViewById(R.id.buttonQuickSearchVehicleType);
		bQuickSearchVehicleType.setOnClickListener(this);

		setButtonDrawables(R.drawable.search, bQuickSearchAddSearch);
		setButtonDrawables(R.drawable.fav, bQuickSearchShowFav);
		setButtonDrawables(R.drawable.vehicletype, bQuickSearchVehicleType);

		tvQuickSearchNearest = (TextView) findViewById(R.id.textViewQuickSearchNearestAdd);
		tvQuickSearchNearest.setOnClickListener(this);

		linQuickSearchSearchResult = (LinearLayout) findViewById(R.id.linQuickSearchSearchResult);
		linQuickSearchSearchResult.setVisibility(View.INVISIBLE);

		bQuickSearchAddFromHere = (Button) findViewById(R.id.buttonQuickSearchAddFromHere);
		bQuickSearchAddFromHere.setOnClickListener(this);

		bQuickSearchAddFromHere.setText(addButtonText);
		bQuickSearchAddFromHere.setCompoundDrawablesWithIntrinsicBounds(0, addButtonIcon, 0, 0);

		bQuickSearchTakeMeHome = (Button) findViewById(R.id.buttonQuickSearchTakeMeHome);
		bQuickSearchTakeMeHome.setOnClickListener(this);

		if (request_code == FAV_SEARCH_REQ_CODE) {
			bQuickSearchShowFav.setVisibility(View.GONE);
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}

		if (request_code == REQ_HOME_ADDRESS) {
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}

		ibQuickSearchCurLoc = (ImageButton) findViewById(R.id.imageButtonQuickSearchCurLocation);
		ibQuickSearchCurLoc.setOnClickListener(this);

		TextWatcher searchTextWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				searchAndUpdateResults();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		linQuickSearchAddSearch = (LinearLayout) findViewById(R.id.linQuickSearchAddSearch);
		editQuickSearchAddressLookupText = (EditText) findViewById(R.id.editQuickSearchAddLookupText);
		editQuickSearchAddressLookupText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editQuickSearchAddressLookupText.addTextChangedListener(searchTextWatcher);

		pbQuickSearchAddLookupProgress = (ProgressBar) findViewById(R.id.progressBarQuickSearchAddLookup);
		tvQuickSearchAddError = (TextView) findViewById(R.id.textViewQuickSearchAddError);
		tvQuickSearchAddError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchAddError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

		exAddList = new ArrayList<ExpandableItem>();

		// Favourites are copied out of the id map into a list for the favourites group.
		Map<Integer, Address> favAddressMap = FavAddress.getInstance().getFavAddress();
		favAdd = new ArrayList<Address>();
		for (Map.Entry<Integer, Address> entry : favAddressMap.entrySet()) {
			favAdd.add(entry.getValue());
		}

		exFavItem = new ExpandableItem(getString(R.string.fav_address));
		exFavItem.addressList = favAdd;

		canAddFavs = (favAdd.size() > 0) ? true : false;

		// A favourite request never lists existing favourites.
		if ((request_code != FAV_SEARCH_REQ_CODE) && (canAddFavs))
			exAddList.add(exFavItem);

		addShortcuts = getAddShortcuts();
		if (addShortcuts.size() > 0)
			exAddList.addAll(addShortcuts);

		exAddListAdapter = new SeldalioSharedQuickSearchAddressAdapter(this, exAddList);
		exlvQuickSearchAddSearch = (ExpandableListView) findViewById(R.id.listViewQuickSearchAddSearch);
		exlvQuickSearchAddSearch.setAdapter(exAddListAdapter);
		exlvQuickSearchAddSearch.setOnChildClickListener(this);

		buttonQuickSearchFavs = (Button) findViewById(R.id.buttonQuickSearchShowFav);
		buttonQuickSearchFavs.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("FAV_ADD_SEARCH") == true) {
				favAddressSearch = true;
			}
			allowDragMarker = bundle.getBoolean("ALLOW_DRAG_MARKER", false);
		}

		// Built before initMap runs, as initLocationHelper starts it.
		searchCountDown = new SearchCountDown(SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS, COUNTDOWN_UPDATE_INTERVAL_MILLI);

		// The map is set up after a 100 ms delay rather than inside onCreate.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				initMap();
			}
		}, 100);

		TextView tvCopy = (TextView) findViewById(R.id.tvQuickSearchOsmCopy);
		tvCopy.setTextColor(getResources().getColor(android.R.color.black));
		tvCopy.setText("\u00a9 OpenStreetMap contributors");

		fv = new SeldalioSharedFreeVehicles(this, this);
		linQuickSearchFreeVeh = (LinearLayout) findViewById(R.id.linQuickSearchFreeVeh);
		linQuickSearchFreeVehList = (LinearLayout) findViewById(R.id.linQuickSearchFreeVehList);

		// set the default selected vehicle type to the current job vehicle type
		selectedFreeVehTypeIndex = 0;
		try {
			String dvt = SeldalioSharedApplication.getInstance().currentJob().vehicleType;
			List<String> vtypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			if (dvt != null && vtypes != null) {
				int si = vtypes.size();
				if (si > 0) {
					for (int i = 0; i < si; i++) {
						if (vtypes.get(i).equalsIgnoreCase(dvt)) {
							selectedFreeVehTypeIndex = i;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.e("BOOKER", "Error in freeveh default selection " + e.getMessage());
		}

		lvQuickSearchFreeVeh = (ListView) findViewById(R.id.listViewQuickSearchFreeVeh);
		lvQuickSearchFreeVeh.setOnItemClickListener(this);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		tvQuickSearchFreeVehETA = (TextView) findViewById(R.id.textViewQuickSearchFreeVehETA);
		tvQuickSearchFreeVehETA.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchFreeVehETA.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

		tvVehTypeHeading = (TextView) findViewById(R.id.textViewSearchFreeVehHeading);
		tvVehTypeHeading.setOnClickListener(this);

		Drawable freeVehDrawable = this.getResources().getDrawable(colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);
		freeVehiclesOverlays = new FreeVehMapLocationOverlay(this, freeVehDrawable);

		_freeVehColors = getRandomColors();

		vehTypeSelectedFromFreeVehicles = false;
		showFree = SeldalioSharedApplication.getInstance().showFreeVehicles();

		// Favourite and home requests hide the ETA and never load vehicle types, so vehicleTypes
		// stays null for them.
		if (request_code == FAV_SEARCH_REQ_CODE || request_code == REQ_HOME_ADDRESS) {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
		} else {
			vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			freeVehAdapter = new SeldalioSharedVehTypeExAdapter(this, vehicleTypes);
			lvQuickSearchFreeVeh.setAdapter(freeVehAdapter);
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
			if (selectedVehicleType != null) {
				int i = 0;
				for (String vt : vehicleTypes) {
					if (vt.equalsIgnoreCase(selectedVehicleType)) {
						selectedFreeVehTypeIndex = i;
						break;
					}
					i++;
				}
			}
			// Free vehicles are polled only for pickup, or via slot 0, when enabled. The start is
			// queued after initMap with the same delay, so the map exists when the first
			// parameters are read.
			if (showFree && (request_code == REQ_QUICK_BOOK_PICKUP || (request_code == REQ_QUICK_BOOK_VIA && updatingViaIdx == 0))) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						startFreeVehRequest(false);
					}
				}, 100);
			}
			updateEtaText();
		}

		fi = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fo = AnimationUtils.loadAnimation(this, R.anim.fadeout);

	}

	@SuppressWarnings("deprecation")
	private void drawBottmBarColor() {
		try {
			int w = linQuickSearchSearchFavBar.getWidth();
			int h = linQuickSearchSearchFavBar.getHeight();
			if (w <= 0) {
				w = getResources().getDisplayMetrics().widthPixels;
			}
			float s = getResources().getDisplayMetrics().density;
			if (h <= 0) {
				h = (int) (60 * s);
			}
			int hbot = (int) (h * .35);

			int bc = getResources().getColor(R.color.add_search_fav_vt_bar_bottom_color);
			int tc = getResources().getColor(R.color.add_search_fav_vt_bar_top_color);
			if (request_code == FAV_SEARCH_REQ_CODE || request_code == REQ_HOME_ADDRESS) {
				tc = getResources().getColor(android.R.color.transparent);
			}

			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap bmResult = Bitmap.createBitmap(w, h, conf);
			Canvas canvas = new Canvas(bmResult);
			canvas.drawColor(tc);
			Paint paint = new Paint();
			paint.setColor(bc);
			canvas.drawRect(0, hbot, w, h, paint);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bmResult);

			linQuickSearchSearchFavBar.setBackgroundDrawable(bd);
		} catch (Exception e) {
			LOG.i("BOOKER", "drawBottmBarColor " + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	private void setButtonDrawables(int resourceId, Button button) {
		try {
			Bitmap rb = BitmapFactory.decodeResource(getResources(), resourceId);
			int w = rb.getWidth();
			int h = rb.getHeight();
			Bitmap.Config config = rb.getConfig();
			if (config == null)
				config = Bitmap.Config.ARGB_8888;

			int bc = getResources().getColor(R.color.add_search_fav_vt_bar_bottom_color);

			Bitmap circle = Bitmap.createBitmap(w, h, config);
			Canvas canvas = new Canvas(circle);

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(bc);
			canvas.drawCircle(w / 2, h / 2, w / 2 - 1, paint);
			canvas.drawBitmap(rb, 0f, 0f, null);

			BitmapDrawable bd = new BitmapDrawable(getResources(), circle);
			button.setCompoundDrawablesWithIntrinsicBounds(null, bd, null, null);
		} catch (Exception e) {
			LOG.i("BOOKER", "Error in setButtonDrawables" + e.getMessage());
			button.setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
		}
	}

	/**
	 * Two characters or fewer show only favourites and shortcuts, with no request. Any new text
	 * cancels a lookup still in progress, so only the newest reply fills the list.
	 */
	protected void searchAndUpdateResults() {
		String st = editQuickSearchAddressLookupText.getText().toString().trim();
		if (inProgress == true && jsonReq != null) {
			jsonReq.cancel(true);
			inProgress = false;
			pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);
		}
		if (st.length() <= 2) {
			tvQuickSearchAddError.setVisibility(View.GONE);
			// Short text rebuilds the list without a results group, and every group is collapsed.
			exAddList = new ArrayList<ExpandableItem>();
			if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs)
				exAddList.add(exFavItem);
			if (addShortcuts.size() > 0)
				exAddList.addAll(addShortcuts);
			exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
			exAddListAdapter.setData(exAddList);
			collapseAllListGroupExclude(null);
		} else {
			// Each search gets its own handler so the previous one can be cancelled on its own.
			jsonReq = new JsonReqRespHandler(new AddLookupListener());
			LOG.i("Booker", "Searching add : " + st);
			Search search = new Search();
			search.req.address = st;
			// The server is asked for at most the number of matches that the reply count is later
			// checked against.
			search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
			synchronized (inProgress) {
				jsonReq.sendJSON(this, search, false, null);
				inProgress = true;
			}
			pbQuickSearchAddLookupProgress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void OnFreeVehicleList(ShowFree.FreeVehicleResponse freeVehicles) {
		_freeVehEta = freeVehicles.eta;
		updateEtaText();

		_freeVehList = freeVehicles.vehicle;
		_freeVehTypes = freeVehicles.vehicleType;
		overlayFreeVehicles();
	}

	/**
	 * Shows the ETA for the selected type as HTML. Without free-vehicle data only the type name is
	 * shown. With data, index 0 uses eta[0]; otherwise the type's position in _freeVehTypes plus
	 * one picks the entry. For example types Saloon and Estate with Estate selected read eta[2]. A
	 * negative value shows as unavailable, and any error hides the text.
	 */
	private void updateEtaText() {
		String eta = "<center>" + selectedVehicleType + "</center>";
		if (showFree && _freeVehEta != null && _freeVehEta.size() > 0) {
			try {
				eta = "";
				int vimgIdx = 0;
				if (selectedFreeVehTypeIndex >= 0)
					vimgIdx = selectedFreeVehTypeIndex;
				boolean found = false;
				if (selectedFreeVehTypeIndex == 0) {
					found = true;
				} else if (_freeVehTypes != null) {
					int i = 1;
					for (String vt : _freeVehTypes) {
						if (selectedVehicleType != null && vt.equalsIgnoreCase(selectedVehicleType)) {
							vimgIdx = i;
							found = true;
							break;
						}
						i++;
					}
				}
				if (found) {
					lastETA = _freeVehEta.get(vimgIdx);
					if (lastETA < 0) {
						eta = getString(R.string.vehicle_unavailable);
					} else {
						eta = getString(R.string.eta) + ": " + lastETA + " " + getString(R.string.min);
					}
				}
				eta = "<center>" + eta + "<br/>" + selectedVehicleType + "</center>";
			} catch (Exception e) {
				LOG.i("BOOKER", "updateEtaText " + e.getMessage());
				eta = "";
			}
		}

		tvQuickSearchFreeVehETA.setText(Html.fromHtml(eta));
		// An empty string hides the view instead of leaving a blank line.
		tvQuickSearchFreeVehETA.setVisibility((eta.length() > 0) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Redraws the free vehicles. With a type selected, a vehicle shows only when its mask has the
	 * bit at that type's position in _freeVehTypes. For example with Saloon, Estate and MPV and
	 * Estate selected, bit 1 is tested: mask 6 is shown, mask 5 is not. An empty vehicle list
	 * leaves the previous overlay in place.
	 */
	private void overlayFreeVehicles() {

		try {
			synchronized (_freeVehList) {
				int vc = _freeVehList.size();
				if (vc > 0) {
					removeFreeVehOvelays(false);

					freeVehiclesOverlays.clear();

					for (ShowFree.FreeVehicle fv : _freeVehList) {
						if (selectedFreeVehTypeIndex > 0) {
							int freeIdx = 0;
							boolean found = false;
							for (String vt : _freeVehTypes) {
								if (vt.equalsIgnoreCase(selectedVehicleType)) {
									found = true;
									break;
								}
								freeIdx++;
							}
							if (found) {
								if (((fv.mask >>> freeIdx) & 1) == 1)
									freeVehiclesOverlays.addFreeVeh(fv.lat, fv.lng, fv.desc, fv.dir, fv.vel, fv.mask);
							}
						} else {
							freeVehiclesOverlays.addFreeVeh(fv.lat, fv.lng, fv.desc, fv.dir, fv.vel, fv.mask);
						}
					}
					// The overlay is added only when it holds vehicles, so an empty one never sits
					// on the map.
					if (freeVehiclesOverlays.size() > 0)
						overlays.add(freeVehiclesOverlays);
					LOG.i("BOOKER", "overlays count = " + overlays.size());
					mapView.postInvalidate();
				}
			}
		} catch (Exception e) {
			LOG.i("BOOKER", "overlayFreeVehicles error " + e.getMessage());
		}
	}

	@Override
	public void OnFreeVehicleTick(boolean isOnline) {
		LOG.i("Booker", "OnFreeVehicleTick");
		updateFreeVehParams();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		if (vehicleTypes != null && vehicleTypes.size() > 0) {
			String vehicleType = vehicleTypes.get(position);
			if (selectedVehicleType != null && vehicleType.equalsIgnoreCase(selectedVehicleType)) {
				selectedVehicleType = getString(R.string.any_vehicle);
				selectedFreeVehTypeIndex = 0;
			} else {
				selectedVehicleType = vehicleType;
				selectedFreeVehTypeIndex = position;
			}
			LOG.i("BOOKER", "selectedVehicleType= " + selectedVehicleType + " selectedFreeVehTypeIndex=" + selectedFreeVehTypeIndex);
			int selIdx = (selectedFreeVehTypeIndex >= 0) ? selectedFreeVehTypeIndex : 0;
			if (selIdx >= 0) {
				vehTypeSelectedFromFreeVehicles = true;
			}
			updateEtaText();
			overlayFreeVehicles();
			Animation aout = AnimationUtils.loadAnimation(this, R.anim.slidedown);
			linQuickSearchFreeVehList.startAnimation(aout);
			linQuickSearchFreeVehList.setVisibility(View.GONE);
			linQuickSearchFreeVeh.setVisibility(View.VISIBLE);
			isVehListShowing = false;
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
		}
	}

	/**
	 * Restarts the poller: a running one is stopped and its ETA and overlay are cleared, then the
	 * map area is read before start.
	 */
	private void startFreeVehRequest(boolean showToast) {
		if (fv.isRunning()) {
			fv.stop();
			tvQuickSearchFreeVehETA.setText("");
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			lastETA = 0;
			updateFreeVehButtons(true);
			removeFreeVehOvelays(true);
		}
		updateFreeVehParams();
		updateFreeVehButtons(false);
		if (showToast) {
			Toast t = Toast.makeText(this, R.string.please_wait_message, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		fv.start(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
	}

	/**
	 * Rebuilds the overlay list with only the location overlay, adding a placeholder when no
	 * marker exists yet. It does nothing while the free-vehicle overlay is empty.
	 */
	private void removeFreeVehOvelays(boolean invalidate) {
		if (freeVehiclesOverlays.size() > 0) {
			overlays.clear();
			if (bestPointSofarOverlayItem != null)
				overlays.add(mapLocationOverlay);
			else {
				OverlayItem dummy = new OverlayItem("", "", new GeoPoint(0, 0));
				mapLocationOverlay.addOverlay(dummy);
				overlays.add(mapLocationOverlay);
			}
			if (invalidate)
				mapView.invalidate();
		}
	}

	/**
	 * The radius is the distance from the map centre to the point at the view's left and top,
	 * about half the diagonal, so the circle covers the visible map.
	 */
	private void updateFreeVehParams() {
		try {
			final GeoPoint topLeft = (GeoPoint) mapView.getProjection().fromPixels(mapView.getLeft(), mapView.getTop());
			GeoPoint center = (GeoPoint) mapView.getMapCenter();
			freeVehMapCenterLat = center.getLatitudeE6() / 1E6;
			freeVehMapCenterLng = center.getLongitudeE6() / 1E6;
			double tlat = topLeft.getLatitudeE6() / 1E6;
			double tlng = topLeft.getLongitudeE6() / 1E6;
			freeVehRadius = (int) distFrom(freeVehMapCenterLat, freeVehMapCenterLng, tlat, tlng);
			fv.updateParams(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
		} catch (Exception e) {
			LOG.e("BOOKER", "updateFreeVehParams :" + e.getMessage());
		}
	}

	/**
	 * Haversine distance in metres on a sphere of radius 6371 km. For example 0,0 to 0,1 gives
	 * about 111195 m.
	 */
	private double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000; // meters
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadius * c;
	}

	@Override
	protected void onPause() {
		if (fv != null) {
			if (fv.isRunning()) {
				freeVehListPaused = true;
				fv.stop();
				updateFreeVehButtons(true);
				LOG.i("BOOKER", "FreeVeh list is paused");
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (freeVehListPaused == true) {
			freeVehListPaused = false;
			startFreeVehRequest(false);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		try {
			if (fv != null)
				fv.stop();
			updateFreeVehButtons(true);
		} catch (Exception e) {

		}
		super.onStop();
	}

	/**
	 * The GPS countdown and location updates end with the screen, so no lookup runs after it.
	 */
	@Override
	protected void onDestroy() {
		// Here the countdown and updates stop as the screen ends, so no GPS lookup starts after
		// it.
		searchCountDown.cancel();
		if (mapLocationHelper != null && mapLocationHelper.isRunning())
			mapLocationHelper.stop();
		super.onDestroy();
	}

	/**
	 * Only true has an effect, hiding the ETA and the vehicle-type list.
	 */
	private void updateFreeVehButtons(boolean stop) {
		if (stop) {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			linQuickSearchFreeVehList.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds 32 fully saturated, full-brightness colours with hues between 0 and just over 181
	 * degrees, one for each possible vehicle-type bit.
	 */
	public static int[] getRandomColors() {
		int[] cols = new int[32];
		Random r = new Random(180);

		for (int i = 0; i < cols.length; i++) {
			float h = r.nextFloat() + (float) (Math.random() * 180);
			float[] hsv = new float[] { h, 1f, 1f };
			cols[i] = Color.HSVToColor(hsv);
		}
		return cols;
	}

	/**
	 * Draws free vehicles as rotated, optionally tinted icons; the shadow pass is skipped.
	 */
	private class FreeVehMapLocationOverlay extends MapLocationOverlay {

		Drawable freeVehDrawable;
		/**
		 * Field initialisers run before the constructor body, so the bitmap is ready when its
		 * density is set there.
		 */
		Bitmap freeVehBitmap = BitmapFactory.decodeResource(getResources(), colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);

		public FreeVehMapLocationOverlay(Context context, Drawable freeVehDrawable) {
			super(freeVehDrawable, new DefaultResourceProxyImpl(context));
			freeVehBitmap.setDensity(240);
		}

		Toast toastTapped;

		@Override
		public void draw(Canvas canvas, MapView osmv, boolean shadow) {
			if (shadow == false) {
				super.draw(canvas, osmv, shadow);
			}
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem tapped = createItem(index);
			if (tapped != null) {
				String info = tapped.getTitle();
				String s = tapped.getSnippet();
				if (s != null && s.length() > 0)
					info += s;

				if (toastTapped != null)
					toastTapped.cancel();

				if (info != null && info.trim().length() > 0) {
					toastTapped = Toast.makeText(mapView.getContext(), info, Toast.LENGTH_SHORT);
					toastTapped.show();
				}
			}
			return super.onTap(index);
		}

		/**
		 * A vehicle with no speed is drawn at 90 degrees. The bounds anchor the icon's bottom
		 * centre on the position, and the type mask goes to rotateFreeVeh to pick a tint.
		 */
		public void addFreeVeh(double latitude, double longitude, String title, int rotateDegrees, int velocity, int vehicleType) {
			Drawable rotated = rotateFreeVeh((velocity <= 0) ? 90 : rotateDegrees, vehicleType);
			rotated.setBounds(-rotated.getIntrinsicWidth() / 2, -rotated.getIntrinsicHeight(), rotated.getIntrinsicWidth() / 2, 0);
			OverlayItem coi = toOverlayItem(latitude, longitude, title, "");
			coi.setMarker(rotated);
			this.addOverlay(coi);
		}

		private OverlayItem toOverlayItem(double latitude, double longitude, String name, String snippet) {
			final GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			return new OverlayItem((name == null) ? "" : name, snippet, gp);
		}

		/**
		 * Scales the icon by 1.5 and rotates it by degrees. When tinting is on, the highest set
		 * mask bit below the vehicle-type count picks the colour; for example mask 5 with three
		 * types gives colour 2. A missing bitmap falls back to the stored drawable.
		 */
		private Drawable rotateFreeVeh(int degrees, int vt) {
			Drawable drawable = null;
			if (freeVehBitmap != null) {
				Bitmap bc = null;
				Matrix m = new Matrix();
				int h = freeVehBitmap.getHeight();
				int w = freeVehBitmap.getWidth();
				m.postScale(1.5f, 1.5f);
				m.postRotate(degrees, w / 2, h / 2);
				bc = Bitmap.createBitmap(freeVehBitmap, 0, 0, w, h, m, true);

				if (colorFreeVeh && vt > 0) {
					Canvas c = new Canvas(bc);
					Paint p = new Paint();
					if (vehicleTypes != null) {
						int sz = vehicleTypes.size();
						int k = 0;
						for (int i = 0; i < sz; i++) {
							if (((vt >>> i) & 1) == 1) {
								k = i;
							}
						}
						if (k >= 0 && k < 32) {
							ColorFilter cf = new LightingColorFilter(_freeVehColors[k], 1);
							p.setColorFilter(cf);
							c.drawBitmap(bc, 0f, 0f, p);
						}
					}
				}
				drawable = new BitmapDrawable(bc);
			} else {
				drawable = freeVehDrawable;
			}
			return drawable;
		}
	}

	/**
	 * Bounds the GPS wait: when time runs out, updates stop and searchAddress runs with timeout
	 * set, so the map-centre lookup runs.
	 */
	private class SearchCountDown extends CountDownTimer {

		boolean white = false;

		public SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (mapLocationHelper.isRunning())
				mapLocationHelper.stop();
			searchAddress(bestPointSofar, bestPrecisionSofar, true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Alternates white and red on each tick so the searching text flashes.
			tvQuickSearchGpsMapStatus.setTextColor((white == true) ? Color.WHITE : Color.RED);
			white = !white;
		}
	};

	/**
	 * Handles the typed address lookup. Error results show their text and still rebuild the list,
	 * with an empty search results group followed by favourites and shortcuts.
	 */
	private class AddLookupListener implements AsyncTaskCompleteListener {
		@Override
		public void onTaskComplete(String result) {
			// Cleared first so the next keystroke does not try to cancel this finished request.
			synchronized (inProgress) {
				inProgress = false;
			}
			try {
				pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);

				LOG.i("Booker", "Search Results :" + result);
				Search search = new Search();
				Object resp = search.response(result);

				exAddList = new ArrayList<ExpandableItem>();
				String nearby = getString(R.string.search_results);
				ExpandableItem ex = new ExpandableItem(nearby);

				if (resp == null) {
					exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
					tvQuickSearchAddError.setText(R.string.conn_server_failed);
					tvQuickSearchAddError.setVisibility(View.VISIBLE);

				} else {
					if (search.isOfflineObj(resp)) {

						String offMsg = ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline));
						exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
						tvQuickSearchAddError.setText(offMsg);
						tvQuickSearchAddError.append("\n");
						tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
						tvQuickSearchAddError.setVisibility(View.VISIBLE);

					} else {

						if (search.isErrorObj(resp) == false) {
							search.resp = (Search.SearchResponse) resp;
							if (search.resp.count == 0) {
								exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
								tvQuickSearchAddError.setText(R.string.no_results_found);
								tvQuickSearchAddError.setVisibility(View.VISIBLE);
								// Empty and too-many replies add to the same counter, so the help
								// link appears after three of either.
								AddSearchErrCount++;
								if (AddSearchErrCount >= CALL_ERR_MAX) {
									AddSearchErrCount = 0;
									tvQuickSearchAddError.append("\n");
									tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
								}
							} else if (search.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
								exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
								tvQuickSearchAddError.setText(R.string.too_many_results);
								tvQuickSearchAddError.setVisibility(View.VISIBLE);
								AddSearchErrCount++;
								if (AddSearchErrCount >= CALL_ERR_MAX) {
									AddSearchErrCount = 0;
									tvQuickSearchAddError.append("\n");
									tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
								}
							} else {
								tvQuickSearchAddError.setVisibility(View.GONE);
								exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
								ex.addressList = search.resp.match;
							}
						} else {
							exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
							tvQuickSearchAddError.setText(((Verb.Error) resp).error);
							tvQuickSearchAddError.setVisibility(View.VISIBLE);
						}
					}
				}

				// The results group is always first, which is why group 0 is expanded.
				exAddList.add(ex);
				if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs)
					exAddList.add(exFavItem);
				if (addShortcuts.size() > 0) {
					exAddList.addAll(addShortcuts);
				}
				exAddListAdapter.setData(exAddList);
				expandGroup(0, true);
			} catch (Exception e) {
				LOG.i("BOOKER", "AddLookupListener onTaskComplete =" + e.getMessage());
			}
		}
	}

	/**
	 * Turns each shortcut group into a list group; its description and premise later decide
	 * whether setPremiseAndFinish asks for a house number.
	 */
	private List<ExpandableItem> getAddShortcuts() {
		List<ExpandableItem> items = new ArrayList<ExpandableItem>();
		AddressShortcut adds = SeldalioSharedApplication.getInstance().getAddressShortcuts();
		for (AddressShortcut._group g : adds.group) {
			ExpandableItem item = new ExpandableItem(g.name);
			item.description = g.description;
			item.premise = g.premise;
			item.addressList = g.shortcut;
			items.add(item);
		}
		return items;
	}

	/**
	 * Draws the location marker with an accuracy circle and turns finger lifts on the map into
	 * lookups of the map centre.
	 */
	private class DraggableMapLocationOverLay extends MapLocationOverlay {

		private Paint circlePaint;
		private GeoPoint point;
		private int precision;
		final int DELAY = 250;
		long lastTime = 0;
		Handler handler = null;
		Runnable runnable = null;
		int dh;

		public DraggableMapLocationOverLay(Drawable defaultMarker, Context context) {
			super(defaultMarker, new DefaultResourceProxyImpl(context));
			dh = defaultMarker.getIntrinsicHeight();
			circlePaint = new Paint();
			// Stroke of alpha 10 in blue, 10 px wide, so the circle stays faint over the map.
			circlePaint.setARGB(10, 0, 0, 0xff);
			circlePaint.setStrokeWidth(10.0f);
			circlePaint.setStrokeCap(Paint.Cap.ROUND);
			circlePaint.setAntiAlias(true);
			circlePaint.setDither(false);
			circlePaint.setStyle(Paint.Style.STROKE);
			point = new GeoPoint(0, 0);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, final MapView mapView) {

			int action = event.getAction();
			// On lift, the current-location button appears only when the last location is off
			// screen.
			if (action == MotionEvent.ACTION_UP) {
				try {
					if (bestPointSofar != null) {
						Point p = new Point(0, 0);
						mapView.getProjection().toPixels(bestPointSofar, p);
						Rect mapViewBoundsRect = new Rect();
						mapView.getDrawingRect(mapViewBoundsRect);

						ibQuickSearchCurLoc.setVisibility(mapViewBoundsRect.contains(p.x, p.y) ? View.GONE : View.VISIBLE);
					}

				} catch (Exception e) {

				}
				try {
					long curTime = System.currentTimeMillis();
					// Lifts within 250 ms of each other cancel the pending lookup, so only the
					// last one searches. For example lifts at 0 and 200 ms give one lookup at
					// about 450 ms.
					if (lastTime != 0 && ((curTime - lastTime) < DELAY)) {
						if (handler != null && runnable != null)
							handler.removeCallbacks(runnable);
					}
					lastTime = curTime;

					final GeoPoint currentMapCenter = (GeoPoint) mapView.getMapCenter();

					handler = new Handler();
					runnable = new Runnable() {

						@Override
						public void run() {
							LOG.i("BOOKER", "touch up - getting addresses");
							setPointAndSearchAddress(currentMapCenter);
						}
					};
					handler.postDelayed(runnable, DELAY);
				} catch (Exception e) {
					LOG.i("BOOKER", "Error in touch up " + e.getMessage());
				}
			}

			else if (action == MotionEvent.ACTION_DOWN) {
				// The result panel hides while the finger is down, as the map centre is about to
				// change.
				linQuickSearchSearchResult.setVisibility(View.INVISIBLE);
			}
			return super.onTouchEvent(event, mapView);
		}

		public void setPoint(GeoPoint point, int precision) {
			this.point = point;
			this.precision = precision;
		}

		/**
		 * Draws the accuracy circle with precision converted to pixels at the equator scale,
		 * shifted up by half the marker height. It is skipped while either coordinate is 0, as
		 * with the placeholder.
		 */
		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			if ((point.getLatitudeE6() != 0) && (point.getLongitudeE6() != 0)) {
				final Point pt = mapView.getProjection().toPixels(point, null);
				final float radius = mapView.getProjection().metersToEquatorPixels(precision);
				final float _y = pt.y - dh / 2;
				canvas.drawCircle(pt.x, _y, radius, circlePaint);
			}
		}

	}

	/**
	 * Tile provider that counts failed tile requests and switches to MAPNIK once after more than
	 * 10000 of them while the network is online.
	 */
	class MyMapTileProviderBasic extends MapTileProviderBasic {
		Integer count = 0;
		boolean nik = false;
		int MAX_FAILURE = 10000;

		public MyMapTileProviderBasic(Context pContext, ITileSource pTileSource) {

			super(pContext, pTileSource);
		}

		@Override
		public void mapTileRequestCompleted(final MapTileRequestState aState, final Drawable aDrawable) {
			// Locks the provider itself, as count changes with each increment or reset.
			synchronized (this) {
				// Any tile that loads resets the count, so only an unbroken run of failures leads
				// to a switch.
				count = 0;
			}
			super.mapTileRequestCompleted(aState, aDrawable);
		}

		@Override
		public void mapTileRequestFailed(MapTileRequestState aState) {
			synchronized (this) {
				if (firstLocChanged) {
					count++;
				}
				if (count > MAX_FAILURE && !nik) {
					if (SeldalioSharedApplication.getInstance().isNetworkOnline()) {
						// Set before switching so later failures on this provider do not switch
						// again.
						nik = true;
						setTileSource(TileSourceFactory.MAPNIK);
					}
				}
			}
			LOG.i("BOOKER", "mapTileRequestFailed count=" + count);
			super.mapTileRequestFailed(aState);
		}
	}
}
