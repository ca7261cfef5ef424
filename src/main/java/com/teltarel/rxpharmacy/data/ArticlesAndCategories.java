/*
 * Pairs a list of articles with a list of categories so both can be passed around together; both
 * lists stay null until their setters are called.
 */
package com.teltarel.rxpharmacy.data;

import java.util.ArrayList;

public class ArticlesAndCategories {
    private ArrayList<Article> articles;
    private ArrayList<Category> categories;

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }
}
