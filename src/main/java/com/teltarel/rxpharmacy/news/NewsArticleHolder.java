/*
 * Displays one news article row and opens the full article outside the app when the row is tapped.
 * bind stores the article and fills the title, subtitle, type, date and thumbnail, blanking each
 * one when the article or that field is null. The click listener set in the constructor reads the
 * stored article, so a tap before any bind does nothing. Opening builds the URL from the news base
 * URL resource, the article path and a hideBanner=true query. An empty path shows a snackbar and
 * logs the article id remotely instead.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Article;
import com.teltarel.rxpharmacy.db.GlideApp;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

public class NewsArticleHolder extends RecyclerView.ViewHolder {

	private TextView dateView;
	private TextView subtitleView;
	private TextView titleView;
	private TextView typeView;
	private Context context;
	private Article article;
	private ImageView thumbnailView;

	public NewsArticleHolder(View itemView) {
		super(itemView);
		this.context = itemView.getContext().getApplicationContext();
		titleView = itemView.findViewById(R.id.title);
		subtitleView = itemView.findViewById(R.id.subtitle);
		thumbnailView = itemView.findViewById(R.id.thumbnail);
		typeView = itemView.findViewById(R.id.type);
		dateView = itemView.findViewById(R.id.date);

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (article == null) {
					return;
				}

				Context context = v.getContext();
				// Both the snackbar and the new activity need an Activity, so taps from any other
				// context are ignored.
				if (!(context instanceof Activity)) {
					return;
				}

				Activity activity = (Activity) context;
				// A finishing activity is skipped, so nothing is launched from a screen that is
				// closing.
				if (activity.isFinishing()) {
					return;
				}

				String path = article.getArticleUrlPath();

				// Notify Snowplow Tracker
				SnowplowAnalyticsTracker.getInstance().trackUnstructured(TrackingEvents.ActionName.NEWS_ARTICLE_SELECTED);

				openArticle(path, activity);
			}
		});
	}

	private void openArticle(String path, Activity activity) {
		if (TextUtils.isEmpty(path)) {
			SnackbarUtils.showSnackbar(activity, titleView, R.string.news_article_launch_error);

			// The article path was empty, so the browser wasn't launched.
			// Log some details so we can investigate the problem.
			Article article = this.article;
			// The field is read into a local, so the null check and the id lookup see the same
			// value.
			String articleId = (article == null) ? null : article.getArticleId();
			RemoteLogger.getInstance().logError(
					NewsArticleHolder.class.getSimpleName(),
					"Unable to launch news article: " + articleId);
		}
		else {
			
			String articleSourceUrl = context.getString(R.string.rx_news_url);
			// appendPath adds the path as one encoded segment: the path "flu tips" becomes
			// "flu%20tips", followed by "?hideBanner=true".
			String articleUrl = Uri.parse(articleSourceUrl)
					.buildUpon()
					.appendPath(path)
					.appendQueryParameter("hideBanner", "true")
					.build()
					.toString();

			// Hands the URL to whichever app handles ACTION_VIEW for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl)));
		}
	}

	public void bind(Article article) {
		// Stored before the null check, so binding null also clears the article that a tap would
		// open.
		this.article = article;
		
		String title = null;
		String subtitle = null;
		String imageUrl = null;
		String type = null;
		String date = null;

		if (article != null) {
			title = article.getTitle();
			subtitle = article.getSubtitle();
			imageUrl = article.getThumbIconUrl();
			type = article.getTypeLabel(context);
			date = article.getCreatedDateText();
		}

		titleView.setText(title);
		subtitleView.setText(subtitle);
		typeView.setText(type);
		dateView.setText(date);
		// Reset so that a recycled row does not keep an earlier background.
		thumbnailView.setBackground(null);

		// An empty type label is removed from the layout rather than left as a blank gap.
		typeView.setVisibility((TextUtils.isEmpty(type)) ? View.GONE : View.VISIBLE);

		// With no image URL no load starts, and a previous row's load and image are cleared.
		if (!TextUtils.isEmpty(imageUrl)) {
			GlideApp.with(context).load(imageUrl)
			.listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					// Returning false lets Glide carry on with its own failure handling on the
					// view.
					thumbnailView.setBackground(null);
					return false;
				}
	
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					// Returning false lets Glide put the image into the view itself.
					return false;
				}
			})
			.into(thumbnailView);
		}
		else {
			GlideApp.with(context).clear(thumbnailView);
		}
	}

}
