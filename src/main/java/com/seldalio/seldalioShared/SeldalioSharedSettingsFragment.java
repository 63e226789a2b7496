/*
 * Builds a settings screen that hides every optional section and then shows sections according to
 * the application's sync, offline and blacklist state and its feature flags. Saved choices are
 * read from the DefaultSettings singleton, changed in place and saved with update(). Pickers for
 * vehicle type, payment type, user details, contact phone and home address are started with
 * request codes, and onActivityResult uses those codes to refresh the button texts. A broadcast
 * receiver lives from onCreateView to onDestroyView and refreshes the home address. update() from
 * the pager adapter runs the whole initialisation again.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SeldalioSharedSettingsFragment extends SherlockFragment
		implements View.OnClickListener,SeldalioSharedViewStatePagerAdapter.UpdatableFragment
{

	/**
	 * Controls are looked up in InitiliseControls or in the setters. Controls in a hidden section
	 * are never assigned and stay null, so the click and save code checks them for null.
	 */
	Button buttonShowVehTypes;
	Button buttonContactList;
	Button buttonSetHomeAddress;
	Button buttonShowPayTypes;
	Button buttonShowUserDetails;
	ToggleButton toggleRingBack;
	ToggleButton toggleTextBack;
	EditText editBuddyPhone;
	TextView textViewBuddyName;
	ToggleButton toggleBuddyArrText;
	ToggleButton toggleBuddyCompText;
	View errorLayout;
	TextView textViewErrorText;
	
	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult. The home
	 * address code is also passed to the search activity as the "REQ_CODE" extra.
	 */
	final int REQ_VEH_TYPES = 0;
	final int REQ_PAY_TYPES = 1;
	final int REQ_USER_INFO = 2;
	final int REQ_CONTACT_PHONE = 3;
	final int REQ_HOME_ADDRESS = 400;
	/**
	 * Holds the last code chosen in onClick; onActivityResult uses its own parameter instead of
	 * this field.
	 */
	int requestCode;
	View  view = null;
	/**
	 * String.matches needs the whole text to fit: any number of leading '+' signs, then only
	 * digits and spaces. For example, "+44 7700 900" fits, but "555-1234" and "(020) 123" do not.
	 */
	String phone_pattern = "^[+]*[ 0-9]+";
	/**
	 * Stops onCreateView from registering a second receiver while one is still registered.
	 */
	private boolean receiverRegistered = false; 
    private HomeAddressUpdateReceiverSettings homeUpdReceiver = null;

   	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   	{
        // A null container means no parent layout, so no view is made and no receiver is
        // registered.
        if(container == null) 
        {
            return null;
        }
        view = inflater.inflate(R.layout.settings, container, false);
        // This must run after view is assigned, because every lookup goes through view.
        InitiliseControls();
        // Register Home Address update broadcast receiver
        if(!receiverRegistered)
        {
        	homeUpdReceiver = new HomeAddressUpdateReceiverSettings();
        	// The receiver is registered on the host activity, so onDestroyView must unregister it
        	// on that same activity.
        	getActivity().registerReceiver(homeUpdReceiver, new IntentFilter(SeldalioDefs.INTENT_ID_HOME_ADD_UPDATE_SETTINGS));
            receiverRegistered = true;
        }
        return view;
    }
   
   	/**
   	 * Receiver to update Home Address
   	 */
	public class HomeAddressUpdateReceiverSettings extends BroadcastReceiver
	{
		 @Override
	     public void onReceive(Context context, Intent intent)
		 {
			 // setHomeAddress reads view. It works here because the receiver exists only between
			 // onCreateView and onDestroyView.
			 setHomeAddress();
	     }
	}
	
    @Override
	public void onDestroyView() 
    {
    	// Clearing the flag lets the next onCreateView register a fresh receiver.
    	if(receiverRegistered)
		{
		   getActivity().unregisterReceiver(homeUpdReceiver);
		   homeUpdReceiver = null;
		   receiverRegistered = false;
		}
		super.onDestroyView();
	}
   
    @Override
	public void onPause()
    {
    	try
    	{
    		// The buddy phone is saved only when its section is shown. The trimmed text is saved
    		// even if it failed the pattern check. Any exception is swallowed so super.onPause
    		// always runs.
    		if (editBuddyPhone != null && editBuddyPhone.getVisibility() == View.VISIBLE)
    		{
    			Settings settings = DefaultSettings.getInstance().getSettings();
        		settings.buddy_phone = editBuddyPhone.getText().toString().trim();
    			DefaultSettings.getInstance().update();
    		}
    	}
    	catch (Exception e) {}
    	super.onPause();
    }
    
	/**
	 * Runs in a fixed order: hide all optional rows, then check synched, then offline, then
	 * blacklisted, and show the normal sections only when all three checks pass. It can run many
	 * times through update().
	 */
	private void InitiliseControls() 
	{
		if (view != null)
		{
			buttonShowUserDetails = (Button) view.findViewById(R.id.buttonShowUserDetails);
			buttonShowUserDetails.setOnClickListener(this);
			setUserName();
			
			boolean synched = SeldalioSharedApplication.getInstance().isSynched();
			LOG.i("Booker",	"Settings InitiliseControls "+synched);
			
			errorLayout = view.findViewById(R.id.linLayoutSyncError);
			// Hiding everything first means a repeat call starts from the same state before rows
			// are shown again.
			errorLayout.setVisibility(View.GONE);
			
			view.findViewById(R.id.linLayoutShowVehType).setVisibility(View.GONE);
			view.findViewById(R.id.linLayoutShowPayType).setVisibility(View.GONE);
			view.findViewById(R.id.linLayoutRingBack).setVisibility(View.GONE);
			view.findViewById(R.id.linLayoutTextBack).setVisibility(View.GONE);
			view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(View.GONE);
			view.findViewById(R.id.linLayoutHomeAddress).setVisibility(View.GONE);
			view.findViewById(R.id.viewShowVehType).setVisibility(View.GONE);
			view.findViewById(R.id.viewShowPayType).setVisibility(View.GONE);
			view.findViewById(R.id.viewShowRingBack).setVisibility(View.GONE);
			view.findViewById(R.id.viewShowTextBack).setVisibility(View.GONE);
			view.findViewById(R.id.viewShowHomeAddress).setVisibility(View.GONE);
			
			textViewErrorText = (TextView)view.findViewById(R.id.textViewSyncErrorText);
	        textViewErrorText.setMovementMethod(LinkMovementMethod.getInstance());
	        // The link movement method lets the link text added by needHelpCallLink or getCallLink
	        // respond to taps.
	        textViewErrorText.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
			
			if (synched)
			{
				// Check if System Offline
				if (SeldalioSharedApplication.getInstance().isOffline())
				{
					String offMsg = SeldalioSharedApplication.getInstance().getOfflineMessage(); 
					// A null or blank server message falls back to the bundled offline string.
					if(offMsg == null || offMsg.trim().length() == 0)
						offMsg = getString(R.string.system_offline);
					
					textViewErrorText.setText(offMsg);
					textViewErrorText.append("\n");
			        textViewErrorText.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
					errorLayout.setVisibility(View.VISIBLE);
				}
				else if(SeldalioSharedApplication.getInstance().isBlackListed())
				{
					String msg = getString(R.string.device_blacklisted) + " ";
			        textViewErrorText.setText(msg);
			        textViewErrorText.append(SeldalioSharedApplication.getInstance().getCallLink(getString(R.string.company_name)));
					errorLayout.setVisibility(View.VISIBLE);
				}
				else
				{ 
					view.findViewById(R.id.linLayoutShowVehType).setVisibility(View.VISIBLE);
					view.findViewById(R.id.linLayoutShowPayType).setVisibility(View.VISIBLE);
					view.findViewById(R.id.linLayoutHomeAddress).setVisibility(View.VISIBLE);
					view.findViewById(R.id.viewShowVehType).setVisibility(View.VISIBLE);
					view.findViewById(R.id.viewShowPayType).setVisibility(View.VISIBLE);
					view.findViewById(R.id.viewShowHomeAddress).setVisibility(View.VISIBLE);
					// updateControlTexts checks the same three conditions again before it fills
					// the payment, vehicle and home address buttons.
					updateControlTexts();
					
					// Buddy Phone
					if (SeldalioSharedApplication.getInstance().canContactBuddy())
					{
						boolean bat = SeldalioSharedApplication.getInstance().buddyArriveText();
						boolean bct = SeldalioSharedApplication.getInstance().buddyCompleteText();
						// The buddy phone row appears only when at least one of the arrival and
						// completion texts is offered.
						if (bat || bct)
						{
							view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(View.VISIBLE);
							editBuddyPhone = (EditText)view.findViewById(R.id.editTextSettingsBuddyPhone);
							editBuddyPhone.addTextChangedListener(buddyPhoneTextWatcher);
							textViewBuddyName = (TextView) view.findViewById(R.id.textViewSettingsBuddyName);
							
							if (!bat)
							{
								view.findViewById(R.id.linLayoutBuddyArriveText).setVisibility(View.GONE);
								view.findViewById(R.id.viewBuddyArriveText).setVisibility(View.GONE);
							}
							else
							{
								view.findViewById(R.id.linLayoutBuddyArriveText).setVisibility(View.VISIBLE);
								toggleBuddyArrText = (ToggleButton) view.findViewById(R.id.toggleButtonBuddyArriveText);
								toggleBuddyArrText.setOnClickListener(this);
								// The one-time default is applied before the toggle reads the
								// settings, so the toggle shows any value the upgrade step just
								// wrote.
								SetBuddyArriveTextOnUpgrade();
								setBuddyArriveTextOnOff();
							}
							if (!bct)
							{
								view.findViewById(R.id.linLayoutBuddyCompleteText).setVisibility(View.GONE);
							}
							else
							{
								view.findViewById(R.id.linLayoutBuddyCompleteText).setVisibility(View.VISIBLE);
								toggleBuddyCompText = (ToggleButton) view.findViewById(R.id.toggleButtonBuddyCompleteText);
								toggleBuddyCompText.setOnClickListener(this);
								setBuddyCompleteTextOnOff();
							}						
							buttonContactList = (Button) view.findViewById(R.id.buttonShowContactList);
							buttonContactList.setOnClickListener(this);
							// Show Saved buddy phone
							String bp = DefaultSettings.getInstance().getSettings().buddy_phone;
							String bn = SeldalioSharedApplication.getInstance().getContactListName(bp);
							// Setting the text fires buddyPhoneTextWatcher, which checks the
							// number and looks up a contact name. setBuddyPhone then sets the name
							// passed in, if it is not null.
							setBuddyPhone(bp, bn);
						}
					}
					
					// Ring Back
					if (SeldalioSharedApplication.getInstance().isRingBackSupported())
					{
						view.findViewById(R.id.linLayoutRingBack).setVisibility(View.VISIBLE);
						view.findViewById(R.id.viewShowRingBack).setVisibility(View.VISIBLE);
						toggleRingBack = (ToggleButton) view.findViewById(R.id.toggleButtonRingBack);
						toggleRingBack.setOnClickListener(this);
						setRingOnOff();
					}
					// Text Back
					if (SeldalioSharedApplication.getInstance().isTextBackSupported()) 
					{
						view.findViewById(R.id.linLayoutTextBack).setVisibility(View.VISIBLE);
						view.findViewById(R.id.viewShowTextBack).setVisibility(View.VISIBLE);
						toggleTextBack = (ToggleButton) view.findViewById(R.id.toggleButtonTextBack);
						toggleTextBack.setOnClickListener(this);
						setTextOnOff();
					}
					// Both can not be True
					if (toggleRingBack != null && toggleTextBack != null && (toggleRingBack.isChecked() && toggleTextBack.isChecked()))
					{
						toggleTextBack.setChecked(false);
						updateRingText();
					}
				}
			}
			else 
			{
				// When sync failed, only the error row is shown, because every section was hidden
				// above.
				String msg = getString(R.string.error_in_sync);
				
				textViewErrorText.setText(msg);
				textViewErrorText.append("\n");
		        textViewErrorText.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
				errorLayout.setVisibility(View.VISIBLE);
			}
		}
	}    
	
    /**
     * Each edit first clears any error shown. Afterwards, an empty field clears the name, text
     * that fails phone_pattern shows an error, and a valid number shows the matching contact name
     * or blank.
     */
    TextWatcher buddyPhoneTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			editBuddyPhone.setError(null);
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			String bp = s.toString().trim();
			if (bp.length() == 0)
				textViewBuddyName.setText("");
			else
			{
				if (!bp.matches(phone_pattern))
				{					
					editBuddyPhone.setError(getString(R.string.invalid_user_phone));
				}
				else
				{
					String name = SeldalioSharedApplication.getInstance().getContactListName(bp);
					textViewBuddyName.setText((name == null) ? "" : name);
				}
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The branches do not depend on each other. The first three refresh their text whatever
		// resultCode is, even when the picker was cancelled.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_VEH_TYPES)
		{
			setVehicleTypeText();
		}
		if (requestCode == REQ_PAY_TYPES)
		{
			setPaymentTypeText();
		}
		if (requestCode == REQ_USER_INFO)
		{
			setUserName();
		}
		if (requestCode == REQ_CONTACT_PHONE)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				 Cursor c = null;
				 try
				 { 
			        Uri contactData = data.getData();
			        // The picker returns the URI of one phone row, so only display name and number
			        // are asked for. Only the first row is read.
			        c =  getActivity().getContentResolver().query(contactData, new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER  }, null, null, null);
			        if (c != null && c.moveToFirst()) 
			        {
			          String name = c.getString(0);
			          String phone = c.getString(1);
			          setBuddyPhone(phone, name);
			        }
			    } 
				catch (Exception e) 
				{
					LOG.i("BOOKER", "Error in selected phone " + e.getMessage());
				} 
			    finally
			    {
			        // The cursor is closed even when the query or the reads throw.
			        if (c != null) 
			            c.close();
			    }
			}
		}
		// This result needs RESULT_FIRST_USER, not RESULT_OK. The chosen Address comes back as
		// JSON in the "SEL_ADDRESS" extra. A null data Intent throws and ends up in the catch
		// below.
		if (requestCode == REQ_HOME_ADDRESS && resultCode == Activity.RESULT_FIRST_USER)
		{
			try
			{
				String selAddStr = data.getStringExtra("SEL_ADDRESS");
				if (selAddStr != null && selAddStr.length() > 0)
				{
					Gson gson = new Gson();
					Address add = gson.fromJson(selAddStr, Address.class);
					if (add != null)
					{
						// An id of -1 means no home is set. Otherwise the current home is
						// unflagged before the new address is inserted, so the old entry is not
						// left marked as home next to the new one.
						int curHomeId = FavAddress.getInstance().getHomeAddressId();
						if (curHomeId != -1)
						{
							Address curHome = FavAddress.getInstance().getFavAddress().get(curHomeId);
							curHome.isHome = false;
							FavAddress.getInstance().update(curHome, curHomeId);
						}
						add.isHome = true;
						// The title comes from the address's string form through the favourites
						// fragment's helper.
						add.title = SeldalioSharedFavAddressFragment.getTitle(add.toString());
						FavAddress.getInstance().insert(add);
						
						setHomeAddress();
						// update Home Address in Favourite Address
						Intent favHomeUpd = new Intent(SeldalioDefs.INTENT_ID_HOME_ADD_UPDATE_FAVS);
						favHomeUpd.putExtra("FROM_SETTINGS", true);
						// The broadcast lets the favourites screen refresh its home entry. The
						// "FROM_SETTINGS" extra marks it as sent from this screen.
						getActivity().sendBroadcast(favHomeUpd);
					}
				}
			}
			catch (Exception e)
			{
				LOG.e("Booker", "FavAdd activity result : " + e.getMessage());
			}
		}
	}
    @Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Branches on the id of the clicked view. The toggle and button ids are the ones wired to
		// this listener in the setters and in InitiliseControls.
		if (id == R.id.buttonShowVehTypes)
		{
			requestCode = REQ_VEH_TYPES;
			Intent i = new Intent(getActivity(), SeldalioSharedVehTypeActivity.class);
			String selVT = DefaultSettings.getInstance().getSettings().def_vehicle_type;
			i.putExtra("SEL_VT", selVT);
			ArrayList<String> vt = SeldalioSharedApplication.getInstance().getVehicleTypes();
			i.putStringArrayListExtra("VEH_TYPES", vt);
			i.putExtra("SAVEBACK",true);
			startActivityForResult(i,requestCode);
		}
		else if (id == R.id.buttonshowPayTypes)
		{
			requestCode = REQ_PAY_TYPES;
			Intent i = new Intent(getActivity(), SeldalioSharedPayTypeActivity.class);
			int defPayType = DefaultSettings.getInstance().getSettings().def_payment_type;
			i.putExtra("PAY_TYPE",defPayType );			
			i.putExtra("SAVEBACK",true);
			i.putExtra("LOAD_DEF_SET", true);
			startActivityForResult(i,requestCode);
		}
		else if(id == R.id.buttonShowUserDetails)
		{
			requestCode = REQ_USER_INFO;
			Intent i = new Intent(getActivity(),SeldalioSharedUserInfoActivity.class);
			startActivityForResult(i, requestCode);
		}
		else if(id == R.id.toggleButtonRingBack)
		{
			// Turning on ring back turns off text back, then both states are saved.
			if(toggleTextBack != null && toggleTextBack.isChecked())
				toggleTextBack.setChecked(false);
			updateRingText();
		}
		else if(id == R.id.toggleButtonTextBack)
		{
			if(toggleRingBack != null && toggleRingBack.isChecked())
				toggleRingBack.setChecked(false);
			updateRingText();
		}
		else if(id == R.id.buttonShowContactList)
		{
			showContactList();
		}
		else if (id == R.id.buttonSetHomeAdd)
		{
			startQuickAddressSearchActivity();
		}
		else if(id == R.id.toggleButtonBuddyArriveText)
		{
			// false means the arrival toggle was clicked; true means the completion toggle was
			// clicked.
			updateBuddyTextOption(false);
		}
		else if(id == R.id.toggleButtonBuddyCompleteText)
		{
			updateBuddyTextOption(true);
		}
	}
	
	private void startQuickAddressSearchActivity()
	{
		Intent i = new Intent(getActivity(),SeldalioSharedQuickSearchActivity.class);
		i.putExtra("REQ_CODE", REQ_HOME_ADDRESS);
		i.putExtra("QUICK_BOOKING", false);
		startActivityForResult(i, REQ_HOME_ADDRESS);
	}
	
	private void showContactList() 
	{
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Limiting the pick to phone content gives back a phone row URI, which is why
		// onActivityResult can read Phone.NUMBER.
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(i, REQ_CONTACT_PHONE);
	}

	
	/**
	 * Shows the saved payment type only if the application supports it. A saved type that is no
	 * longer supported is reset to -1 and saved, and the button is left blank. A value matching
	 * none of the three types, such as -1, also leaves the label blank but is not saved again.
	 */
	public void setPaymentTypeText()
	{
		int pt = DefaultSettings.getInstance().getSettings().def_payment_type;
		String ptstr = "";
		boolean resetPt = false;
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		if (pt == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) // Account
		{
			if (app.isAccountSupported())
				ptstr = getString(R.string.account);
			else // reset saved Pay type
				resetPt = true;
		}
		else if (pt == SeldalioDefs.PAYMENT_TYPE_CARD) // Card
		{
			if (app.isCardSupported())
				ptstr = getString(R.string.credit_card);
			else // reset saved Payment type
				resetPt = true;
		}
		else if (pt == SeldalioDefs.PAYMENT_TYPE_CASH) // Cash
		{
			if (app.isCashSupported())
				ptstr = getString(R.string.cash);
			else // reset saved Payment type
				resetPt = true;
		}
		
		if (resetPt)
		{
			// For example, if Card was saved and card payments are now off, def_payment_type
			// becomes -1 and the button shows nothing.
			DefaultSettings.getInstance().getSettings().def_payment_type = -1;
			DefaultSettings.getInstance().update();
		}
		// The button is looked up and wired here, not in InitiliseControls, so it works only after
		// this method has run.
		buttonShowPayTypes = (Button) view.findViewById(R.id.buttonshowPayTypes);
		buttonShowPayTypes.setOnClickListener(this);
		buttonShowPayTypes.setText(ptstr);
		
	}

	/**
	 * Update Text in Controls 
	 */
	public void updateControlTexts()
	{
		try
		{ 
			// Check if system is synched and then update Payment/Vehicle Type
			if (SeldalioSharedApplication.getInstance().isSynched() && 
					!SeldalioSharedApplication.getInstance().isOffline() && 
					!SeldalioSharedApplication.getInstance().isBlackListed())
			{
				setPaymentTypeText();
				setVehicleTypeText();
				setHomeAddress();
			}
		}
		catch (Exception e) 
		{
			LOG.i("Booker", "updateControlTexts "+ e.getMessage());
		}
	}
	
	private void setHomeAddress() 
	{
		// Looks the button up again on each call, so a refresh from the receiver or
		// onActivityResult uses the current view.
		buttonSetHomeAddress = (Button) view.findViewById(R.id.buttonSetHomeAdd);
		buttonSetHomeAddress.setOnClickListener(this);
		int hid = FavAddress.getInstance().getHomeAddressId();
		// With no home address (-1) the button is blank. Otherwise the stored favourite is shown
		// as HTML.
		if (hid != -1)
		{
			String htmlAdd = FavAddress.getInstance().getFavAddress().get(hid).toHtmlString();
			buttonSetHomeAddress.setText(Html.fromHtml(htmlAdd));
		}
		else
			buttonSetHomeAddress.setText("");
	}

	private void setRingOnOff()
	{
		boolean ringBack = DefaultSettings.getInstance().getSettings().ring_back;
		toggleRingBack.setChecked(ringBack);
	}

	private void setTextOnOff()
	{
		boolean textBack = DefaultSettings.getInstance().getSettings().text_back;
		toggleTextBack.setChecked(textBack);
	}
 
	private void setBuddyArriveTextOnOff()
	{
		boolean bat = DefaultSettings.getInstance().getSettings().buddyArriveText;
		toggleBuddyArrText.setChecked(bat);
	}
	
	private void setBuddyCompleteTextOnOff()
	{
		boolean bct = DefaultSettings.getInstance().getSettings().buddyCompleteText;
		toggleBuddyCompText.setChecked(bct);
	}
	
	private void setUserName()
	{
		String un =UserInfo.getInstance().getUser().name;
		buttonShowUserDetails.setText(un);
		try
		{
			com.actionbarsherlock.app.ActionBar actionBar = ((SeldalioSharedActivity)getActivity()).getSupportActionBar();
			// An empty name shows the welcome string in the action bar. If the host is not a
			// SeldalioSharedActivity, the cast fails and the exception is swallowed, so the title
			// is not set.
			actionBar.setTitle(un.length() == 0? getString(R.string.welcome): un);
		}catch(Exception e){}
	}
	
	private void setBuddyPhone(String phone, String name)
	{
		// A null phone leaves the field as it was. A null name keeps whatever name the text
		// watcher found.
		if (phone != null)
		{
			phone = formatPhone(phone);
			editBuddyPhone.setText(phone);
			if (name != null)
				textViewBuddyName.setText(name);
		}
	}
	
	/**
	 * Checks the saved vehicle type against the application's list, ignoring case. For example,
	 * saved "saloon" matches "Saloon". A missing or null value is replaced by the any-vehicle
	 * string and saved. An exception, such as a null list, leaves the button text unchanged.
	 */
	private void setVehicleTypeText()
	{
		buttonShowVehTypes = (Button) view.findViewById(R.id.buttonShowVehTypes);
		buttonShowVehTypes.setOnClickListener(this);
		try
		{
			String vt = DefaultSettings.getInstance().getSettings().def_vehicle_type;
			ArrayList<String> vtypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			boolean found = false;
			for (String v : vtypes)
			{
				if (vt != null && vt.equalsIgnoreCase(v))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				vt = getString(R.string.any_vehicle);
				DefaultSettings.getInstance().getSettings().def_vehicle_type = vt;
				DefaultSettings.getInstance().update();
			}
			
			buttonShowVehTypes.setText(vt);
		}
		catch (Exception e)
		{
			LOG.i("Booker", "Error in setVehicleTypeText");
		}
	}

	/**
	 * Strips brackets and hyphens, and drops a bracketed trunk zero that is not at the start. For
	 * example, "+44 (0)20 1234" has "(0" at index 4, so it becomes "+44 20 1234". "(020)
	 * 1234-5678" has "(0" at index 0, so only the brackets go, giving "020 12345678".
	 */
	private String formatPhone(String phone)
	{
		// remove "-" and brackets.
		String _ph = phone;
		if (phone.contains("(") && phone.contains(")"))
		{
			String ph;
			int idx = phone.indexOf("(0");
			if(idx <= 0)
				ph = phone.replace("(", "").replace(")", "");
			else
				ph = phone.replace("(0", "").replace(")", "");
			_ph = ph;
		}
		return _ph.replace("(", "").replace(")", "").replace("-", "");
	}
	
	/**
	 * Copies both toggle states into the settings and saves them. A toggle that was never shown
	 * stays null, so its saved value is left unchanged.
	 */
	private void updateRingText()
	{
		Settings s = DefaultSettings.getInstance().getSettings();
		if(toggleRingBack != null)
			s.ring_back = toggleRingBack.isChecked();
		if(toggleTextBack != null)
			s.text_back = toggleTextBack.isChecked();
		DefaultSettings.getInstance().update();
	}
	
	/**
	 * Only the clicked option is copied, so the other saved value is never overwritten from a
	 * toggle that may not be shown.
	 */
	private void updateBuddyTextOption(boolean completeText)
	{
		Settings s = DefaultSettings.getInstance().getSettings();
		if (toggleBuddyArrText != null && !completeText)
			s.buddyArriveText = toggleBuddyArrText.isChecked();
		if (toggleBuddyCompText != null && completeText)
			s.buddyCompleteText = toggleBuddyCompText.isChecked();
		DefaultSettings.getInstance().update();
	}
	
	/**
	 * A one-time step tracked by the "upd_bat" flag in the global preferences. The flag is
	 * committed before the checks, so the step runs once even when it changes nothing. It turns on
	 * arrival texts only when buddy contact and arrival texts are offered and a buddy phone is
	 * already saved.
	 */
	private void SetBuddyArriveTextOnUpgrade()
	{
		String PREFS_BAT = "upd_bat";	
		try
		{ 
			final SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
			boolean bat = prefs.getBoolean(PREFS_BAT, false);
			if(!bat)
			{
				prefs.edit().putBoolean(PREFS_BAT, true).commit();
				if (SeldalioSharedApplication.getInstance().canContactBuddy())
				{
					Settings s = DefaultSettings.getInstance().getSettings();
					String bph = s.buddy_phone;
					if (bph != null && bph.length() > 0)
					{
						if (SeldalioSharedApplication.getInstance().buddyArriveText())
						{
							s.buddyArriveText = true;
							DefaultSettings.getInstance().update();
						}
					}
				}
			}
		}
	    catch (Exception e) {}
	}
	
	/**
	 * Called through the pager adapter's UpdatableFragment interface. It rebuilds the screen from
	 * the current application state, and any exception is swallowed.
	 */
	@Override
	public void update()
	{
		try
		{
			InitiliseControls();
		}
		catch (Exception e) {}
	}
}
