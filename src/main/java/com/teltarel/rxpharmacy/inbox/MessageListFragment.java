/*
 * Shows one conversation's messages from a local cursor, keeps it current with server fetches, and
 * sends text and single-image messages. setConversation stores the conversation id and restarts
 * the loaders that read the conversation and its messages. An account loader supplies the account
 * that every network request needs. fetchMessages, driven by the scroll listener, a 10-second poll
 * and send results, posts a request and then marks messages viewed, while the adapter is fed only
 * by the message loader's cursor. An image is copied or captured into one reused file, previewed
 * through Glide, and uploaded from sendText. setConversation with a new id touches the adapter, so
 * it must run after the view exists.
 */
package com.teltarel.rxpharmacy.inbox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.barcode.camera.CameraPermissions;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.MessageBinding;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.GlideApp;
import com.teltarel.rxpharmacy.db.loader.AccountLoader;
import com.teltarel.rxpharmacy.db.loader.ConversationLoader;
import com.teltarel.rxpharmacy.db.loader.MessageListLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.CreateMessageRequest;
import com.teltarel.rxpharmacy.network.GetMessagesRequest;
import com.teltarel.rxpharmacy.network.MessageAttachmentUpload;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UpdateMessageViewedRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.InboxMessageContext;
import com.teltarel.rxpharmacy.tracking.events.InboxPushContext;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows the message thread of a patient and lets the user send text and image messages.
 */
public class MessageListFragment extends Fragment {

    /**
     * Request code checked in onRequestPermissionsResult so results for other requests go to the
     * superclass.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 2;
    /**
     * Request codes that onActivityResult uses to tell a picked image from a camera capture.
     */
    private static final int REQUEST_IMAGE_SELECT = 33;
    private static final int REQUEST_IMAGE_CAPTURE = 34;

    /**
     * True only after Glide has delivered the preview, so sendText uploads only an image that
     * actually decoded. Cleared when a preview load starts or fails, on cancel, and after a
     * successful upload.
     */
    private boolean attachmentReady = false;
    /**
     * Set whenever the attachment file is recreated. Every image reuses the same path, so a new
     * load must skip Glide's memory cache or it would show the previous image.
     */
    private boolean attachmentPendingLoad = false;
    /**
     * Absolute path of the single attachment file, shared by the preview and the upload. Empty
     * until the first image is chosen or captured.
     */
    private String attachmentPath;
    private RecyclerView messageList;
    private MessageListAdapter messageAdapter;
    private View loadingSpinner;
    private EditText messageInput;
    private View sendButton;
    private View addImageButton;
    private View imagePreviewContainer;
    private ImageView imagePreview;
    private View cancelAttachButton;
    private FrameLayout imagePreviewHolder;
    private View imageSendingContainer;

    /**
     * Allows only one message fetch at a time. Both request callbacks clear it, and onCreateView
     * resets it for a new view.
     */
    private boolean fetchInProgress;
    /**
     * Set before a send. The next message cursor delivered by the loader consumes it and scrolls
     * to the last item; send and fetch errors clear it.
     */
    private boolean scrollToBottomPending = false;

    private String conversationId;
    private String defaultTitle;
    private Account account;
    private Conversation conversation;
    private PatientProfile patientProfile;

    /**
     * Single-thread scheduler for the periodic poll. It lives from onActivityCreated to onDestroy.
     */
    private ScheduledThreadPoolExecutor refreshExecutor;

    private Context appContext;
    /**
     * Paging state shared by spinner fetches, so each scroll to the top asks for the next older
     * page. Replaced after an attachment upload so the following fetch starts from the newest
     * page.
     */
    private InboxPaging messagePager;

    private ProfileContext profileTracking;
    private LocationContext locationTracking;
    private InboxMessageContext messageTracking;
    /**
     * Set on attach and on each resume, cleared once the conversation view event has been sent.
     */
    private boolean trackingPending;

    private View sendContainer;

    /**
     * The tracking contexts are created here because setConversation writes into messageTracking
     * and may be called before the view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.appContext = context.getApplicationContext();
        profileTracking = new ProfileContext();
        locationTracking = new LocationContext();
        messageTracking = new InboxMessageContext();
        trackingPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.fragment_message_list, container, false);

        // Each new view starts paging from the first page again.
        messagePager = new InboxPaging();

        bindViews(layout);

        fetchInProgress = false;

        return layout;
    }

    /**
     * Looks up every view, sets up the list and wires the click and scroll handlers. The send,
     * attachment and fetch methods rely on the fields set here.
     */
    private void bindViews(View layout) {
        if (layout == null) return;

        messageList = layout.findViewById(R.id.message_list);
        View emptyState = layout.findViewById(R.id.empty_state);
        loadingSpinner = layout.findViewById(R.id.loading_spinner);
        messageInput = layout.findViewById(R.id.message_input);
        sendButton = layout.findViewById(R.id.send_button);
        addImageButton = layout.findViewById(R.id.add_image_button);
        imagePreviewContainer = layout.findViewById(R.id.image_preview_container);
        imagePreview = layout.findViewById(R.id.image_preview);
        cancelAttachButton = layout.findViewById(R.id.cancel_attach_button);
        imagePreviewHolder = layout.findViewById(R.id.image_preview_holder);
        imageSendingContainer = layout.findViewById(R.id.image_sending_container);
        sendContainer = layout.findViewById(R.id.send_container);

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext, RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short thread against the bottom, next to the input,
        // instead of at the top of the list.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        messageAdapter = new MessageListAdapter();
        messageList.setAdapter(messageAdapter);

        // An empty listener makes the container clickable, so taps on its empty area are consumed
        // and do not reach views beneath it.
        sendContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                        ActionName.SEND_BUTTON, profileTracking, locationTracking, messageTracking,
                        SnowplowAnalyticsTracker.getInstance().createInboxPushContext());
                sendText();
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                        ActionName.ADD_IMAGE, profileTracking, locationTracking, messageTracking);
                showImageOptions();
            }
        });

        cancelAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                        ActionName.CANCEL_ATTACHMENT, profileTracking, locationTracking, messageTracking);
                // Only the flag and the preview are reset here. The file stays on disk until the
                // next createAttachmentFile deletes it.
                attachmentReady = false;
                imagePreviewContainer.setVisibility(View.GONE);
            }
        });

        // Fires on every scroll state change while the list is at its top, for example when a
        // fling ends there. Each call asks for the next older page, and fetchInProgress drops
        // calls while one is running.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (!recyclerView.canScrollVertically(-1)) {
                    refreshMessages();
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader ids 13, 10 and 12 must stay distinct within this fragment's loader manager; 10
        // and 12 are restarted by the same ids in restartLoaders.
        getLoaderManager().initLoader(13, null, new LoaderManager.LoaderCallbacks<Account>() {
            @Override
            public Loader<Account> onCreateLoader(int i, Bundle bundle) {
                return new AccountLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<Account> loader, Account loadedAccount) {
                // A change counts only when the new id is non-null and differs. For example, null
                // to a1 is a change and fetches; a1 to a1 is not; a1 to null is not, although the
                // account field still becomes null and blocks later fetches.
                String lastAccountId = account == null ? null : account.getAccountId();
                String newAccountId = loadedAccount == null ? null : loadedAccount.getAccountId();
                boolean accountChanged =
                        newAccountId != null ? !newAccountId.equals(lastAccountId) : false;

                account = loadedAccount;
                messageAdapter.setAccount(account);

                if (accountChanged) {
                    // Fetching needs the account; until it arrives, fetchMessages returns early,
                    // so this is the first real fetch for a conversation set earlier.
                    refreshMessages();
                }
            }

            @Override
            public void onLoaderReset(Loader<Account> loader) {
                // Nothing to do.
            }
        });

        // Both loaders read conversationId when they are created, so they return nothing useful
        // until setConversation has run and restarted them.
        getLoaderManager().initLoader(10, null, threadLoaderCallbacks);
        getLoaderManager().initLoader(12, null, messageLoaderCallbacks);
        // The polling executor is created here and shut down in onDestroy; a second start without
        // shutdown would leave the old executor running.
        startPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-arms the conversation view event so it is sent again each time this screen comes
        // back, once the patient profile is known.
        trackingPending = true;
        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MESSAGE_LIST);
    }

    @Override
    public void onDestroy() {
        // Stopping the executor ends polling. Requests already queued still call back into this
        // fragment.
        super.onDestroy();

        if (refreshExecutor != null) refreshExecutor.shutdown();
    }

    /**
     * Receives the conversation and its patient profile. It fills the tracking ids, the adapter's
     * store id and the title, and may send the pending view event.
     */
    LoaderManager.LoaderCallbacks<MessageBinding> threadLoaderCallbacks = new LoaderManager.LoaderCallbacks<MessageBinding>() {
        @Override
        public Loader<MessageBinding> onCreateLoader(int id, Bundle args) {
            // The id is captured when the loader is built, which is why a new conversation needs
            // restartLoaders.
            return new ConversationLoader(appContext, conversationId);
        }

        @Override
        public void onLoadFinished(Loader<MessageBinding> loader, MessageBinding data) {
            // The binding carries the conversation and its patient profile; either may be null.
            conversation = data.getConversation();

            String storeId = null;
            patientProfile = data.getProfile();

            if (patientProfile != null) {
                storeId = patientProfile.getStoreId();
                profileTracking.setProfileId(patientProfile.getProfileId());
                locationTracking.setLocationId(storeId);
            }

            // Passes null when there is no patient profile, so the adapter never keeps a store id
            // from the previous conversation.
            messageAdapter.setStoreId(storeId);

            sendPendingTrackingEvent();

            // A null conversation passes a null title, so updateTitle falls back to the default
            // title.
            String title = conversation == null ?  null : conversation.getTitle();
            updateTitle(title);
        }

        @Override
        public void onLoaderReset(Loader<MessageBinding> loader) {
            // Nothing to do.
        }
    };

    /**
     * Sets the action bar title. It does nothing unless the host is an AppCompatActivity that has
     * a support action bar.
     */
    private void updateTitle(String title) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof androidx.appcompat.app.AppCompatActivity)) return;

        androidx.appcompat.app.AppCompatActivity resourceActivity =
                (androidx.appcompat.app.AppCompatActivity)activity;

        androidx.appcompat.app.ActionBar actionBar = resourceActivity.getSupportActionBar();

        if (actionBar == null) return;

        // Falls back first to the title given in setConversation, then to the fixed string resource
        // when both are empty.
        if (TextUtils.isEmpty(title)) title = defaultTitle;

        if (TextUtils.isEmpty(title)) {
            actionBar.setTitle(R.string.messages_title);
        } else {
            actionBar.setTitle(title);
        }
    }

    /**
     * Feeds the message cursor to the adapter. Any loaded cursor, whether from a local change or a
     * fetch that updated the data, may trigger the pending scroll.
     */
    LoaderManager.LoaderCallbacks<Cursor> messageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MessageListLoader(appContext, conversationId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            messageAdapter.swapCursor(data);

            // The scroll runs only after the adapter holds the new cursor, so the item count
            // includes the newly sent message.
            if (scrollToBottomPending) scrollToBottom();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor before the loader closes it, so the adapter never reads a closed
            // cursor.
            messageAdapter.swapCursor(null);
        }
    };

    /**
     * Sends the conversation view analytics event with the current profile, location and message
     * contexts.
     */
    private void sendPendingTrackingEvent() {
        // Waits until the patient profile exists so the event carries the profile and store ids;
        // trackingPending keeps it to once per resume.
        if (!trackingPending || patientProfile == null) return;

        SnowplowAnalyticsTracker.getInstance().trackStructuredWithContexts(ConversationAction.VIEW,
                SnowplowAnalyticsTracker.getInstance().createInboxPushContext(), profileTracking, locationTracking, messageTracking);
        // Cleared only after sending, so a load before the patient profile is present leaves the
        // event armed for the next load.
        trackingPending = false;
    }

    /**
     * Resets the title to its fallbacks and empties the list. This runs while the new loaders have
     * not yet delivered.
     */
    private void clearMessages() {
        updateTitle(null);
        messageAdapter.swapCursor(null);
    }

    /**
     * Opens a chooser for any image content. The picked Uri comes back in onActivityResult as
     * REQUEST_IMAGE_SELECT.
     */
    private void openImagePicker() {

        Intent intentSelect = new Intent(Intent.ACTION_GET_CONTENT, null);
        intentSelect.setType("image/*");

        startActivityForResult(
                Intent.createChooser(intentSelect, null),
                REQUEST_IMAGE_SELECT
        );
    }

    /**
     * Launches the camera when permission is granted; otherwise it asks for permission, and a
     * granted result calls this method again. If no app can take pictures, nothing happens.
     */
    private void launchCamera() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (intentCapture.resolveActivity(activity.getPackageManager()) != null) {

            // Creating the file first deletes any earlier image and marks the next preview load to
            // skip the memory cache.
            File attachmentFile = createAttachmentFile();

            // The camera app writes through a content Uri. The authority string must match a
            // FileProvider declared by this app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(appContext,
                    "com.teltarel.medicap.fileprovider", attachmentFile);
            intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(intentCapture, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Asks directly the first time. After an earlier denial it shows a snackbar whose action
     * repeats the request.
     */
    private void requestCameraPermission() {
        if (getActivity() == null) return;

        final String[] permissions = new String[] {Manifest.permission.CAMERA};

        // If the user has denied permission before, show the rationale to them first.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

            requestPermissions(permissions, PERMISSIONS_REQUEST_CAMERA);
        } else {

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() == null) return;

                    requestPermissions(permissions, PERMISSIONS_REQUEST_CAMERA);
                }
            };

            // The loading spinner serves only as the view the snackbar attaches to.
            SnackbarUtils.showMessageWithAction(getActivity(), loadingSpinner, R.string.inbox_camera_permission_rationale, listener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        };

        // An empty result array means the request was interrupted, and it is treated like a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            // Camera permission was not granted.
            // Show a dialog that explains why image capture needs it.

            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity == null) return;

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                    activity, android.R.style.Theme_Material_Light_Dialog);

            builder.setTitle(R.string.camera_permission_rejected_dialog_title);
            builder.setMessage(R.string.inbox_camera_permission_rationale);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            
            Dialog dialog = builder.create();
            // The builder already set a title, so this removes only the window's own title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                }
            });

            dialog.show();
        }
    }

    /**
     * Handles both image sources. Each one ends in loadAttachmentPreview, which decides whether an
     * image is ready to send.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            
            
            case REQUEST_IMAGE_CAPTURE: {

                // The capture result carries no data because the camera wrote straight to the
                // EXTRA_OUTPUT file. Only a cancel is skipped, and the file was already deleted
                // when the capture began.
                if (resultCode == Activity.RESULT_CANCELED) {

                } else {

                    loadAttachmentPreview();
                }

                break;
            }
            case REQUEST_IMAGE_SELECT: {
                
                // A picker result without data returns before the result code is checked, so
                // nothing is previewed.
                if (data == null) return;

                if (resultCode == Activity.RESULT_OK) {

                    Uri inputUri = data.getData();
                    copyAttachment(inputUri);
                }

                break;
            }
        }
    }

    /**
     * Copies the picked content into the app's own attachment file, so preview and upload both
     * work from a plain file path.
     */
    private void copyAttachment(Uri inputUri) {

        File attachmentFile = createAttachmentFile();

        try (InputStream inputStream = appContext.getContentResolver().openInputStream(inputUri);
             FileOutputStream outputStream = new FileOutputStream(attachmentFile)) {

            // On IOException the streams are still closed. The preview is still attempted; a partial
            // or empty file shows up as a load failure, which hides the preview.
            copyStream(inputStream, outputStream);
        } catch (IOException e) {
            // The snackbar needs an activity, passed here as returned by getActivity().
            SnackbarUtils.showMessage(getActivity(), loadingSpinner, R.string.image_transfer_error);
        }

        loadAttachmentPreview();
    }

    /**
     * Every image goes to one fixed name in the app's external pictures folder, so each new image
     * replaces the last. mkdirs covers the first use, and delete keeps a failed capture or copy
     * from showing the old image.
     */
    private File createAttachmentFile() {
        // Create an image file name
        File attachmentFile = new File(
                appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "attachment_file");

        attachmentFile.getParentFile().mkdirs();
        attachmentFile.delete();
        attachmentPendingLoad = true;

        attachmentPath = attachmentFile.getAbsolutePath();

        return attachmentFile;
    }

    /**
     * Decodes the attachment file into the preview. Glide's callbacks alone decide whether the
     * attachment becomes sendable.
     */
    private void loadAttachmentPreview() {

        attachmentReady = false;
        if (TextUtils.isEmpty(attachmentPath)) return;

        // INVISIBLE rather than GONE keeps the container laid out while Glide loads. The listener
        // then shows it or removes it.
        imagePreviewContainer.setVisibility(View.INVISIBLE);

        // The disk cache is off because the file at this path is rewritten for each image.
        GlideApp.with(appContext).load(attachmentPath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(attachmentPendingLoad)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                     boolean isFirstResource) {
                        imagePreview.setBackground(null);
                        attachmentReady = false;
                        imagePreviewContainer.setVisibility(View.GONE);

                        // Returning false lets Glide carry on with its normal handling of the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target,
                                     com.bumptech.glide.load.DataSource dataSource,
                                     boolean isFirstResource) {
                        attachmentReady = true;
                        imagePreviewContainer.setVisibility(View.VISIBLE);

                        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_INBOX_ATTACHMENT_SEND_PREVIEW);

                        return false;
                    }
                })
                .into(imagePreview);

        // Cleared as soon as the request is started, so only the first load after a new file skips
        // the memory cache.
        attachmentPendingLoad = false;
    }

    /**
     * Copies in 1024-byte chunks until end of stream. A null stream writes nothing and leaves an
     * empty file, which then fails to preview.
     */
    private void copyStream(InputStream is, OutputStream os)
            throws IOException {

        if (is == null || os == null) return;

        byte[] readBuffer = new byte[1024];
        int bytesRead = 0;

        while((bytesRead = is.read(readBuffer)) != -1) {

            os.write(readBuffer, 0, bytesRead);
        }
    }

    protected void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * The first poll runs 10 seconds after start, and each later one 10 seconds after the previous
     * run ends. The fetch is posted to the UI thread because it touches views and fields shared
     * with the UI.
     */
    private void startPolling() {
        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        refreshExecutor.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {

                final Activity activity = getActivity();
                if (activity == null) {
                    // A detached fragment stops its own polling, so a lost onDestroy call does not leave
                    // the thread polling for ever.
                    if (refreshExecutor != null) refreshExecutor.shutdown();
                    return;
                };

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls run without the spinner and always ask for the newest page.
                        fetchMessages(false);
                    }
                });
            }

        }, 10L, 10L, TimeUnit.SECONDS);
    }

    /**
     * A user-driven fetch: it shows the spinner and advances the shared pager.
     */
    private void refreshMessages() {
        fetchMessages(true);
    }

    /**
     * Posts a message request once the activity, account and conversation id are all present.
     * Success marks messages viewed using the response string; the list itself changes only
     * through the message loader's cursor.
     */
    private void fetchMessages(boolean showSpinner) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null || account == null || conversationId == null) return;

        // A fetch that arrives while another runs is dropped, not queued. For example, a poll
        // during a scroll fetch does nothing.
        if (fetchInProgress) return;
        fetchInProgress = true;

        if (showSpinner) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // A poll asks for the newest page, where new replies arrive; the other fetches walk back
        // through older pages with the shared pager.
        InboxPaging paging = showSpinner ? messagePager : new InboxPaging();
        GetMessagesRequest request = new GetMessagesRequest(activity, account, conversationId, paging,
                new BaseJsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        fetchInProgress = false;
                        hideLoading();
                        // Only errors cancel the pending scroll. On success the flag waits for the
                        // next cursor.
                        scrollToBottomPending = false;
                    }

                    @Override
                    public void onSuccess(String response) {
                        fetchInProgress = false;
                        hideLoading();
                        markMessagesViewed(response);
                    }
                });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void restartLoaders() {
        // restartLoader-style ids matching onActivityCreated, so the thread and message queries are rebuilt with
        // the new conversationId.
        getLoaderManager().restartLoader(10, null, threadLoaderCallbacks);
        getLoaderManager().restartLoader(12, null, messageLoaderCallbacks);
    }

    /**
     * When an image is ready, its upload starts first. The text is then sent on its own if the
     * remaining checks pass, so a send with only an image and empty text stops after starting the
     * upload.
     */
    private void sendText() {

        if (attachmentReady) {
            sendAttachment();
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (activity == null || account == null || conversationId == null || conversation == null) return;

        final String profileId = conversation.getProfileId();
        final String messageText = messageInput.getText().toString();

        if (TextUtils.isEmpty(profileId) || TextUtils.isEmpty(messageText)) return;

        // The visible spinner also serves as an in-flight marker. A tap while a send or a spinner
        // fetch is running is ignored.
        if (loadingSpinner.getVisibility() == View.VISIBLE) return;

        loadingSpinner.setVisibility(View.VISIBLE);

        // Fresh contexts built per send keep the callbacks reporting this send's ids, even if the
        // conversation changes before the response.
        final LocationContext location = new LocationContext();
        final ProfileContext profile = new ProfileContext();

        profile.setProfileId(profileId);

        final InboxPushContext pushContext = SnowplowAnalyticsTracker.getInstance().createInboxPushContext();
        final InboxMessageContext messageContext = new InboxMessageContext();
        messageContext.setConversationId(conversationId);

        if (patientProfile != null) {
            location.setLocationId(patientProfile.getStoreId());
        }

        // Set before the request so the cursor load caused by the new message scrolls to it.
        scrollToBottomPending = true;
        CreateMessageRequest request = new CreateMessageRequest(activity, account, conversationId,
                profileId, messageText,
                new BaseJsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        hideLoading();
                        // undo optimistic scrolling
                        scrollToBottomPending = false;
                        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvent.SEND_MESSAGE, location, profile, pushContext, messageContext);
                        showSendFailure();
                    }

                    @Override
                    public void onSuccess(String response) {
                        hideLoading();
                        // The input is cleared only on success, so a failed message stays typed
                        // for another try.
                        messageInput.setText("");
                        messageContext.setMessageId(response);
                        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.SEND_MESSAGE, location, profile, pushContext, messageContext);
                    }
                });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Scrolls to the last adapter position. For example, with 5 messages it scrolls to index 4,
     * and it clears the pending flag either way.
     */
    private void scrollToBottom() {
        scrollToBottomPending = false;
        int msgCount = messageAdapter.getItemCount();

        messageList.scrollToPosition(msgCount - 1);
    }

    /**
     * Uploads the previewed file through MessageAttachmentUpload instead of the request queue. The
     * visible sending overlay blocks a second upload until this one reports back.
     */
    private void sendAttachment() {
        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (activity == null || account == null || TextUtils.isEmpty(conversationId) ||
                !attachmentReady || conversation == null) return;

        if (imageSendingContainer.getVisibility() == View.VISIBLE) return;
        // Send the attachment.
        showSendingOverlay();

        final ProfileContext profile = new ProfileContext();
        profile.setProfileId(conversation.getProfileId());

        final LocationContext location = new LocationContext();
        final InboxPushContext pushContext = SnowplowAnalyticsTracker.getInstance().createInboxPushContext();
        final InboxMessageContext messageContext = new InboxMessageContext();
        messageContext.setConversationId(conversationId);

        if (patientProfile != null ) location.setLocationId(patientProfile.getStoreId());

        scrollToBottomPending = true;

        // The upload reads the same reused file the preview showed.
        File attachment = new File(attachmentPath);
        MessageAttachmentUpload attachmentUpload = new MessageAttachmentUpload(appContext, account, attachment, conversationId, new BaseJsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                hideSendingOverlay();
                scrollToBottomPending = false;
                showSendFailure();

                SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvent.SEND_ATTACHMENT, profile, location, pushContext, messageContext);
            }

            @Override
            public void onSuccess(String response) {
                hideSendingOverlay();
                // Success clears the flag and the preview but leaves the file in place; the next
                // image overwrites it.
                attachmentReady = false;
                imagePreviewContainer.setVisibility(View.GONE);
                messageContext.setMessageId(response);
                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.SEND_ATTACHMENT, profile, location, pushContext, messageContext);
                // The upload goes through its own path, so a fetch is forced to bring the new
                // message into the local thread; it is on the newest page.
                messagePager = new InboxPaging();
                refreshMessages();
            }
        });
        attachmentUpload.send();
    }

    private void showSendFailure() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

        SnackbarUtils.showMessage(activity, loadingSpinner, R.string.send_message_failure);
    }

    /**
     * Removes the dark foreground and the sending indicator set by showSendingOverlay.
     */
    private void hideSendingOverlay() {
        imagePreviewHolder.setForeground(null);
        imageSendingContainer.setVisibility(View.GONE);
    }

    /**
     * Dims the preview with a colour overlay. The visible sending container is what sendAttachment
     * checks to refuse duplicate uploads.
     */
    private void showSendingOverlay() {
        ColorDrawable overlay = new ColorDrawable(appContext.getResources()
            .getColor(R.color.darker_gray_overlay));

        imagePreviewHolder.setForeground(overlay);
        imageSendingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reports messages as viewed using the fetch response string. It needs the account, a
     * conversation with a thread id and a non-empty identifier; otherwise it returns silently, and
     * both callbacks ignore the result.
     */
    private void markMessagesViewed(String identifier) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        
        if (activity == null || account == null || conversation == null ||
            TextUtils.isEmpty(identifier)) return;

        if (TextUtils.isEmpty(conversation.getThreadId())) return;

        UpdateMessageViewedRequest viewedRequest = new UpdateMessageViewedRequest(
                activity, account, conversation, identifier,
                new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // nothing to do.
                    }

                    @Override
                    public void onSuccess(Void response) {
                        // nothing to do.
                    }
                });

        RxRequestQueue.getInstance().addRequest(appContext, viewedRequest);
    }

    /**
     * Offers camera or gallery, or goes straight to the gallery on devices without a camera. A
     * null preview means the view does not exist yet, so nothing is shown.
     */
    public void showImageOptions() {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || imagePreview == null) return;

        if (!CameraPermissions.hasCamera(appContext)) {
            // There is no camera. Pick an existing picture.
            openImagePicker();
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.image_capture_dialog_title)
                .setItems(R.array.image_capture_dialog_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Positions 0 and 1 follow the order of entries in
                        // image_capture_dialog_items. Any other position does nothing.
                        switch (which) {
                            case 0: {
                                // Take a picture
                                SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                                        ActionName.TAKE_PHOTO, profileTracking, locationTracking, messageTracking);
                                launchCamera();

                                break;
                            }

                            case 1: {
                                SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                                        ActionName.CHOOSE_PHOTO, profileTracking, locationTracking, messageTracking);
                                openImagePicker();
                                break;
                            }
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.show();
    }

    /**
     * Switches the fragment to a conversation. A null id never counts as a change but is still
     * stored, which blocks fetches. Passing the same id again, for example c1 then c1, only
     * updates the stored title and tracking id without clearing or reloading.
     */
    public void setConversation(String conversationId, String title) {
        boolean conversationChanged = conversationId == null ? false : !conversationId.equals(this.conversationId);
        this.conversationId = conversationId;
        // The new title is shown only the next time updateTitle runs, normally when the
        // conversation loader delivers.
        this.defaultTitle = title;

        messageTracking.setConversationId(conversationId);

        if (conversationChanged) {
            // The old thread is cleared before the loaders restart, so the old conversation's
            // messages and title are not shown under the new one.
            clearMessages();
            this.restartLoaders();
            // This does nothing until the account loader has supplied an account; the account
            // callback then fetches.
            refreshMessages();
        }
    }
}
