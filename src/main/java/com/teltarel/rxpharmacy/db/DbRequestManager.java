package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Request manager whose builders are always DbRequestBuilder, so every load chain carries the
 * subclass API.
 */
public class DbRequestManager extends com.bumptech.glide.j {

    public DbRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.n.h lifecycle,
                            com.bumptech.glide.n.m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * All typed builders (bitmap, drawable, loads) go through here; building DbRequestBuilder is
     * what makes the casts in m, n and the load methods hold.
     */
    @Override
    public <ResourceType> DbRequestBuilder<ResourceType> l(Class<ResourceType> resourceClass) {
        return new DbRequestBuilder<>(this.b, this, resourceClass, this.c);
    }

    @Override
    public DbRequestBuilder<Bitmap> m() {
        return (DbRequestBuilder<Bitmap>) super.m();
    }

    @Override
    public DbRequestBuilder<Drawable> n() {
        return (DbRequestBuilder<Drawable>) super.n();
    }

    /**
     * The loadFrom methods give readable names to the single-letter load overloads s, t and u.
     */
    public DbRequestBuilder<Drawable> loadFromFile(File model) {
        return (DbRequestBuilder<Drawable>) super.s(model);
    }

    public DbRequestBuilder<Drawable> loadFromObject(Object model) {
        return (DbRequestBuilder<Drawable>) super.t(model);
    }

    public DbRequestBuilder<Drawable> loadFromString(String model) {
        return (DbRequestBuilder<Drawable>) super.u(model);
    }

    /**
     * Stored options are always DbRequestOptions: a plain options object is copied into a new
     * DbRequestOptions before it is kept.
     */
    @Override
    protected void z(com.bumptech.glide.q.f_2 requestOptions) {
        if (requestOptions instanceof DbRequestOptions) {
            super.z(requestOptions);
        }
        else {
            super.z((DbRequestOptions) new DbRequestOptions().a(requestOptions));
        }
    }

}
