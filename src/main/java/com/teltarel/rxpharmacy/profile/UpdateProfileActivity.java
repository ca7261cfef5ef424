/*
 * Edits an existing patient profile chosen by id and lets the user delete it. start() puts the id
 * into the intent, readProfileIdFromIntent reads it back, and loadProfile matches it against the
 * account's profiles, closing the screen if the id is empty or nothing matches. populateFields
 * then fills the form from the matched profile. Deleting goes from the delete button to a
 * confirmation dialog and then to a DeactivateProfileRequest on RxRequestQueue, and the screen
 * closes on success. Saving uses PatientProfileRequest, which is built without the Rx number.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.DeactivateProfileRequest;
import com.teltarel.rxpharmacy.network.NetworkUtils;
import com.teltarel.rxpharmacy.network.PatientProfileRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UserProfileRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.SeededProfileContext;

import java.util.ArrayList;

/**
 * An Activity that is used to update a patient profile.
 */
public class UpdateProfileActivity extends BaseProfileActivity {
	
	/**
	 * The profile matched in loadProfile. It is null before matching, when no account result is
	 * loaded, or when no profile has the wanted id.
	 */
	private PatientProfile profile;
	
	/**
	 * Read from the "rxpharmacy.profile.PROFILE_ID" extra, the same key that start() writes.
	 */
	private String profileId;
	
	/**
	 * The confirmation dialog currently shown. It is set to null when the user cancels or presses
	 * the negative button.
	 */
	private AlertDialog deleteDialog;

	private void setupDeleteButton() {
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
	}
	
	private void showDeleteDialog() {
		// Avoids building and showing a dialog on an activity that is already finishing.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteProfileDialog);
		builder.setTitle(R.string.delete_profile_title);
		builder.setMessage(R.string.delete_profile_message);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteProfile();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDialog = null;
			}
		});
		deleteDialog = builder.create();
		// A window feature must be requested before the dialog's content is shown, which is why
		// this call sits between create and show.
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deleteDialog = null;
			}
		});
		deleteDialog.show();
	}
	
	private void deleteProfile() {
		// The account result, its account and the matched profile must all be present. If any is
		// missing, the delete does nothing and no progress is shown.
		if (accountResult == null) {
			return;
		}
		Account account = accountResult.getAccount();
		if (account == null) {
			return;
		}
		PatientProfile profile = getProfile();
		if (profile == null) {
			return;
		}
		
		// The progress view is shown before the request is queued, and both callbacks hide it
		// again.
		progressView.setVisibility(View.VISIBLE);

		// These contexts are final so the anonymous listener can use them when the response
		// arrives.
		final ProfileContext profileContext = new ProfileContext();
		profileContext.setProfileId(profile.getProfileId());

		final LocationContext locationContext = new LocationContext();
		locationContext.setLocationId(profile.getLocationId());

		DeactivateProfileRequest request = new DeactivateProfileRequest(
				this, account, profile, new BaseJsonRequest.ResponseListener<Void>() {
			
			@Override
			public void onSuccess(Void response) {
				SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvents.TrackingEvent.DELETE_PROFILE, profileContext, locationContext);
				hideProgress();
				SnackbarUtils.showMessage(UpdateProfileActivity.this,
						R.string.delete_profile_success_message);
				// The success message is shown first, and then the edit screen closes because the
				// profile no longer exists.
				finish();
			}

			@Override
			public void onError(VolleyError error) {
				SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvents.TrackingEvent.DELETE_PROFILE, profileContext, locationContext);
				hideProgress();
				SnackbarUtils.showError(UpdateProfileActivity.this,
						progressView, R.string.delete_profile_error_message);
			}
			
		});
		
		// The request runs asynchronously, and one of the two listener callbacks handles the
		// outcome.
		RxRequestQueue.getInstance().addRequest(context, request);
	}
	
	@Override
	protected UserProfileRequest createRequest(Account account, PatientProfile profile,
											   String rxNumber,
											   BaseJsonRequest.ResponseListener<String> responseListener) {
		// Unlike add, the update request does not take the Rx number.
		return new PatientProfileRequest(this, account, profile, responseListener);
	}

	@Override
	protected void populateFields() {
		// The base fields are set first. If there is no account result or no matched profile,
		// nothing else is filled in.
		super.populateFields();
		if (accountResult == null) {
			return;
		}
		if (profile == null) {
			return;
		}
		nameField.setText(profile.getName());
		phoneField.setText(profile.getPhone());
		emailField.setText(profile.getEmail());
		String dateStr = profile.getBirthDate();
		// The birth date is parsed with the network date format and shown as month/day/year, so 4
		// March 1990 becomes 03/04/1990.
		String birthDateStr = DateFormat.format("MM/dd/yyyy",
				CollectionUtils.parseDate(NetworkUtils.createDateFormat(), dateStr)).toString();
		birthDateField.setText(birthDateStr);
		setConsentChecked(profile.hasConsent());
	}

	@Override
	protected void loadProfile() {
		super.loadProfile();
		
		// Without an account result the profile is cleared, but the screen stays open.
		if (accountResult == null) {
			profile = null;
			return;
		}
		
		ArrayList<PatientProfile> profiles = accountResult.getPatientProfiles();
		
		// A missing id or an empty profile list closes the screen at once.
		if (TextUtils.isEmpty(profileId) || CollectionUtils.isEmpty(profiles)) {
			finish();
			return;
		}
		
		profile = null;
		// The loop variable hides the field, so the match is stored through this.profile.
		for (PatientProfile profile : profiles) {
			if (profileId.equals(profile.getProfileId())) {
				this.profile = profile;
				break;
			}
		}
		
		// Closes the screen if no profile matched the id. The field is cleared before the search,
		// so an earlier match does not remain if the id is not found again.
		if (profile == null) {
			finish();
		}
	}
	
	@Override
	protected PatientProfile getProfile() {
		return profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		setupDeleteButton();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SnowplowAnalyticsTracker snowplowAnalyticsTracker = SnowplowAnalyticsTracker.getInstance();
		snowplowAnalyticsTracker.trackPageView(TrackingEvents.PageName.PAGE_EDIT_PROFILE);
	}

	@Override
	protected void trackStart(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext) {
		// Edit events pass only the profile and location contexts, and the seeded-profile context
		// is ignored.
		SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvents.TrackingEvent.EDIT_PROFILE, profileContext, locationContext);
	}

	@Override
	protected void trackEnd(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext) {
		SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvents.TrackingEvent.EDIT_PROFILE, profileContext, locationContext);
	}

	@Override
	protected void readProfileIdFromIntent() {
		super.readProfileIdFromIntent();
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		profileId = intent.getStringExtra("rxpharmacy.profile.PROFILE_ID");
	}

	@Override
	protected void onLocationUpdated(Location location) {
		super.onLocationUpdated(location);
	}

	public static void start(Activity activity, PatientProfile profile) {
		// Does nothing when the profile or activity is null. Only the profile id is passed, and
		// the edit screen looks the profile up again in the loaded account.
		if (profile == null) {
			return;
		}
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, UpdateProfileActivity.class);
		intent.putExtra("rxpharmacy.profile.PROFILE_ID", profile.getProfileId());
		activity.startActivity(intent);
	}

	@Override
	protected int getSaveButtonResId() {
		// The save button, error messages and title use update-specific strings, and the add
		// screen supplies its own.
		return R.string.save_changes;
	}

	@Override
	protected int getErrorResId() {
		return R.string.update_profile_error;
	}

	@Override
	protected int getNetworkErrorResId() {
		return R.string.update_profile_network_error;
	}

	@Override
	protected int getTitleResId() {
		return R.string.update_profile_title;
	}
}
