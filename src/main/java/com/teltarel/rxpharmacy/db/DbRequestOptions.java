package com.teltarel.rxpharmacy.db;

import android.graphics.Bitmap;

/**
 * Options subclass that overrides each chained setter only to narrow the return type, so call
 * chains stay typed as DbRequestOptions.
 */
public final class DbRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    /**
     * Every override delegates to the superclass and casts; the casts rely on the superclass
     * returning this or a copy of the same runtime class.
     */
    @Override
    public DbRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> arg) {
        return (DbRequestOptions) super.apply(arg);
    }

    @Override
    public DbRequestOptions autoClone() {
        return (DbRequestOptions) super.autoClone();
    }

    /**
     * The clone keeps the subclass type, so copied options can still be passed where
     * DbRequestOptions is required.
     */
    @Override
    public DbRequestOptions clone() {
        return (DbRequestOptions) super.clone();
    }

    @Override
    public DbRequestOptions decode(Class<?> resourceClass) {
        return (DbRequestOptions) super.decode(resourceClass);
    }

    @Override
    public DbRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (DbRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public DbRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy requestOptions) {
        return (DbRequestOptions) super.downsample(requestOptions);
    }

    /**
     * Returns this rather than the superclass result, so the same instance is always handed back.
     */
    @Override
    public DbRequestOptions lock() {
        super.lock();
        return this;
    }

    @Override
    public DbRequestOptions optionalCenterCrop() {
        return (DbRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public DbRequestOptions optionalCenterInside() {
        return (DbRequestOptions) super.optionalCenterInside();
    }

    @Override
    public DbRequestOptions optionalFitCenter() {
        return (DbRequestOptions) super.optionalFitCenter();
    }

    @Override
    public DbRequestOptions override(int width, int height) {
        return (DbRequestOptions) super.override(width, height);
    }

    @Override
    public DbRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (DbRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> DbRequestOptions set(com.bumptech.glide.load.Option<Y> key, Y value) {
        return (DbRequestOptions) super.set(key, value);
    }

    @Override
    public DbRequestOptions signature(com.bumptech.glide.load.Key signature) {
        return (DbRequestOptions) super.signature(signature);
    }

    @Override
    public DbRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (DbRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public DbRequestOptions skipMemoryCache(boolean isCacheable) {
        return (DbRequestOptions) super.skipMemoryCache(isCacheable);
    }

    @Override
    public DbRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (DbRequestOptions) super.transform(transformation);
    }

    @Override
    public DbRequestOptions useUnlimitedSourceGeneratorsPool(boolean isTransformationRequired) {
        return (DbRequestOptions) super.useUnlimitedSourceGeneratorsPool(isTransformationRequired);
    }

}
