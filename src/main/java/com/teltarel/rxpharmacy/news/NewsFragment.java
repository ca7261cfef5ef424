/*
 * Shows a list of news articles that can be filtered by category. A loader built for the selected
 * category delivers articles and categories together. Separate network requests for articles and
 * categories only hide the spinner or do nothing when they finish, and the list is filled from the
 * loader results. A null result or an empty category list counts as a failure and asks for
 * categories again, until five failures. The calls must run in this order: onAttach stores the
 * context, onCreate asks for categories, onCreateView builds the adapter, and onActivityCreated
 * starts the loader, whose callbacks use that adapter.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.ArticlesAndCategories;
import com.teltarel.rxpharmacy.data.Category;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.NewsArticleRequest;
import com.teltarel.rxpharmacy.network.NewsCategoryRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

import java.util.ArrayList;

public class NewsFragment extends Fragment {

	// For tracking outstanding/failed requests
	private int failureCount;
	
	// Constants
	private static final int NEWS_FEED_LOADER_ID = 8;

	// UI elements
	private View loadingSpinner;
	private View emptyState;
	private RecyclerView recyclerView;

	// Recycler View Adapter
	private ArticleListAdapter adapter;
	/**
	 * The latest loader result. It is null until the first load finishes or when the loader
	 * returned null, and the category dialog reads its categories.
	 */
	private ArticlesAndCategories loadedResult;
	/**
	 * Null means all categories. onCreateLoader and the article request both read it, so it must
	 * be set before restartLoader and fetchArticles run.
	 */
	private Category selectedCategory;
	
	// Application Context saved here in onAttach
	private Context context;

	LoaderManager.LoaderCallbacks<ArticlesAndCategories> newsLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArticlesAndCategories>() {
		@Override
		public Loader<ArticlesAndCategories> onCreateLoader(int id, Bundle args) {
			// The loader captures the category when it is created, so a new selection only takes
			// effect through restartLoader.
			return new NewsFeedLoader(context, selectedCategory);
		}

		@Override
		public void onLoaderReset(Loader<ArticlesAndCategories> loader) {
		}

		@Override
		public void onLoadFinished(Loader<ArticlesAndCategories> loader, ArticlesAndCategories result) {
			loadedResult = result;
			// A null result counts as a failure: categories are asked for again and the list is
			// emptied.
			if (loadedResult == null) {
				failureCount++;
				loadCategories();
				adapter.setArticles(null);
				updateVisibility();
			}
			else {
				// Articles are still shown when categories are missing; only the category request
				// is repeated.
				if (CollectionUtils.isEmpty(loadedResult.getCategories())) {
					failureCount++;
					loadCategories();
				}

				adapter.setArticles(loadedResult.getArticles());
				updateVisibility();
			}

		}
	};

	/**
	 * Called on both success and error of the article request, so the spinner never stays up after
	 * it ends.
	 */
	private void hideLoading() {
		loadingSpinner.setVisibility(View.GONE);
		updateVisibility();
	}

	private void fetchArticles() {
		// Fetch the articles of the selected category
		loadingSpinner.setVisibility(View.VISIBLE);
		
		// The listener carries no data (Void); the articles reach the list through the loader
		// instead.
		NewsArticleRequest request = new NewsArticleRequest(context, selectedCategory, new BaseJsonRequest.ResponseListener<Void>() {
			@Override
			public void onError(VolleyError error) {
				hideLoading();
			}

			@Override
			public void onResponse(Void response) {
				hideLoading();
			}
		});

		RxRequestQueue.getInstance().addRequest(context, request);
	}

	/**
	 * This is a request to fetch the names of all categories.
	 */
	private void loadCategories() {
		// Stop trying to fetch at some point so we don't loop forever if
		// there's an error
		if (failureCount >= 5) {
			// Limit on retries; failureCount is reset to 0 only in onCreate.
			return;
		}

		// Both outcomes are ignored here; only the failure counting in the loader callback leads
		// to another try.
		NewsCategoryRequest request = new NewsCategoryRequest(context, 	new BaseJsonRequest.ResponseListener<Void>() {
			@Override
			public void onError(VolleyError error) {}

			@Override
			public void onResponse(Void response) {}
		});

		RxRequestQueue.getInstance().addRequest(context, request);
	}

	private void restartLoader() {
		// Drops the current loader and builds a new one through onCreateLoader, picking up the
		// current selectedCategory.
		getLoaderManager().restartLoader(NEWS_FEED_LOADER_ID, null, newsLoaderCallbacks);
	}

	/**
	 * Shows a dialog from which the user can select a category. Selecting the
	 * category re-loads the recycler view.
	 */
	private void showCategoryDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Before the first load finishes no categories are known, so the dialog quietly does not
		// open.
		if (loadedResult == null) {
			return;
		}

		ArrayList<Category> categories = loadedResult.getCategories();
		if (CollectionUtils.isEmpty(categories)) {
			SnackbarUtils.showSnackbar(activity, recyclerView, R.string.categories_not_found_message);
			return;
		}

		// Row 0 is "All", followed by the category names in list order, so dialog row which maps
		// to categories.get(which - 1): row 3 picks index 2.
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.rx_spinner_dropdown_item);
		arrayAdapter.add(context.getString(R.string.news_category_all));
		for (Category category : categories) {
			arrayAdapter.add(category.getName());
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
		alertDialog.setTitle(R.string.news_category_dialog_title);

		alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loader is restarted for the new category, and the article request refreshes
				// the data behind it.
				if (which == 0) {
					// Zero index is user selecting "All" categories.
					selectedCategory = null;
					restartLoader();
					fetchArticles();
				}
				else {
					// The result is read again, and the index is bounds-checked, because a newer
					// load may have replaced the list while the dialog was open.
					if (loadedResult == null) {
						return;
					}

					ArrayList<Category> categories = loadedResult.getCategories();
					if (CollectionUtils.isEmpty(categories)) {
						return;
					}

					int index = which - 1;
					if (index < 0 || index >= categories.size()) {
						return;
					}

					selectedCategory = categories.get(index);
					restartLoader();
					fetchArticles();
				}
			}
		});

		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		Dialog dialog = alertDialog.create();
		// Requested before show(), because window features must be set before the dialog's content
		// is installed.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();

		// Notify Snowplow Tracker
		SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_NEWS_CATEGORIES);
	}

	private void updateVisibility() {
		// Items present shows the list and hides the empty state. No items while the spinner shows
		// hides both. No items and no spinner shows only the empty state.
		boolean hasItems = adapter.getItemCount() > 0;
		boolean loading = (loadingSpinner.getVisibility() == View.VISIBLE);
		boolean showEmptyState = !loading && !hasItems;

		int showEmpty = showEmptyState ? View.VISIBLE : View.GONE;
		int showItems = hasItems ? View.VISIBLE : View.GONE;

		emptyState.setVisibility(showEmpty);
		recyclerView.setVisibility(showItems);
	}

	// Start the news feed loader
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader already registered under this id, for example across a
		// configuration change, and otherwise creates one through onCreateLoader.
		getLoaderManager().initLoader(NEWS_FEED_LOADER_ID, null, newsLoaderCallbacks);
	}

	// Keep the application context for the requests and the loader
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Stored before onCreate runs, which uses it at once for the category request.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		failureCount = 0;
		// Categories are asked for before any view exists, which works because their listeners
		// touch no views.
		loadCategories();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.news_menu, menu);

		// Menu icons are tinted with the theme title colour, or white when the theme gives none.
		Integer color = ThemeColors.getInstance().getTitleColor();
		if (color == null) {
			color = Color.WHITE;
		}

		// Change the colour of the menu icons
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Drawable icon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(icon, color);
			item.setIcon(icon);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Don't attach to the container here; the view is added to it later.
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		recyclerView = rootView.findViewById(R.id.article_list);
		emptyState = rootView.findViewById(R.id.empty_state);
		loadingSpinner = rootView.findViewById(R.id.loading_spinner);
	
		// Set the RecyclerView
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		// The adapter must exist before fetchArticles, since hideLoading leads to
		// updateVisibility, which reads the adapter's item count.
		adapter = new ArticleListAdapter();
		recyclerView.setAdapter(adapter);

		// Request the latest articles
		fetchArticles();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		switch (id) {
		// The filter action opens the category dialog and returns true to consume the tap; other
		// items go to the parent.
		case R.id.action_filter:

			showCategoryDialog();
			break;

		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onResume() {
		// A page view is recorded every time the fragment resumes, not only when it is first
		// shown.
		super.onResume();

		// Notify Snowplow Tracker
		SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_NEWS_FEED);
	}
}
