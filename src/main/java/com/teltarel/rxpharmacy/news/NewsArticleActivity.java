package com.teltarel.rxpharmacy.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

/**
 * Shows one news article in a WebView, built from a path passed in the launching intent's extras.
 */
public class NewsArticleActivity extends BaseToolbarActivity {

	private String articlePath;
	private View loadingSpinner;
	private WebView webView;

	/**
	 * Keeps article navigation inside the WebView, except PDF links, which go to an outside
	 * viewer.
	 */
	private class ArticleWebViewClient extends WebViewClient {
		/**
		 * Once the HTML page has finished loading, use JavaScript to remove
		 * the header, footer and container panels. Do this via JavaScript,
		 * otherwise these sections will be visible for a second as the page
		 * loads.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// If this link is opening a PDF, open it in a separate browser
			if (url.endsWith(".pdf")) {
				// The page was loaded in the WebView anyway, so it is handed to an external app
				// and no script is injected.
				openInBrowser(Uri.parse(url));
				return;
			}
			
			// To remove large sections of content (header, footer, etc)
			// inject some simple JavaScript
			String js = "javascript:";
			
			// Don't show the header
			js += "var el = document.getElementById('header'); if (el) el.parentNode.removeChild(el); ";

			// Don't show site footer
			js += "var el1 = document.getElementById('footer-wrap'); if (el1) el1.parentNode.removeChild(el1); ";

			// Push content to top of page
			js += "var el2 = document.getElementById('content'); if (el2) el2.setAttribute('style', 'margin-top:-60px;'); ";

			// Hide all container panels
			js += "var style = document.createElement('style'); ";
			// Element ids, class names and style values are matched literally, so the spacing
			// inside these strings must agree with the page markup.
			js += "style.type = 'text/css'; ";
			js += "style.innerHTML = 'body div.swoop-container { display: none !important; }'; ";
			js += "document.getElementsByTagName('head')[0].appendChild(style);";

			// Runs the script in the current page; this needs JavaScript enabled, which onCreate
			// sets before any load.
			webView.loadUrl(js);
			super.onPageFinished(view, url);

			// Hide the loading spinner
			loadingSpinner.setVisibility(View.GONE);
		}

		/**
		 * Returning true cancels the WebView load; false lets it load in place. A null URL is left
		 * to the WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			if (url == null) {
				return false;
			}
			else if (url.toString().endsWith(".pdf")) {
				// If this link is a PDF, open it in a separate browser
				openInBrowser(url);
				return true;
			}
			else {
				return false;
			}
		}
	}

	private void openInBrowser(Uri newUri) {
		startActivity(new Intent(Intent.ACTION_VIEW, newUri));
	}

	/**
	 * Leaves articlePath null when there is no intent or extra, in which case onCreate loads
	 * nothing.
	 */
	private void readArticlePath() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// See if we have any extras
		articlePath = intent.getStringExtra("rxpharmacy.news.EXTRA_URL_PATH");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Call parent implementation first
		super.onCreate(savedInstanceState);

		// Set the action bar title
		setActionBarTitle(R.string.news_article_title);

		// Get the loading spinner and WebView
		webView = findViewById(R.id.webview);

		// Both views must be set before any load starts, since onPageFinished uses them.
		loadingSpinner = findViewById(R.id.loading_spinner);

		// Get the article URL path from the passed extras.
		// Build up the article URL from the path and load it into the WebView.
		readArticlePath();

		// Force links to open within the WebView instead of a browser
		// Hide header/footer banners using CSS injected via JavaScript
		webView.setWebViewClient(new ArticleWebViewClient());

		// Need to enable JavaScript to inject the code that clips out
		// the page header and footer
		webView.getSettings().setJavaScriptEnabled(true);
		
		// With an empty or missing path the spinner stays in its layout state and the WebView
		// stays blank.
		if (!TextUtils.isEmpty(articlePath)) {
			String articleSourceUrl = getApplicationContext().getString(R.string.rx_news_url);
			String articleUrl = Uri.parse(articleSourceUrl)
					.buildUpon()
					.appendPath(articlePath)
					.appendQueryParameter("hideBanner", "true")
					.build()
					.toString();
	
			loadingSpinner.setVisibility(View.VISIBLE);
			webView.loadUrl(articleUrl);
		}
	}

	/**
	 * Tracks a page view on each resume, not only on first creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Notify Snowplow Tracker
		SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_NEWS_ARTICLE);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_news_article;
	}

}
