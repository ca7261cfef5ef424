/*
 * Hosts the InboxFragment declared in its layout and hands it the patient profile ID from the
 * launching intent. createIntent builds the intent, start launches it, and onCreate sets the title
 * and then forwards the ID to the fragment.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

/**
 * The view for displaying the list of inbox messages for a particular profile.
 */
public class InboxActivity extends BaseToolbarActivity {
  private static final String PROFILE_ID_EXTRA = "rxpharmacy.inbox.PROFILE_ID";

  public static Intent createIntent(Activity activity, String patientProfileId) {
    if (TextUtils.isEmpty(patientProfileId) || activity == null) {
      // Returns null for an empty ID or null activity, so callers must check before starting it.
      return null;
    }

    Intent intent = new Intent(activity, InboxActivity.class);
    intent.putExtra(PROFILE_ID_EXTRA, patientProfileId);
    return intent;
  }

  /**
   * Launches the InboxActivity for a particular profile ID.
   *
   * @param patientProfileId Patient profile ID to retrieve conversations for.
   */
  public static void start(Activity activity, String patientProfileId) {
    Intent intent = createIntent(activity, patientProfileId);

    // Repeats the conditions createIntent checks; a null intent already covers them.
    if (TextUtils.isEmpty(patientProfileId) || activity == null || intent == null) {
      return;
    }

    activity.startActivity(intent);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_inbox;
  }

  private void passProfileToFragment() {
    Intent intent = getIntent();
    if (intent == null) {
      return;
    }

    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.inbox_frag);
    // Nothing is forwarded if the layout has no fragment with this ID or it is another type.
    if (!(fragment instanceof InboxFragment)) {
      return;
    }

    InboxFragment inboxFragment = (InboxFragment) fragment;
    // May be null when the extra is absent; it is passed on as is.
    String profileId = intent.getStringExtra(PROFILE_ID_EXTRA);
    inboxFragment.setProfileId(profileId);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActionBarTitle(R.string.messages_title);
    passProfileToFragment();
  }
}
