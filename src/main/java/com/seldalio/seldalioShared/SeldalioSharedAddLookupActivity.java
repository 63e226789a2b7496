/*
 * Address search screen. Each text change calls searchAndUpdateResults, which cancels any running
 * request and, for queries longer than two characters, sends a Search request through
 * JsonReqRespHandler. onTaskComplete parses the reply and either fills the list or shows an error.
 * Tapping a result that starts with a digit returns it at once. Any other result opens a dialog to
 * add a house number first, and the address is returned as JSON under "SEL_ADDRESS" with
 * RESULT_FIRST_USER. The back button returns RESULT_CANCELED. inProgress and jsonReq link the
 * sending side to the completion side.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedAddressListAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;

import java.util.List;

public class SeldalioSharedAddLookupActivity extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener,AdapterView.OnItemClickListener, SeldalioSharedEditDialog.EditDialogDoneListener {
	SeldalioSharedSaveCancelView viewSaveCancelTextSearch;
	EditText editAddSearchText;
	TextView tvAddLooupError;
	ProgressBar pbAddLookup;
	SeldalioSharedAddressListAdapter addListAdapter;
	ListView lvAddSearchResults;
	/**
	 * Only afterTextChanged acts, so each search reads the whole current text after an edit.
	 */
	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			searchAndUpdateResults();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// No action
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// No action	
		}
	};
	
	/**
	 * True from sendJSON until onTaskComplete or a cancel, so the next keystroke knows whether a
	 * request is still running.
	 */
	boolean inProgress = false;
	List<Address> addList = null;
	Address selectedAddress = null;
	/**
	 * Set true in onCreate when the launching intent has the key FAV_ADD_SEARCH, whatever its
	 * value.
	 */
	boolean favAddressSearch = false;
	JsonReqRespHandler jsonReq = null;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonBack) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	public void OnEditDialogDone(int id, String editValue, String notes,
			int position, int groupPosition) {
		// The address tapped in onItemClick, kept as a reply may replace addList while the dialog
		// is open.
		Address add = selectedAddress;
		
		// A null or empty entry returns the address unchanged; otherwise the entry goes in front,
		// so "12" and "Main Road" give "12 Main Road".
		if (editValue!=null && editValue.length()>0)
		add.address = editValue+" "+add.address;
		
		finishAndReturnAddress(add);		
	}	
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int position,
			long id) {
		if (addList!=null){
            String label= getString(R.string.add_house_number);
			// Kept in selectedAddress for OnEditDialogDone, which runs after the dialog closes.
			Address add = selectedAddress = addList.get(position);
			 // The pattern needs one or more digits at the start: "12 Main Road" is returned at
			 // once, while "Main Road" opens the house-number dialog.
			 if (add.address.matches("^\\d+.*")){
				finishAndReturnAddress(add);
				return;
			 }
			 
			SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(
					this,
					label,
					null, 
					position);
				
			edf.setClickListener(this);
			edf.show();			
		}
	}
	

	@Override
	public void onTaskComplete(String result) {		
		// Progress is cleared first, so a later keystroke does not try to cancel a finished
		// request.
		inProgress = false;
		pbAddLookup.setVisibility(View.INVISIBLE);
		
		LOG.i("Booker","Search Results :" + result);
				
		Search search = new Search();
		Object respObj = search.response(result);
		// addList is reset, so every non-success path leaves it null and onItemClick ignores taps.
		addList = null;

		// A null parse result is treated as a failed connection, not as an empty answer.
		if (respObj == null){
			lvAddSearchResults.setVisibility(View.INVISIBLE);
			tvAddLooupError.setText(R.string.conn_server_failed);
			tvAddLooupError.setVisibility(View.VISIBLE);						
		}
		else if (!search.isErrorObj(respObj)){
			search.resp =(Search.SearchResponse) respObj;
			if (search.resp.count == 0){
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLooupError.setText(R.string.no_results_found);
				tvAddLooupError.setVisibility(View.VISIBLE);						
			}
			else if (search.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT){
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLooupError.setText(R.string.too_many_results);
				tvAddLooupError.setVisibility(View.VISIBLE);			
			}
			else{
				tvAddLooupError.setVisibility(View.GONE);
				lvAddSearchResults.setVisibility(View.VISIBLE);
				addList = search.resp.match;
			}
		}
		else{
			lvAddSearchResults.setVisibility(View.INVISIBLE);
			// On an error reply the server's own error text is shown.
			tvAddLooupError.setText(((Verb.Error) respObj).error);
			tvAddLooupError.setVisibility(View.VISIBLE);
		}
		
		// The adapter is always updated, and gets null whenever there is no usable list.
		addListAdapter.setData(addList);			
	}	

	/**
	 * Serializes the Address to a JSON string with Gson and returns it under the "SEL_ADDRESS"
	 * extra with RESULT_FIRST_USER, which the caller must check for.
	 */
	private void finishAndReturnAddress(Address add){
		Gson gson = new Gson();
		String addStr = gson.toJson(add);
		Intent data = new Intent();
		data.putExtra("SEL_ADDRESS", addStr);
		setResult(RESULT_FIRST_USER,data);	
		LOG.i("Booker","Selected Address: " + add.address);
		finish();	
	}
	private void searchAndUpdateResults()
	{		
		String st = editAddSearchText.getText().toString().trim();
		// A running request is cancelled on any new text, so a slower reply to older text cannot
		// overwrite newer results.
		if (inProgress && jsonReq!=null){
			jsonReq.cancel(true);
			inProgress = false;
			pbAddLookup.setVisibility(View.INVISIBLE);
		}
		// Trimmed text of two characters or fewer clears the list and the error without a request:
		// "ab" sends nothing, "abc" searches.
		if (st.length() <=2){
			tvAddLooupError.setVisibility(View.GONE);
			addListAdapter.setData(null);
		}
		else{
			jsonReq	 = new JsonReqRespHandler(this);							
			LOG.i("Booker","Searching add : " +st);
			Search search = new Search();
			search.req.address = st;
			search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
			jsonReq.sendJSON(this,search,false,null);
			// inProgress is set only after the request is sent, so the next text change can cancel
			// it through jsonReq.
			inProgress = true;
			pbAddLookup.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addlookup);
		
		viewSaveCancelTextSearch = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelViewAddLookup);
		viewSaveCancelTextSearch.SetSubTitile(getString(R.string.address_lookup));
		viewSaveCancelTextSearch.SetClickListener(this);
		
		editAddSearchText = (EditText)findViewById(R.id.editAddLookupText);
		// Turns off keyboard suggestions, so each key press changes the text and triggers a
		// search.
		editAddSearchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editAddSearchText.addTextChangedListener(searchTextWatcher);
		editAddSearchText.requestFocus();
		
		tvAddLooupError = (TextView)findViewById(R.id.textViewAddLookupError);
		
		pbAddLookup = (ProgressBar)findViewById(R.id.progressBarAddLookup);
		// Tints the spinner red by multiplying its drawable's colours.
		pbAddLookup.getIndeterminateDrawable().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);

		addListAdapter  = new SeldalioSharedAddressListAdapter(this);
		lvAddSearchResults = (ListView)findViewById(R.id.listViewAddLookupResults);
		lvAddSearchResults.setAdapter(addListAdapter);
		
		lvAddSearchResults.setOnItemClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// Extras are optional; without them favAddressSearch stays false.
		if (extras!=null){
			if (extras.containsKey("FAV_ADD_SEARCH")){
				favAddressSearch = true;
			}
		}
	}		
}
