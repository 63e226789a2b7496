/*
 * Shows the vehicle types passed in VEH_TYPES and returns the chosen one. The selection starts
 * from SEL_VT. Tapping the selected row clears it, tapping another row selects it, and each tap
 * returns at once. setResultAndReturn puts SEL_VT in the result with code 0. When SAVEBACK (true
 * by default) is set, it first stores the choice as the default vehicle type, but the back key and
 * the save/cancel view clear that flag before returning.
 */
package com.seldalio.seldalioShared;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

public class SeldalioSharedVehTypeActivity extends ListActivity implements View.OnClickListener {
	SeldalioSharedSaveCancelView saveCancelVehType;
	List<String> vt=null;
	boolean saveOnBack;
	String selVT="";
	SeldalioSharedVehTypeExAdapter vehTypeExAdapter=null;
	public void onBackPressed() 
	{
		saveOnBack = false;
		setResultAndReturn();
	}
	public void onClick(View v) 
	{
		saveOnBack = false;
		setResultAndReturn();
	}
	private void saveDefaultVehType(){
		// A null or empty selection is stored as the any_vehicle string.
		if(selVT == null || (selVT!= null && selVT.length() == 0)) // nothing selected, then select the any vehicle.
			selVT = getString(R.string.any_vehicle);
		DefaultSettings.getInstance().getSettings().def_vehicle_type = selVT;
		DefaultSettings.getInstance().update();
	}
	private void setResultAndReturn()
	{
		Intent data =new Intent();
		// The extra is put before saveDefaultVehType runs, so the result carries the raw selection
		// even when an empty one is saved as any_vehicle.
		data.putExtra("SEL_VT", selVT);
		if(saveOnBack)
			saveDefaultVehType();
		setResult(0, data);
		finish();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehtype);
		// If reading the extras throws, the fields keep their defaults and the adapter may receive
		// a null list.
		try {
			vt=getIntent().getStringArrayListExtra("VEH_TYPES");
			selVT=getIntent().getStringExtra("SEL_VT");
			saveOnBack  = getIntent().getBooleanExtra("SAVEBACK", true);
		} catch (Exception e) {
		}
		
		saveCancelVehType = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVehType);
		saveCancelVehType.SetSubTitile(getString(R.string.vehicle_type));
		saveCancelVehType.SetClickListener(this);
		vehTypeExAdapter = new SeldalioSharedVehTypeExAdapter(this, vt);
		vehTypeExAdapter.setSelectedVehicleType(selVT);
		setListAdapter(vehTypeExAdapter);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// With no list the selection is left unchanged, but the tap still returns.
		if(vt!=null)
		{
			String temp =vt.get(position);
			if(temp.equalsIgnoreCase(selVT))
				selVT = "";
			else
				selVT=temp;
				
			vehTypeExAdapter.setSelectedVehicleType(selVT,false);
		}
		setResultAndReturn();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("SEL_VT", selVT);
		super.onSaveInstanceState(outState);
	}
	
	
}
