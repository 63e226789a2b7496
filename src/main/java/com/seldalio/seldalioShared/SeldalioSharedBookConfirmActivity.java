/*
 * Shows a review screen for the application's current job and, in booking mode, sends it as a
 * booking request whose reply arrives in onTaskComplete. onCreate picks the mode from the
 * launching intent and loads the job, then InitControls fills each section through the set*
 * helpers. A successful reply updates the shared job with price, job id and status, stores it in
 * JobBookings and opens SeldalioSharedBookedViewActivity, while an error reply shows an alert
 * instead. In view mode the same button opens the job's feedback link, or is hidden when there is
 * none.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Verb;

public class SeldalioSharedBookConfirmActivity extends SherlockFragmentActivity implements View.OnClickListener,
		AsyncTaskCompleteListener {
	TextView tvAdvSettings, tvPickup, tvDropoff, tvPickupTime, tvPayable, tvPayType, tvVehType, tvQuotation, tvAccRefs,
			tvViewBookingStatus, tvViewBookingRefNo;
	Button buttonBookJob;
	SeldalioSharedSaveCancelView viewSaveCancelBookJob;
	Job job;
	/**
	 * True when the screen only shows an earlier booking; set in onCreate and read by onClick and
	 * InitControls to choose between booking and feedback behaviour.
	 */
	boolean prevBookViewMode = false;
	LinearLayout linViewBookingStatus;
	LinearLayout linViewJobVia;
	TextView tvViewjobVia, tvLoyVoucher;
	View vLoyVoucher;
	/**
	 * Both set in InitControls from the job's review field and read by onClick; openFeedbackLink
	 * may rewrite feedbackUrl with a scheme prefix.
	 */
	boolean showFeedbackUrl = false;
	String feedbackUrl = null;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBack) {
			this.finish();
		} else if (id == R.id.buttonBookJob) {
			// In booking mode the job is wrapped in a Book request and sent, with this activity as
			// the listener, so the reply comes back through onTaskComplete.
			if (!this.prevBookViewMode) {
				// gotoHome only starts another activity, so a null job returns here.
				if (job == null) {
					gotoHome();
					return;
				}

				Book book = new Book();
				book.initReq(job, true);

				JsonReqRespHandler jsonReq;
				// Card payments use the three-argument handler with both flags set; every other
				// payment type uses the single-argument one.
				if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
					// Card payment
					jsonReq = new JsonReqRespHandler(this, true, true);
				} else {
					jsonReq = new JsonReqRespHandler(this);
				}

				jsonReq.sendJSON(this, book, getString(R.string.making_booking));
			}

			else {
				// Job is in rating mode
				if (showFeedbackUrl) {
					openFeedbackLink();
				}
			}
		} else if (id == R.id.TextViewViewJobVia) {
			showViaDialog();
		}
	}

	private void openFeedbackLink() {
		// Any exception from parsing the link or starting the viewer is caught and dropped, so a
		// bad link leaves the screen unchanged.
		try {
			if (!feedbackUrl.startsWith("http://") && !feedbackUrl.startsWith("https://"))
				feedbackUrl = "http://" + feedbackUrl;

			final Uri fbUri = Uri.parse(feedbackUrl);
			final Intent fb = new Intent(Intent.ACTION_VIEW, fbUri);
			fb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(fb);
		} catch (Exception e) {
		}
	}

	private void showViaDialog() {
		// The dialog lists the job's via addresses read-only, spans the screen width and closes on
		// a tap outside it.
		SeldalioSharedViaDialog viaDlg = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide, job);
		viaDlg.setCanceledOnTouchOutside(true);

		viaDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		viaDlg.setRowsEditable(false);
		viaDlg.show();
	}

	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Book :" + result);

		boolean error = false;
		String errorString = "";

		Book book = new Book();
		// The reply parses to null, an error object or a Book.BookResponse, and each branch below
		// sets priceAvailable and status on the shared job, which the booked screen reads next.
		Object obj = book.response(result);
		// A null reply does not set the error flag, so flow still reaches the booked screen, which
		// judges the outcome by the job id.
		if (obj == null) {
			job.priceAvailable = -1;
			job.jobStatus.status = SeldalioDefs.STATUS_UNKNOWN;
		} else if (book.isErrorObj(obj)) {
			job.priceAvailable = -1;
			job.jobStatus.status = -1;
			Verb.Error err = (Verb.Error) obj;
			job.error = err.error;
			error = true;
			errorString = err.error;
		} else {
			book.resp = (Book.BookResponse) obj;
			job.priceAvailable = book.resp.priceAvailable;
			job.price = book.resp.price;
			job.jobid = book.resp.jobID;
			job.jobStatus.status = SeldalioDefs.STATUS_WAITING;

			if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
				job.authorised = book.resp.authorised;
			}
		}

		if (error) {
			// With an empty error message from the reply, the alert falls back to the
			// unable-to-proceed text followed by the company name.
			if (errorString.length() == 0)
				errorString = (getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name));

			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, errorString,
					getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

			adf.show(getSupportFragmentManager(), null);
		} else {
			// Only a job whose status is not -1 is stored in JobBookings; the booked screen opens
			// either way.
			if (job.jobStatus.status != -1) {
				// Save the job
				LOG.i("Booker", "Booked Time :" + job.bookedTime);

				JobBookings.getInstance().insert(job);
			}

			Intent i = new Intent(this, SeldalioSharedBookedViewActivity.class);
			startActivity(i);
		}
	}

	private void gotoHome() {
		Intent i = new Intent(this.getApplicationContext(), SeldalioSharedActivity.class);
		// CLEAR_TOP brings back an existing SeldalioSharedActivity in the task by closing the
		// activities above it, and FRAG_POS_HOME travels under the SET_FRAG key.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_HOME);
		this.startActivity(i);
	}

	private void InitControls() {
		viewSaveCancelBookJob = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBookJob);
		viewSaveCancelBookJob.SetSubTitile(getString(R.string.review_confirm));
		viewSaveCancelBookJob.SetClickListener(this);
		tvPickupTime = (TextView) findViewById(R.id.TextViewPickupTime);
		tvPickup = (TextView) findViewById(R.id.TextViewPickup);
		tvDropoff = (TextView) findViewById(R.id.TextViewDropoff);
		tvPayType = (TextView) findViewById(R.id.TextViewPaytype);
		tvVehType = (TextView) findViewById(R.id.TextViewVehType);

		tvAdvSettings = (TextView) findViewById(R.id.TextViewAdvSettings);
		tvAccRefs = (TextView) findViewById(R.id.TextViewAccRefs);
		// Account references and the loyalty voucher start hidden; setLoyaltyVoucher shows the
		// voucher again when it applies, and nothing in this class shows the reference views
		// again.
		tvAccRefs.setVisibility(View.GONE);
		findViewById(R.id.viewAccRefs).setVisibility(View.GONE);

		buttonBookJob = (Button) findViewById(R.id.buttonBookJob);

		linViewBookingStatus = (LinearLayout) findViewById(R.id.linlayoutViewBookingStatus);
		tvViewBookingStatus = (TextView) findViewById(R.id.textViewViewBookingStatus);
		tvViewBookingRefNo = (TextView) findViewById(R.id.textViewViewBookingRefNo);

		linViewJobVia = (LinearLayout) findViewById(R.id.linViewJobVia);
		tvViewjobVia = (TextView) findViewById(R.id.TextViewViewJobVia);
		tvViewjobVia.setOnClickListener(this);

		tvLoyVoucher = (TextView) findViewById(R.id.textViewLoyaltyVoucher);
		vLoyVoucher = findViewById(R.id.viewDivLoyVou);
		tvLoyVoucher.setVisibility(View.GONE);
		vLoyVoucher.setVisibility(View.GONE);

		// The section helpers read fields of job without a null check, so they run only when a job
		// exists.
		if (job != null) {
			setPickupTime(prevBookViewMode);
			setPickup();
			setDropoff();
			setPaymentType();
			setVehType();
			setAdvSettings();
			setQuotation();
			showVia();
			setLoyaltyVoucher();
		}

		// View mode turns the book button into a feedback button when the job has a non-empty
		// review link, hides it otherwise, and shows the status and reference line.
		if (prevBookViewMode) {
			showFeedbackUrl = false;
			// With no job there is no feedback link, as with the block above and the status text
			// below.
			feedbackUrl = (job != null) ? job.review : null;

			if ((feedbackUrl != null) && (feedbackUrl.length() > 0)) {
				showFeedbackUrl = true;
				buttonBookJob.setText(R.string.job_feedback);
				buttonBookJob.setOnClickListener(this);
				buttonBookJob.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rate, 0, 0, 0);
			} else {
				buttonBookJob.setVisibility(View.GONE);
			}

			linViewBookingStatus.setVisibility(View.VISIBLE);

			viewSaveCancelBookJob.SetSubTitile(getString(R.string.view_booking));

			if (job != null) {
				tvViewBookingStatus.setText(getString(R.string.status) + " " + job.getStatusString(this));
				tvViewBookingRefNo.setText(getString(R.string.ref_num) + " " + job.jobid);
			}
		} else {
			buttonBookJob.setOnClickListener(this);
			buttonBookJob.setText(R.string.confirm_booking);
		}
	}

	private void setLoyaltyVoucher() {
		// The voucher row appears only when the application accepts vouchers and the job carries
		// one.
		if (SeldalioSharedApplication.getInstance().voucherAccepted() && (job.voucher != null)) {
			tvLoyVoucher.setVisibility(View.VISIBLE);
			vLoyVoucher.setVisibility(View.VISIBLE);
			tvLoyVoucher.setText(getString(R.string.loyalty_voucher) + "\n" + job.voucher);
		}
	}

	private void showVia() {
		if ((job == null) || (job.vias == null)) {
			linViewJobVia.setVisibility(View.GONE);
			return;
		}

		// The count less two gives the extra stops: 3 entries give 1, shown inline as the address
		// at index 1; 5 entries give 3, shown as a count with a right arrow; 2 or fewer hide the
		// row.
		int vc = job.vias.getCount();
		vc -= 2;
		if (vc > 0) {
			String bText = getString(R.string.via);
			boolean showArrow = false;
			if (vc == 1) {
				bText = bText + " " + job.vias.getAddress(1).toString();
			} else {
				bText = getString(R.string.via_addresses, vc);
				showArrow = true;
			}

			linViewJobVia.setVisibility(View.VISIBLE);

			tvViewjobVia.setText(bText);
			tvViewjobVia.setCompoundDrawablesWithIntrinsicBounds(R.drawable.via, 0,
					showArrow ? R.drawable.arrow_right : 0, 0);
		} else {
			linViewJobVia.setVisibility(View.GONE);
		}
	}

	private void setAdvSettings() {
		String txt = getString(R.string.adv_settings) + "\n";
		txt += (job.getFormattedAdvSettings(this));
		tvAdvSettings.setText(txt);
	}

	private void setDropoff() {
		String txt = job.dropoff.toString();
		// An empty drop-off address is shown as the no-drop-off text.
		if (txt.length() == 0) {
			txt = getString(R.string.no_dropoff_selected);
		}

		tvDropoff.setText(txt);
	}

	private void setPaymentType() {
		String txt = getString(R.string.method_of_payment) + "\n";

		// Account payment lists the account and references, card shows the masked number, expiry
		// and a charged note once authorised, and anything else shows cash.
		if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
			// Account
			txt += getString(R.string.account) + ": " + job.user.account + "\n";
			txt += (job.getFormattedReferences(this));
		} else if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
			// Card
			txt += getString(R.string.credit_card) + "\n";
			txt += job.card.getMaskedPan() + "\n" + job.card.expiry;
			if (job.authorised)
				txt += ("\n[ " + getString(R.string.card_charged) + " ]");
		} else {
			txt += getString(R.string.cash);
		}

		tvPayType.setText(txt);
	}

	private void setPickup() {
		String txt = job.pickup.toString();

		tvPickup.setText(txt);
	}

	private void setPickupTime(boolean prevBookingViewMode) {
		String pickupTime = job.getFormattedPickupTime(this);

		// In view mode a job with no stored pickup time shows its booked time instead.
		if ((job.pickuptime.length() == 0) && prevBookingViewMode) {
			pickupTime = job.bookedTime;
		}

		tvPickupTime.setText(pickupTime);
	}

	private void setQuotation() {
		// The quotation row appears only when quotes are supported and priceAvailable is not
		// negative; onTaskComplete sets -1 after a failed or empty reply, which keeps it hidden.
		if (SeldalioSharedApplication.getInstance().isQuoteSupported() && (job.priceAvailable >= 0)) {
			tvQuotation = (TextView) findViewById(R.id.TextViewQuotation);
			View vQuotation = findViewById(R.id.viewQuotation);
			vQuotation.setVisibility(View.VISIBLE);
			tvQuotation.setVisibility(View.VISIBLE);
			tvQuotation.setClickable(false);
			tvQuotation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sum, 0, 0, 0);
			String price = job.getFormattedPrice(this);

			// Any priceAvailable other than PRICE_ATLEAST and PRICE_EXACT keeps the
			// price-unavailable text.
			String priceStr = getString(R.string.price_unavailable);
			// 2: only a lower bound is known, 1: exact price
			if (job.priceAvailable == SeldalioDefs.PRICE_ATLEAST) {
				priceStr = getString(R.string.atleast) + " " + price;
			}
			if (job.priceAvailable == SeldalioDefs.PRICE_EXACT) {
				priceStr = price;
			}

			tvQuotation.setText(priceStr);
		}
	}

	private void setVehType() {
		String txt = getString(R.string.vehicle_type) + "\n" + job.vehicleType;
		tvVehType.setText(txt);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookview);

		prevBookViewMode = false;
		Bundle b = getIntent().getExtras();

		// Only the presence of PREV_BOOK_VIEW_MODE counts; its value is never read.
		if (b != null) {
			if (b.containsKey("PREV_BOOK_VIEW_MODE"))
				prevBookViewMode = true;
		}

		job = SeldalioSharedApplication.getInstance().currentJob();

		// InitControls still runs after gotoHome, so it must cope with a null job.
		if (job == null)
			gotoHome();

		InitControls();
	}
}
