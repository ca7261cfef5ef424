package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Builder subclass whose overrides only narrow return types to DbRequestBuilder, keeping chained
 * calls typed for the app.
 */
public class DbRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private: instances are meant to be created by DbRequestManager.as, which supplies the
     * library instance, manager and context.
     */
    DbRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager,
                     Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public DbRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy arg) {
        return (DbRequestBuilder<TranscodeType>) super.downsample(arg);
    }

    /**
     * Named wrapper over listener so callers can apply typed options.
     */
    public DbRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.request.RequestListener<TranscodeType> requestOptions) {
        return (DbRequestBuilder<TranscodeType>) super.listener(requestOptions);
    }

    /**
     * The model setters return this after calling super, so the chain keeps going on the same
     * builder.
     */
    @Override
    public DbRequestBuilder<TranscodeType> load(File model) {
        super.load(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> load(String model) {
        super.load(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (DbRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public DbRequestBuilder<TranscodeType> optionalCenterInside() {
        return (DbRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public DbRequestBuilder<TranscodeType> optionalFitCenter() {
        return (DbRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public DbRequestBuilder<TranscodeType> override(int width, int height) {
        return (DbRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public DbRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority arg) {
        return (DbRequestBuilder<TranscodeType>) super.priority(arg);
    }

    @Override
    public <Y> DbRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> key, Y value) {
        return (DbRequestBuilder<TranscodeType>) super.set(key, value);
    }

    @Override
    public DbRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key arg) {
        return (DbRequestBuilder<TranscodeType>) super.signature(arg);
    }

    @Override
    public DbRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (DbRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public DbRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        return (DbRequestBuilder<TranscodeType>) super.skipMemoryCache(isCacheable);
    }

    @Override
    public DbRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> resource) {
        return (DbRequestBuilder<TranscodeType>) super.transform(resource);
    }

    @Override
    public DbRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean allow) {
        return (DbRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(allow);
    }

    /**
     * Returns this rather than the superclass result, keeping the chain on this builder.
     */
    @Override
    public DbRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> transitionOptions) {
        super.addListener(transitionOptions);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> arg) {
        return (DbRequestBuilder<TranscodeType>) super.apply(arg);
    }

    /**
     * The clone keeps the subclass type, so a copied builder can still use the app-specific
     * methods.
     */
    @Override
    public DbRequestBuilder<TranscodeType> clone() {
        return (DbRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public DbRequestBuilder<TranscodeType> decode(Class<?> arg) {
        return (DbRequestBuilder<TranscodeType>) super.decode(arg);
    }

    @Override
    public DbRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy arg) {
        return (DbRequestBuilder<TranscodeType>) super.diskCacheStrategy(arg);
    }

}
