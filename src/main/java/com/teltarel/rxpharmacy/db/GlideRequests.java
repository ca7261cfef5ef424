package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Request manager whose builders are always GlideRequest, so every load chain carries the
 * subclass API.
 */
public class GlideRequests extends com.bumptech.glide.RequestManager {

    public GlideRequests(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle,
                         com.bumptech.glide.manager.RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * All typed builders (bitmap, drawable, loads) go through here; building GlideRequest is
     * what makes the casts in asBitmap, asDrawable and the load methods hold.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // This cast holds because the base asBitmap builds its request through the as() override
        // above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * The load overloads for File, Object and String return the app's builder type.
     */
    @Override
    public GlideRequest<Drawable> load(File model) {
        // The base load methods build through asDrawable(), so each result is a GlideRequest and
        // these casts hold.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(String model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * Stored options are always GlideOptions: a plain options object is copied into a new
     * GlideOptions before it is kept.
     */
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options that are already GlideOptions are stored as they are, with no copy.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        }
        else {
            // The cast holds because apply on a GlideOptions yields a GlideOptions.
            super.setRequestOptions((GlideOptions) new GlideOptions().apply(requestOptions));
        }
    }

}
