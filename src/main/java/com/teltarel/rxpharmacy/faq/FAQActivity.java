/*
 * Shows the FAQ topic rows and a contact button. Each row opens FAQDetailActivity with the title,
 * description and position of its FaqItem, and the button opens an email chooser whose body is a
 * diagnostics report. An RxDataLoader started in onCreate fills the pharmacy and account fields in
 * its finish callback, and the report reads those fields. Until the first load completes, the
 * report shows the user as a guest and leaves out the pharmacy identifier. The account-setup row
 * is hidden when the app configuration disables account setup.
 */
package com.teltarel.rxpharmacy.faq;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

/**
 * Activity listing the FAQ topics and a way to contact support.
 */
public class FAQActivity extends BaseToolbarActivity {

	private View setupAccountRow;

	private View addProfilesRow;

	private View addMedicationsRow;

	private View resetPasswordRow;

	private View deleteMedicationsRow;

	private View deleteProfilesRow;

	/**
	 * Set only by the loader callback; stays null until the first load finishes, or when the
	 * database has no pharmacy.
	 */
	private PharmacyInfo pharmacy;

	/**
	 * Null either before the load finishes or when no account is stored, and the diagnostics
	 * report treats both cases as a guest.
	 */
	private Account account;

	/**
	 * Builds plain-text lines of app and device details, adding the pharmacy identifier and
	 * account email only when those were loaded. For example, with no account loaded it ends with
	 * User State: Guest followed by blank lines.
	 */
	private String buildDiagnosticsReport() {
		final StringBuilder builder = new StringBuilder();

		builder.append( "RX API Version: " + getString( R.string.rx_api_version ) + "\n" );
		builder.append( "Package Name: com.teltarel.medicap\n" );
		builder.append( "Version Name: 3.9.0\n" );
		builder.append( "Build Number: 20201215\n" );
		builder.append( "Device Manufacturer: " + Build.MANUFACTURER + "\n" );
		builder.append( "Device Model: " + Build.MODEL + "\n" );
		builder.append( "Android OS Version: " + Build.VERSION.SDK_INT + "\n" );

		if ( pharmacy != null ) {
			builder.append( "Pharmacy Identifier: " + pharmacy.getIdentifier() + "\n" );
		}

		if ( account != null ) {
			builder.append( "Email: " + account.getEmail() + "\n" );
		}

		builder.append( "User State: " + ( account != null ? "Logged In" : "Guest" ) + "\n\n\n" );

		return builder.toString();
	}

	/**
	 * The chooser lets the user pick any app that handles ACTION_SEND for plain text. The
	 * recipient, a subject built from the app name and the report body go in as standard extras.
	 */
	private void sendSupportEmail() {
		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "text/plain" );
		emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{"help@support.example"} );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, String.format( "Android Support Inquiry | %s", getString( R.string.app_name ) ) );
		emailIntent.putExtra( Intent.EXTRA_TEXT, buildDiagnosticsReport() );
		startActivity( Intent.createChooser( emailIntent, getString( R.string.contact_us_send_email_chooser_title ) ) );
	}

	/**
	 * Looks up each row by id in the activity layout and ties it to one FaqItem; the contact
	 * button is kept only as a local because nothing else touches it.
	 */
	private void bindRows() {
		setupAccountRow = findViewById( R.id.setup_account_row );
		addProfilesRow = findViewById( R.id.add_profiles_row );
		addMedicationsRow = findViewById( R.id.add_medications_row );
		resetPasswordRow = findViewById( R.id.reset_password_row );
		deleteMedicationsRow = findViewById( R.id.delete_medications_row );
		deleteProfilesRow = findViewById( R.id.delete_profiles_row );

		View contactUsButton = findViewById( R.id.contact_us_button );

		// Only the setup row depends on configuration. Its click listener is still attached when
		// it is hidden, but a GONE view cannot be tapped.
		int setupAccountVisibility = AppConfig.getInstance().isAccountSetupDisabled() ? View.GONE : View.VISIBLE;
		setupAccountRow.setVisibility( setupAccountVisibility );

		setupAccountRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqSetupAccount );
			}
		} );

		addProfilesRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqAddProfiles );
			}
		} );

		addMedicationsRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqAddMedications );
			}
		} );

		resetPasswordRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqResetPassword );
			}
		} );

		deleteMedicationsRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqDeleteMedications );
			}
		} );

		deleteProfilesRow.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				openFaq( FaqItem.FaqDeleteProfiles );
			}
		} );

		contactUsButton.setOnClickListener( new View.OnClickListener() {

			@Override public void onClick(View v) {
				sendSupportEmail();
			}
		} );
	}

	/**
	 * The three extra keys must match the ones FAQDetailActivity reads. The position becomes its
	 * page-tracking type; for example, FaqResetPassword sends 3.
	 */
	private void openFaq(FaqItem faqItem) {
		Intent intent = new Intent( FAQActivity.this, FAQDetailActivity.class );
		intent.putExtra( "FAQ_TITLE", faqItem.getTitleRes() );
		intent.putExtra( "FAQ_DESCRIPTION", faqItem.getDescriptionRes() );
		intent.putExtra("EXTRA_FAQ_TYPE", faqItem.getPosition());
		startActivity( intent );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setActionBarTitle( R.string.faq_screen_title );
		toolbar.setNavigationIcon( R.drawable.vector_icon_back_arrow_white );

		toolbar.setNavigationOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		} );

		bindRows();

		// Load the pharmacy information
		getSupportLoaderManager().initLoader( 0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {

			// Uses the application context, so the loader does not hold on to this activity.
			@Override public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
				return new RxDataLoader( getApplicationContext() );
			}

			// A null result clears both fields. Otherwise they take whatever the load returned,
			// which can itself be null.
			@Override public void onLoadFinished(Loader<AccountLoadResult> cursorLoader, AccountLoadResult loadResult) {
				account = loadResult == null ? null : loadResult.getAccount();

				pharmacy = loadResult != null ? loadResult.getPharmacyInfo() : null;
			}

			@Override public void onLoaderReset(Loader<AccountLoadResult> cursorLoader) {
			}
		} );
	}

	@Override protected void onResume() {
		super.onResume();

		SnowplowAnalyticsTracker.getInstance().trackPageView( TrackingEvents.PageName.PAGE_FAQ );
	}

	@Override protected int getLayoutResource() {
		return R.layout.activity_faq;
	}

	/**
	 * Position values 0 to 5 line up with the cases in FAQDetailActivity's tracking switch, so a
	 * new item needs a matching case there or its page view goes untracked.
	 */
	public enum FaqItem {

		FaqSetupAccount(R.string.faq_setup_account_title, R.string.faq_setup_account_description, 0),

		FaqAddProfiles(R.string.faq_add_profiles_title, R.string.faq_add_profiles_description, 1),

		FaqAddMedications(R.string.faq_add_medications_title, R.string.faq_add_medications_description, 2),

		FaqResetPassword(R.string.faq_reset_password_title, R.string.faq_reset_password_description, 3),

		FaqDeleteMedications(R.string.faq_delete_medications_title, R.string.faq_delete_medications_description, 4),

		FaqDeleteProfiles(R.string.faq_delete_profiles_title, R.string.faq_delete_profiles_description, 5);

		private final int titleRes;

		private final int descriptionRes;

		private int position =  -1;

		FaqItem(int titleRes, int descriptionRes, int position) {
			this.titleRes = titleRes;
			this.descriptionRes = descriptionRes;
			this.position = position;
		}

		public int getDescriptionRes() {
			return descriptionRes;
		}

		public int getPosition() {
			return position;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}
}
