/*
 * Base activity that inflates the subclass layout, makes R.id.toolbar the support action bar, and
 * colors the toolbar, status bar and menu icons from the ThemeColors singleton. Colors are applied
 * once in onCreate and again when loader 5 finishes, so values stored in ThemeColors in the
 * meantime reach the screen. Subclasses supply the layout and may hook in through initViews,
 * addMenuItems and the color callbacks, which run after each color is set.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.loader.ColorLoader;

public abstract class BaseToolbarActivity extends AppCompatActivity {
    protected Context appContext;
    protected Toolbar toolbar;

    protected abstract int getLayoutResource();

    protected void initViews() {}

    protected void onTitleColorApplied(@ColorInt int color) {}

    protected void onStatusBarColorApplied(@ColorInt int color) {}

    protected void applyBackgroundColor(@ColorInt int color) {}

    protected boolean addMenuItems(Menu menu) {
        return false;
    }

    /**
     * A null primary color changes nothing, so the layout defaults stay. The title falls back to
     * white, and the status bar is set only when a dark color exists.
     */
    protected void applyThemeColors() {
        Integer primary = ThemeColors.getInstance().getPrimaryColor();
        Integer titleColor = ThemeColors.getInstance().getTitleColor();
        Integer statusBarColor = ThemeColors.getInstance().getDarkColor();

        if (primary == null) {
            return;
        }

        if (titleColor == null) {
            titleColor = Color.WHITE;
        }

        toolbar.setBackgroundColor(primary);
        toolbar.setTitleTextColor(titleColor);

        onTitleColorApplied(titleColor);

        if (statusBarColor != null) {
            getWindow().setStatusBarColor(statusBarColor);
            onStatusBarColorApplied(statusBarColor);
        }
    }

    protected void setActionBarTitle(@StringRes int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(getLayoutResource());

        // Only debug builds release the orientation lock. Other builds keep whatever orientation
        // is requested elsewhere.
        if (BuildUtils.isDebugBuild(appContext)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The toolbar must be found before initViews, setSupportActionBar and applyThemeColors,
        // which all use it. A layout without R.id.toolbar fails in applyThemeColors.
        toolbar = findViewById(R.id.toolbar);
        initViews();
        setSupportActionBar(toolbar);
        applyThemeColors();

        // The loader delivers no data; its finishing is the signal to re-read ThemeColors and
        // color again.
        getSupportLoaderManager().initLoader(5, null, new LoaderManager.LoaderCallbacks<Void>() {
            @NonNull
            @Override
            public Loader<Void> onCreateLoader(int id, @Nullable Bundle args) {
                return new ColorLoader(appContext);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Void> loader, Void data) {
                applyThemeColors();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Void> loader) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Ors the results, so the menu is shown if either the superclass or the subclass asks for
        // it.
        result |= addMenuItems(menu);
        int color = Color.WHITE;
        Integer colorOverride = ThemeColors.getInstance().getTitleColor();

        if (colorOverride != null) {
            color = colorOverride;
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The icon is wrapped so the tint sits on the wrapped drawable. An item without an
            // icon has nothing to tint.
            if (item.getIcon() == null) {
                continue;
            }
            Drawable drawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(drawable, color);
            item.setIcon(drawable);
        }

        return result;
    }

}
