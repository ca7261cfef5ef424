/*
 * Extends Glide's RequestBuilder so that chained builder calls return GlideRequest with the same
 * TranscodeType. Most overrides forward to RequestBuilder and cast the result. The three load
 * overloads and addListener instead call the base method and return this, so they always hand back
 * the same builder. Options arrive through apply, and the constructor's context goes straight to
 * the base class.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Builder subclass whose overrides only narrow return types to GlideRequest, keeping chained
 * calls typed for the app.
 */
public class GlideRequest<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private: instances are meant to be created by GlideRequests.as, which supplies the
     * library instance, manager and context.
     */
    GlideRequest(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy arg) {
        return (GlideRequest<TranscodeType>) super.downsample(arg);
    }

    @Override
    public GlideRequest<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // Sets the request listener, replacing earlier ones, while addListener adds to those
        // already set.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public GlideRequest<TranscodeType> load(File model) {
        // Overloads are picked by static type: a File held in an Object variable goes to
        // load(Object), not here. All three overloads return this same builder.
        super.load(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> load(String model) {
        super.load(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> priority(com.bumptech.glide.Priority arg) {
        return (GlideRequest<TranscodeType>) super.priority(arg);
    }

    /**
     * The generic Y ties the value's type to the option key at compile time, so a mismatched value
     * fails to compile.
     */
    @Override
    public <Y> GlideRequest<TranscodeType> set(com.bumptech.glide.load.Option<Y> key, Y value) {
        return (GlideRequest<TranscodeType>) super.set(key, value);
    }

    @Override
    public GlideRequest<TranscodeType> signature(com.bumptech.glide.load.Key arg) {
        return (GlideRequest<TranscodeType>) super.signature(arg);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean isCacheable) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(isCacheable);
    }

    /**
     * Only bitmap transformations fit this parameter.
     */
    @Override
    public GlideRequest<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> resource) {
        return (GlideRequest<TranscodeType>) super.transform(resource);
    }

    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean allow) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(allow);
    }

    @Override
    public GlideRequest<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // The base result is ignored and this is returned, as in the load overloads.
        super.addListener(requestListener);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> arg) {
        // Takes GlideOptions as well as plain RequestOptions, since both extend
        // BaseRequestOptions.
        return (GlideRequest<TranscodeType>) super.apply(arg);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // The copy keeps the GlideRequest type, so a shared base request can be cloned before each
        // load and chained further without casts.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> arg) {
        return (GlideRequest<TranscodeType>) super.decode(arg);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy arg) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(arg);
    }

}
