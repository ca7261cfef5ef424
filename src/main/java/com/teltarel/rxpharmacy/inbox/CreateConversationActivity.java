/*
 * Lets the user compose a new inbox conversation for one patient profile; start opens it with the
 * profile ID as an extra. onCreate reads that ID, starts a loader whose AccountLoadResult is kept
 * in accountData, and watches both text fields to retint the send button. Tapping send logs an
 * analytics event and calls sendConversation. That method needs the loaded account, a matching
 * patient profile with patient and location IDs, and a non-empty subject and message before it
 * queues a CreateConversationRequest. The spinner's visibility marks a request in flight; on
 * success the screen closes and opens the message list for the returned ID.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.CreateConversationRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.InboxMessageContext;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

public class CreateConversationActivity extends BaseToolbarActivity {
  /**
   * Key shared by start and readProfileIdExtra.
   */
  private static final String PROFILE_ID_EXTRA = "rxpharmacy.inbox.conversation.PROFILE_ID";

  private View sendButton;
  private EditText subjectInput;
  private EditText messageInput;
  private View loadingSpinner;

  /**
   * Read from the launching intent in onCreate; null when the intent has no such extra.
   */
  private String profileId;

  /**
   * Set only by the loader callback, so it stays null until the first load finishes and may also
   * be set to null by it.
   */
  private AccountLoadResult accountData;

  /**
   * @param profileId Profile ID associated with the new conversation.
   */
  public static void start(Activity activity, String profileId) {
    // An empty ID or null activity makes the call a no-op: the caller gets no error and no screen
    // opens.
    if (TextUtils.isEmpty(profileId) || activity == null) {
      return;
    }

    Intent intent = new Intent(activity, CreateConversationActivity.class);
    intent.putExtra(PROFILE_ID_EXTRA, profileId);
    activity.startActivity(intent);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_create_conversation;
  }

  private void setupToolbar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null) {
      return;
    }

    Drawable backIndicator = ResourcesCompat.getDrawable(
        getResources(),
        R.drawable.vector_icon_chevron_left_black,
        null
    );
    if (backIndicator == null) {
      return;
    }

    int whiteColor = getResources().getColor(android.R.color.white);
    // The drawable is wrapped so the tint also applies on older platform versions; if the action
    // bar or drawable is missing, the default indicator is kept and up navigation is not enabled.
    Drawable coloredBackIndicator = DrawableCompat.wrap(backIndicator);

    DrawableCompat.setTint(coloredBackIndicator, whiteColor);
    actionBar.setHomeAsUpIndicator(coloredBackIndicator);
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  private void bindViews() {
    sendButton = findViewById(R.id.send_button);
    subjectInput = findViewById(R.id.subject_input);
    messageInput = findViewById(R.id.message_input);
    loadingSpinner = findViewById(R.id.loading_spinner);

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Track the attempt to send the message.
        ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(profileId);
        LocationContext locationContext = new LocationContext();
        // If no profile matches, the event goes out with an empty location context, and it is
        // logged even when sendConversation later returns at one of its checks.
        PatientProfile patientProfile = CollectionUtils.findPatientProfile(accountData, profileId);
        if (patientProfile != null) {
         locationContext.setLocationId(patientProfile.getLocationId());
        }

        SnowplowAnalyticsTracker.getInstance()
            .trackUnstructuredWithContexts(TrackingEvents.ActionName.CREATE_CONVERSATION_SEND, profileContext,
                locationContext);

        sendConversation();
      }
    });
  }

  private void sendConversation() {
    // We can't send the conversation without an account.
    if (accountData == null) {
      return;
    }

    Account user = accountData.getAccount();
    PatientProfile patientProfile = CollectionUtils.findPatientProfile(accountData, this.profileId);
    // We can't send the conversation without a user or patient profile.
    if (user == null || patientProfile == null) {
      return;
    }

    // Both IDs come from the matched profile and feed the request and both tracking contexts.
    String patientId = patientProfile.getPatientId();
    String locationId = patientProfile.getLocationId();
    if (TextUtils.isEmpty(patientId) || TextUtils.isEmpty(locationId)) {
      return;
    }

    String subject = subjectInput.getText().toString();
    String message = messageInput.getText().toString();
    // Subject is checked first, so with both fields empty only the subject shows an error; text is
    // not trimmed, so a single space passes.
    if (TextUtils.isEmpty(subject)) {
      String error = getString(R.string.conversation_subject_empty);
      subjectInput.setError(error);
      return;
    }

    if (TextUtils.isEmpty(message)) {
      String error = getString(R.string.conversation_message_empty);
      messageInput.setError(error);
      return;
    }

    // Don't send if the loading spinner is still visible.
    if (loadingSpinner.getVisibility() == View.VISIBLE) {
      return;
    }

    // The spinner stays visible until hideLoading runs in a request callback, so a second tap
    // while the request is pending returns at the check above.
    loadingSpinner.setVisibility(View.VISIBLE);

    // create tracking event
    final ProfileContext profileContext = new ProfileContext();
    // This context carries the patient ID, while the click handler's context carries the profile
    // ID.
    profileContext.setProfileId(patientId);
    final LocationContext locationContext = new LocationContext();
    locationContext.setLocationId(locationId);
    // Holds no conversation ID until a successful response supplies one.
    final InboxMessageContext messageContext = new InboxMessageContext();

    CreateConversationRequest request = new CreateConversationRequest(this, user,
        patientId, locationId, subject, message, new BaseJsonRequest.ResponseListener<String>() {
      @Override
      public void onError(VolleyError error) {
        // Hiding the spinner first lets the user tap send again to retry.
        hideLoading();

        SnowplowAnalyticsTracker
            .getInstance()
            .trackActionStartWithContexts(TrackingEvents.TrackingEvent.CREATE_CONVERSATION, profileContext, locationContext, messageContext);

        // The user token expired, so no network error is shown.
        if (error instanceof RxUserTokenExpiredException) {
          return;
        }

        SnackbarUtils.showSnackbar(CreateConversationActivity.this, sendButton,
            R.string.create_conversation_network_error);
      }

      @Override
      public void onResponse(String response) {
        hideLoading();
        // The response string is taken as the new conversation's ID, both for tracking and for
        // opening the message list.
        messageContext.setConversationId(response);
        SnowplowAnalyticsTracker
            .getInstance()
            .trackActionEndWithContexts(TrackingEvents.TrackingEvent.CREATE_CONVERSATION, profileContext, locationContext, messageContext);

        // Finishing before the launch keeps this form out of the back stack, so back from the
        // message list does not return to it.
        finish();
        MessageListActivity.launch(CreateConversationActivity.this, response);
      }
    });

    // appContext comes from the base class; the queued request's callbacks drive the spinner and
    // navigation.
    RxRequestQueue.getInstance().addRequest(appContext, request);
  }

  private void updateSendButtonState() {
    int defaultColor = getResources().getColor(R.color.dodger_blue);
    Integer themeColor = ThemeColors.getInstance().getPrimaryColor();
    // Example: with no theme primary color, a filled subject and message give dodger_blue;
    // clearing the message switches to medium_gray. Only the tint changes, the button stays
    // clickable and sendConversation validates on its own.
    int tintColor = themeColor != null ? themeColor : defaultColor;

    String subject = subjectInput.getText().toString();
    String message = messageInput.getText().toString();
    if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
      tintColor = getResources().getColor(R.color.medium_gray);
    }

    sendButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
  }

  protected void hideLoading() {
    loadingSpinner.setVisibility(View.GONE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // bindViews must run before updateSendButtonState and the watchers below, which use the view
    // fields.
    setActionBarTitle(R.string.new_conversation_title);
    setupToolbar();
    bindViews();
    readProfileIdExtra();
    LoaderManager manager = getSupportLoaderManager();
    // Until onLoadFinished runs, accountData is null and sendConversation returns at its first
    // check.
    manager.initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
      @NonNull
      @Override
      public Loader<AccountLoadResult> onCreateLoader(int id, @Nullable Bundle args) {
        return new RxDataLoader(appContext);
      }

      @Override
      public void onLoadFinished(@NonNull Loader<AccountLoadResult> loader,
                                 @Nullable final AccountLoadResult data) {
        // Stored without checks, so a null result leaves sending blocked.
        accountData = data;
      }

      // Nothing is cleared on reset, so the last accountData stays in place.
      @Override
      public void onLoaderReset(@NonNull Loader<AccountLoadResult> loader) {
      }
    });

    // Sets the first tint; the watchers then refresh it on each edit of either field.
    updateSendButtonState();
    subjectInput.addTextChangedListener(new InputWatcher(subjectInput));
    messageInput.addTextChangedListener(new InputWatcher(messageInput));
  }

  private void readProfileIdExtra() {
    Intent intent = getIntent();
    // Without an intent, profileId keeps its previous value, null on first creation.
    if (intent == null) {
      return;
    }

    profileId = intent.getStringExtra(PROFILE_ID_EXTRA);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow just closes the screen.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // track view
    SnowplowAnalyticsTracker.getInstance()
        .trackPageView(TrackingEvents.PageName.PAGE_CREATE_CONVERSATION);
  }

  /**
   * One watcher per field, but each recomputes the tint from both fields, so which field changed
   * does not matter.
   */
  private class InputWatcher implements TextWatcher {
    private EditText watchedView;

    public InputWatcher(EditText view) {
      this.watchedView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // watchedView is used only for this null check; the tint depends on both fields, not on s.
      if (watchedView == null) {
        return;
      }

      updateSendButtonState();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  }
}
