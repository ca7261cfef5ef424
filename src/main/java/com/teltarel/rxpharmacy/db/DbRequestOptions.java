package com.teltarel.rxpharmacy.db;

import android.graphics.Bitmap;

/**
 * Options subclass that overrides each chained setter only to narrow the return type, so call
 * chains stay typed as DbRequestOptions.
 */
public final class DbRequestOptions extends com.bumptech.glide.q.f_2 implements Cloneable {

    /**
     * Every override delegates to the superclass and casts; the casts rely on the superclass
     * returning this or a copy of the same runtime class.
     */
    @Override
    public DbRequestOptions a(com.bumptech.glide.q.a_2<?> arg) {
        return (DbRequestOptions) super.a(arg);
    }

    @Override
    public DbRequestOptions b() {
        return (DbRequestOptions) super.b();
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
    public DbRequestOptions d(Class<?> resourceClass) {
        return (DbRequestOptions) super.d(resourceClass);
    }

    @Override
    public DbRequestOptions e(com.bumptech.glide.load.engine.i diskCacheStrategy) {
        return (DbRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public DbRequestOptions f(com.bumptech.glide.load.resource.bitmap.k requestOptions) {
        return (DbRequestOptions) super.f(requestOptions);
    }

    /**
     * Returns this rather than the superclass result, so the same instance is always handed back.
     */
    @Override
    public DbRequestOptions I() {
        super.I();
        return this;
    }

    @Override
    public DbRequestOptions J() {
        return (DbRequestOptions) super.J();
    }

    @Override
    public DbRequestOptions K() {
        return (DbRequestOptions) super.K();
    }

    @Override
    public DbRequestOptions L() {
        return (DbRequestOptions) super.L();
    }

    @Override
    public DbRequestOptions O(int width, int height) {
        return (DbRequestOptions) super.O(width, height);
    }

    @Override
    public DbRequestOptions P(com.bumptech.glide.g_2 priority) {
        return (DbRequestOptions) super.P(priority);
    }

    @Override
    public <Y> DbRequestOptions T(com.bumptech.glide.load.g_2<Y> key, Y value) {
        return (DbRequestOptions) super.T(key, value);
    }

    @Override
    public DbRequestOptions U(com.bumptech.glide.load.f_2 signature) {
        return (DbRequestOptions) super.U(signature);
    }

    @Override
    public DbRequestOptions V(float sizeMultiplier) {
        return (DbRequestOptions) super.V(sizeMultiplier);
    }

    @Override
    public DbRequestOptions W(boolean isCacheable) {
        return (DbRequestOptions) super.W(isCacheable);
    }

    @Override
    public DbRequestOptions X(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (DbRequestOptions) super.X(transformation);
    }

    @Override
    public DbRequestOptions b0(boolean isTransformationRequired) {
        return (DbRequestOptions) super.b0(isTransformationRequired);
    }

}
