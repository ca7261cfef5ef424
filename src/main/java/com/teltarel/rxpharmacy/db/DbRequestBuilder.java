package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Builder subclass whose overrides only narrow return types to DbRequestBuilder, keeping chained
 * calls typed for the app.
 */
public class DbRequestBuilder<TranscodeType> extends com.bumptech.glide.i<TranscodeType> implements Cloneable {

    /**
     * Package-private: instances are meant to be created by DbRequestManager.l, which supplies the
     * library instance, manager and context.
     */
    DbRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.j requestManager,
                     Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public DbRequestBuilder<TranscodeType> f(com.bumptech.glide.load.resource.bitmap.k arg) {
        return (DbRequestBuilder<TranscodeType>) super.f(arg);
    }

    /**
     * Named wrapper over p0 so callers can apply typed options without using the short library
     * method name.
     */
    public DbRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.q.e_2<TranscodeType> requestOptions) {
        return (DbRequestBuilder<TranscodeType>) super.p0(requestOptions);
    }

    /**
     * The model setters return this after calling super, so the chain keeps going on the same
     * builder.
     */
    @Override
    public DbRequestBuilder<TranscodeType> q0(File model) {
        super.q0(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> r0(Object model) {
        super.r0(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> s0(String model) {
        super.s0(model);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> J() {
        return (DbRequestBuilder<TranscodeType>) super.J();
    }

    @Override
    public DbRequestBuilder<TranscodeType> K() {
        return (DbRequestBuilder<TranscodeType>) super.K();
    }

    @Override
    public DbRequestBuilder<TranscodeType> L() {
        return (DbRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    public DbRequestBuilder<TranscodeType> O(int width, int height) {
        return (DbRequestBuilder<TranscodeType>) super.O(width, height);
    }

    @Override
    public DbRequestBuilder<TranscodeType> P(com.bumptech.glide.g_2 arg) {
        return (DbRequestBuilder<TranscodeType>) super.P(arg);
    }

    @Override
    public <Y> DbRequestBuilder<TranscodeType> T(com.bumptech.glide.load.g_2<Y> key, Y value) {
        return (DbRequestBuilder<TranscodeType>) super.T(key, value);
    }

    @Override
    public DbRequestBuilder<TranscodeType> U(com.bumptech.glide.load.f_2 arg) {
        return (DbRequestBuilder<TranscodeType>) super.U(arg);
    }

    @Override
    public DbRequestBuilder<TranscodeType> V(float sizeMultiplier) {
        return (DbRequestBuilder<TranscodeType>) super.V(sizeMultiplier);
    }

    @Override
    public DbRequestBuilder<TranscodeType> W(boolean isCacheable) {
        return (DbRequestBuilder<TranscodeType>) super.W(isCacheable);
    }

    @Override
    public DbRequestBuilder<TranscodeType> X(com.bumptech.glide.load.l<Bitmap> resource) {
        return (DbRequestBuilder<TranscodeType>) super.X(resource);
    }

    @Override
    public DbRequestBuilder<TranscodeType> b0(boolean allow) {
        return (DbRequestBuilder<TranscodeType>) super.b0(allow);
    }

    /**
     * Returns this rather than the superclass result, keeping the chain on this builder.
     */
    @Override
    public DbRequestBuilder<TranscodeType> c0(com.bumptech.glide.q.e_2<TranscodeType> transitionOptions) {
        super.c0(transitionOptions);
        return this;
    }

    @Override
    public DbRequestBuilder<TranscodeType> a(com.bumptech.glide.q.a_2<?> arg) {
        return (DbRequestBuilder<TranscodeType>) super.a(arg);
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
    public DbRequestBuilder<TranscodeType> d(Class<?> arg) {
        return (DbRequestBuilder<TranscodeType>) super.d(arg);
    }

    @Override
    public DbRequestBuilder<TranscodeType> e(com.bumptech.glide.load.engine.i arg) {
        return (DbRequestBuilder<TranscodeType>) super.e(arg);
    }

}
