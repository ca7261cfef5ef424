/*
 * Full-screen viewer that loads one image with Glide from a URL passed in the intent extras,
 * adding an Authorization header when one is given. While loading it shows a spinner over the
 * placeholder. It shows the image on success and the placeholder icon and message on failure or
 * when no URL was given. Tapping the root view while the placeholder is visible starts a new load.
 * Pinch gestures scale the image view, and a page view is tracked on each resume.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.GlideApp;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

public class ImageViewerActivity extends AppCompatActivity {
    protected Context appContext;

    private ImageView imageView;
    private View loadingSpinner;
    private View messageView;
    private View placeholderView;
    private View placeholderIcon;
    private ScaleGestureDetector gestureDetector;
    private String imageUrl;
    private String authorizationHeader;

    private float scaleFactor = 1f;

    /**
     * Resets every view first, so a retry starts from the same state as the first load. INVISIBLE
     * rather than GONE keeps the image view in layout while it loads.
     */
    private void loadImage() {
        placeholderView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        placeholderIcon.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(imageUrl)) {
            showPlaceholder();
            return;
        }

        GlideUrl glideUrl = new GlideUrl(imageUrl);

        // The header is attached only when the extra is non-empty; otherwise the plain URL is
        // requested.
        if (!TextUtils.isEmpty(authorizationHeader)) {
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", authorizationHeader)
                    .build();
            glideUrl = new GlideUrl(imageUrl, headers);
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // Loading with the application context scopes the request to the application rather than
        // this activity's lifecycle.
        GlideApp.with(appContext)
                .load(glideUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setBackground(null);
                        showPlaceholder();
                        // Returning false lets Glide go on with its usual handling of the target
                        // after this callback.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showImage();
                        return false;
                    }

                })
                .into(imageView);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // A missing extra leaves the field null, and loadImage then shows the placeholder without
        // a request.
        imageUrl = intent.getStringExtra("rxpharmacy.common.EXTRA_IMAGE_URL");
        authorizationHeader = intent.getStringExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER");
    }

    private void showPlaceholder() {
        imageView.setBackground(null);
        imageView.setVisibility(View.INVISIBLE);
        placeholderView.setVisibility(View.VISIBLE);
        placeholderIcon.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    private void showImage() {
        imageView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        placeholderIcon.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        setContentView(R.layout.activity_image_viewer);

        View rootView = findViewById(R.id.root);
        imageView = findViewById(R.id.image);
        placeholderView = findViewById(R.id.image_placeholder);
        loadingSpinner = findViewById(R.id.image_loading_spinner);
        messageView = findViewById(R.id.image_message);
        placeholderIcon = findViewById(R.id.image_placeholder_icon);
        gestureDetector = new ScaleGestureDetector(this, new ZoomListener());

        readIntentExtras();
        loadImage();

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // placeholderView is visible both while loading and after a failure, so a tap in
                // either state starts a new load. Taps are ignored only once the image is shown.
                if (placeholderView.getVisibility() != View.VISIBLE) {
                    return;
                }

                loadImage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SnowplowAnalyticsTracker
                .getInstance()
                .trackPageView(TrackingEvents.PageName.PAGE_INBOX_ATTACHMENT_VIEWER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event, but the return value comes from super, so scaling does
        // not change how the event is reported.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // The factor compounds over gestures and survives reloads. Example: 4.0 then a pinch
            // of 1.5 gives 6.0, which is clamped to 5.0.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            imageView.setScaleX(scaleFactor);
            imageView.setScaleY(scaleFactor);
            return true;
        }
    }
}
