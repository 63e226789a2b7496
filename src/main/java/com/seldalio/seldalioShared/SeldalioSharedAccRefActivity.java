/*
 * Screen for editing the account references of the application's current job. onCreate binds four
 * fixed row slots and fills one slot per reference, in list order, with its label, value and a
 * mandatory hint. Both the back button and the system back press run setAccRefAndFinish. That
 * method copies each edited text back into the matching References object, sets the list on the
 * job and finishes, so leaving the screen always stores the edits. The layout offers four rows, so
 * the code expects at most four references.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.References;
import com.seldalio.job.Job;

import java.util.List;

public class SeldalioSharedAccRefActivity extends Activity implements View.OnClickListener{
	SeldalioSharedSaveCancelView viewSaveCancelAccRef;
	/**
	 * Slot i of each array serves accRefs.get(i).
	 */
	TextView[] tvAccRef = new TextView[4];
	EditText[] editAccRef = new EditText[4];
	LinearLayout[] linLayoutAccRef = new LinearLayout[4];
		
	List<References> accRefs = null;
	Job curJob = null;
	
	@Override
	public void onBackPressed() {
		setAccRefAndFinish();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonBack){
			setAccRefAndFinish();
		}
	}
	
	private void setAccRefAndFinish(){
		if (accRefs!=null){
			int totalAccRefs = accRefs.size();
			// Reads values back by the same index used to fill the rows in onCreate.
			for (int i=0;i<totalAccRefs;++i){
				References accRef = accRefs.get(i);
				accRef.refValue = editAccRef[i].getText().toString();
			}
		}
		
		// The References objects were changed in place above; this assigns the same list back to
		// the job.
		if (curJob!=null)
			curJob.references = accRefs;
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acref);
		viewSaveCancelAccRef = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelAccRefs);
		viewSaveCancelAccRef.SetSubTitile(getString(R.string.acc_refs));
		viewSaveCancelAccRef.SetClickListener(this);
		
		tvAccRef[0] = (TextView)findViewById(R.id.textViewAccRef1);
		tvAccRef[1] = (TextView)findViewById(R.id.textViewAccRef2);
		tvAccRef[2] = (TextView)findViewById(R.id.textViewAccRef3);
		tvAccRef[3] = (TextView)findViewById(R.id.textViewAccRef4);		
			
		editAccRef[0] = (EditText)findViewById(R.id.editAccRef1);
		editAccRef[1] = (EditText)findViewById(R.id.editAccRef2);
		editAccRef[2] = (EditText)findViewById(R.id.editAccRef3);
		editAccRef[3] = (EditText)findViewById(R.id.editAccRef4);			
		
		linLayoutAccRef[0] = (LinearLayout)findViewById(R.id.linLayoutAccRef1);
		linLayoutAccRef[1] = (LinearLayout)findViewById(R.id.linLayoutAccRef2);
		linLayoutAccRef[2] = (LinearLayout)findViewById(R.id.linLayoutAccRef3);
		linLayoutAccRef[3] = (LinearLayout)findViewById(R.id.linLayoutAccRef4);
		
		curJob = SeldalioSharedApplication.getInstance().currentJob();
		if (curJob!=null){
			accRefs = curJob.references;
			if (accRefs!=null){				
				int totalAccRefs  = accRefs.size();
				for (int i=0;i<totalAccRefs;++i){
					// Only rows with a reference are made visible; the others keep the layout's
					// own visibility.
					linLayoutAccRef[i].setVisibility(View.VISIBLE);
					References ref = accRefs.get(i);
					// Only mandatory references get the hint, and the text set next replaces it
					// whenever refValue is non-empty.
					if (ref.mandatory){
						editAccRef[i].setHint(R.string.mandatory);
					}
					
					editAccRef[i].setText(ref.refValue);
					tvAccRef[i].setText(ref.reference);
				}
			}			
		}
	}
}
