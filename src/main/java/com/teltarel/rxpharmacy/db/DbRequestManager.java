package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Request manager whose builders are always DbRequestBuilder, so every load chain carries the
 * subclass API.
 */
public class DbRequestManager extends com.bumptech.glide.RequestManager {

    public DbRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle,
                            com.bumptech.glide.manager.RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * All typed builders (bitmap, drawable, loads) go through here; building DbRequestBuilder is
     * what makes the casts in asBitmap, asDrawable and the load methods hold.
     */
    @Override
    public <ResourceType> DbRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new DbRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public DbRequestBuilder<Bitmap> asBitmap() {
        return (DbRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public DbRequestBuilder<Drawable> asDrawable() {
        return (DbRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * The loadFrom methods give readable names to the load overloads for File, Object and String.
     */
    public DbRequestBuilder<Drawable> loadFromFile(File model) {
        return (DbRequestBuilder<Drawable>) super.load(model);
    }

    public DbRequestBuilder<Drawable> loadFromObject(Object model) {
        return (DbRequestBuilder<Drawable>) super.load(model);
    }

    public DbRequestBuilder<Drawable> loadFromString(String model) {
        return (DbRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Stored options are always DbRequestOptions: a plain options object is copied into a new
     * DbRequestOptions before it is kept.
     */
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        if (requestOptions instanceof DbRequestOptions) {
            super.setRequestOptions(requestOptions);
        }
        else {
            super.setRequestOptions((DbRequestOptions) new DbRequestOptions().apply(requestOptions));
        }
    }

}
