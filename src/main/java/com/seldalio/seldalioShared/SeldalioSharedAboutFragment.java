/*
 * Fragment for the About screen. onCreateView inflates the layout, reads contact strings from
 * resources and links from SeldalioSharedApplication, and hides any button whose value is empty.
 * It also registers the fragment as the click listener for every button it shows. onClick then
 * routes by view id to an email chooser, a phone call, a browser page or the social links. The
 * fields filled in onCreateView are read later in onClick and startWebsite, so clicks depend on
 * onCreateView having run.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;

public class SeldalioSharedAboutFragment extends SherlockFragment  implements View.OnClickListener{
	Button buttonPhone;
	Button buttonEmail;
	Button buttonWebsite;
	Button buttonTandC;
	Button buttonSeldalio;
	TextView tvVersion;

	ImageButton ibFaceBook;
	ImageButton ibTwitter;
	LinearLayout linAboutSocialNet;
	String emailId;
	String websiteId;
	String seldalioSiteId;
	String phoneNum;
	
	@Override
	public void onClick(View v) {
		// Dispatches on the tapped view's id; an id not listed here does nothing.
		int id = v.getId();
		if (id == R.id.buttonAboutSeldalio){
			startWebsite(seldalioSiteId);
		}
		else if (id == R.id.buttonAboutEmail)
		{
			Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailId });
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.company_name));
            startActivity(Intent.createChooser(i, ""));
		}
		else if (id == R.id.buttonAboutPhone)
		{
			// A call is tried only when the device reports SIP VoIP or telephony support;
			// otherwise the tap is ignored.
			if (getActivity().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_SIP_VOIP)
					|| getActivity().getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
				try{
					// Removes spaces and hyphens, so "01 234-567" becomes "01234567" before the
					// tel: URI is built, and stores the result back in phoneNum. Any exception
					// from this block is logged and swallowed.
					phoneNum =phoneNum.replaceAll(" ", "").replaceAll("-", "").trim();
					Intent callPhone = new Intent(Intent.ACTION_CALL);
					String url = "tel:"+phoneNum;
					callPhone.setData(Uri.parse(url));
					startActivity(callPhone);
				}
				catch(Exception e)
				{
					LOG.i("BOOKER", "Call phone failed"+e.getMessage());				
				}
			}
		}
		else if (id == R.id.buttonAboutWebsite){
			startWebsite(websiteId);
		}
		else if (id == R.id.buttonAboutTandC){
			// The terms link is read from the application again at click time, not cached from
			// onCreateView.
			String tandCLink = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
			startWebsite(tandCLink);
		}
		else if (id == R.id.imageButtonAboutFB){
			SeldalioSharedApplication.getInstance().openFaceBook();
		}
		else if (id == R.id.imageButtonAboutTW){
			SeldalioSharedApplication.getInstance().openTwitter();
		}
	}
	
	/**
	 * Prefers the application's customer phone number, falls back to the R.string.phone_num
	 * resource, and hides the button when both are empty. Any exception is ignored, which leaves
	 * the button as inflated. buttonPhone must be assigned before this runs.
	 */
	public void setCustomerPhone(){
		try
		{
			phoneNum = SeldalioSharedApplication.getInstance().customerPhoneNumber();
			if (phoneNum!=null && phoneNum.length()>0){
				String label =getString(R.string.phone)+": "+phoneNum;
				buttonPhone.setText(label);
			}
			else{
				// User default phone
				phoneNum = getString(R.string.phone_num);
				if (phoneNum!=null && phoneNum.length()>0){
					String label =getString(R.string.phone)+": "+phoneNum;
					buttonPhone.setText(label);
				}
				else
				{
					buttonPhone.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e)
		{
			// Assume that no phone included
		}
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View aboutView = inflater.inflate(R.layout.about, container,false);		
		// The text starts with a space, then the version label and the application's versionName;
		// it is final so the long-click listener can use it.
		final String version = " "+ getString(R.string.version) + SeldalioSharedApplication.getInstance().versionName();
		
		tvVersion = (TextView)aboutView.findViewById(R.id.textViewVersion);
		// A long press shows LIBRARY_VERSION in a toast, or the version text if it is null.
		// Returning false leaves the long click unconsumed.
		tvVersion.setOnLongClickListener(new View.OnLongClickListener() {		
			
			@Override
			public boolean onLongClick(View v) {
				try{
					Toast.makeText(SeldalioSharedAboutFragment.this.getActivity(),
							(SeldalioDefs.LIBRARY_VERSION==null)?version:SeldalioDefs.LIBRARY_VERSION, Toast.LENGTH_LONG).show();					
				}
				catch(Exception e){}
				return false;
			}
		});
		tvVersion.setText(version);
		
		emailId = getString(R.string.email_id);
		websiteId = getString(R.string.website_id);
		seldalioSiteId = getString(R.string.seldalio_website);		
		
		buttonPhone = (Button)aboutView.findViewById(R.id.buttonAboutPhone);
		buttonPhone.setOnClickListener(this);
		// Called only after buttonPhone is bound, because setCustomerPhone writes to it.
		setCustomerPhone();
				
		buttonEmail = (Button)aboutView.findViewById(R.id.buttonAboutEmail);
		buttonEmail.setOnClickListener(this);
		if (emailId!=null && emailId.length()>0){
			String label = getString(R.string.email)+": "+emailId;
			buttonEmail.setText(label);
		}
		else
		{
			buttonEmail.setVisibility(View.GONE);
		}
		
		buttonWebsite = (Button)aboutView.findViewById(R.id.buttonAboutWebsite);
		buttonWebsite.setOnClickListener(this);
		if (websiteId!=null && websiteId.length()>0){
			String label = "";
			if (websiteId.startsWith("http://"))
				label = websiteId.replace("http://", "");
			else if (websiteId.startsWith("https://"))
				label = websiteId.replace("https://", "");
			else
				label = websiteId;
			buttonWebsite.setText(label);
		}
		else
		{
			buttonWebsite.setVisibility(View.GONE);
		}
		
		buttonSeldalio = (Button)aboutView.findViewById(R.id.buttonAboutSeldalio);
		buttonSeldalio.setOnClickListener(this);
		if (seldalioSiteId!=null && seldalioSiteId.length()>0){
			String label = "";
			if (seldalioSiteId.startsWith("http://"))
				label = seldalioSiteId.replace("http://", "");
			else if (seldalioSiteId.startsWith("https://"))
				label = seldalioSiteId.replace("https://", "");
			else
				label = seldalioSiteId;
			// The Seldalio label gets the powered_by string and a line break in front of the site
			// text.
			label = getString(R.string.powered_by)+"\n" +label;
			buttonSeldalio.setText(label);
		}
		else
		{
			buttonSeldalio.setVisibility(View.GONE);
		}
		
		String tandCLink = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
		buttonTandC = (Button)aboutView.findViewById(R.id.buttonAboutTandC);

		// A link that is only whitespace counts as absent. The click listener is attached only
		// when the button is shown.
		if (tandCLink == null || tandCLink.trim().length() <= 0){
			buttonTandC.setVisibility(View.GONE);
		}
		else{
			buttonTandC.setVisibility(View.VISIBLE);
			buttonTandC.setOnClickListener(this);
		}
		
		linAboutSocialNet = (LinearLayout)aboutView.findViewById(R.id.linAboutSocialNet);
		Animation grow = AnimationUtils.loadAnimation(getActivity(), R.anim.growfrommiddle);
		ibFaceBook = (ImageButton)aboutView.findViewById(R.id.imageButtonAboutFB);
		ibFaceBook.setOnClickListener(this);
		ibTwitter = (ImageButton)aboutView.findViewById(R.id.imageButtonAboutTW);
		ibTwitter.setOnClickListener(this);
		// Visibility is set before the checks below, so only buttons with a link get the grow
		// animation.
		showHideFBTW();
		
		if (ibFaceBook.getVisibility() == View.VISIBLE){
			ibFaceBook.startAnimation(grow);
		}
		if (ibTwitter.getVisibility() == View.VISIBLE){
			ibTwitter.startAnimation(grow);
		}	
		
		return aboutView;
	}
	
	private void startWebsite(String site){
		try{
			if (!site.startsWith("http://") && !site.startsWith("https://")){
				site = "http://"+site;
			}
			
			Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
			startActivity(webPage);
		}
		catch(Exception e)	{}
	}
	
	private void showHideFBTW(){
		// Each social button is visible only when its link is non-null and non-empty.
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		ibFaceBook.setVisibility((link!=null && link.length()>0)?View.VISIBLE:View.GONE);

		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		ibTwitter.setVisibility((link!=null && link.length()>0)?View.VISIBLE:View.GONE);
	}
}
