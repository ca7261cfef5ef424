/*
 * Supplies article rows to a RecyclerView. Each row is inflated from the news item layout and
 * wrapped in a NewsArticleHolder, which shows the article at its position. The whole list is
 * replaced through setArticles, and a null list shows no rows.
 */
package com.teltarel.rxpharmacy.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Article;

import java.util.ArrayList;

public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Article> articles;

    // Bind the holder with the record data
    private void bindHolder(NewsArticleHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, as after setArticles(null), gives zero rows, so binding is never asked for.
        return (articles == null) ? 0 : articles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only NewsArticleHolder rows are bound; any other holder is left untouched.
        if (holder instanceof NewsArticleHolder) {
            bindHolder((NewsArticleHolder)holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_article_item, parent, false);
        return new NewsArticleHolder(v);
    }

    public void setArticles(ArrayList<Article> articles) {
        // The given list is kept as is, and the whole data set is reported changed, so every
        // visible row is rebound.
        this.articles = articles;
        notifyDataSetChanged();
    }
}
