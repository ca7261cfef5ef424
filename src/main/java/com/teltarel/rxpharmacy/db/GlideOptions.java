/*
 * Every override delegates to RequestOptions and, except lock, casts the result back to
 * GlideOptions. The casts hold only while the base returns this object or a copy of its own
 * runtime class. No state of its own is added, so all option values live in the base class.
 */
package com.teltarel.rxpharmacy.db;

import android.graphics.Bitmap;

/**
 * Options subclass that overrides each chained setter only to narrow the return type, so call
 * chains stay typed as GlideOptions.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @Override
    public GlideOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> arg) {
        // Accepts any BaseRequestOptions, including another GlideOptions, and merges it into this
        // one.
        return (GlideOptions) super.apply(arg);
    }

    @Override
    public GlideOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

    /**
     * The clone keeps the subclass type, so copied options can still be passed where
     * GlideOptions is required.
     */
    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public GlideOptions lock() {
        // The base result is ignored and this is returned, so no cast is needed.
        super.lock();
        return this;
    }

    @Override
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions priority(com.bumptech.glide.Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    /**
     * The generic Y ties the value's type to the option key at compile time; for example, an
     * Option<Integer> only accepts an Integer.
     */
    @Override
    public <Y> GlideOptions set(com.bumptech.glide.load.Option<Y> key, Y value) {
        return (GlideOptions) super.set(key, value);
    }

    @Override
    public GlideOptions signature(com.bumptech.glide.load.Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    @Override
    public GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean isCacheable) {
        return (GlideOptions) super.skipMemoryCache(isCacheable);
    }

    /**
     * Only bitmap transformations fit, because the parameter type is Transformation<Bitmap>.
     */
    @Override
    public GlideOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public GlideOptions useUnlimitedSourceGeneratorsPool(boolean allow) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(allow);
    }

}
