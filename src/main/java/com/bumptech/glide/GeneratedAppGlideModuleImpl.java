/*
 * Forwards Glide's setup hooks to one RxGlideModule and supplies a factory, so every
 * RequestManager Glide builds is a GlideRequests. applyOptions and registerComponents pass their
 * arguments through unchanged. No module classes are excluded.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.teltarel.rxpharmacy.db.GlideRequests;
import com.teltarel.rxpharmacy.db.RxGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The registration Glide looks up by name: applies the app's module and has Glide hand out
 * GlideRequests, which GlideApp casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * A single module instance serves both applyOptions and registerComponents, so any state it
     * keeps between the two calls is shared.
     */
    private final RxGlideModule appGlideModule = new RxGlideModule();

    /**
     * The context argument is not used.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module class is excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                // Each call builds a new GlideRequests from the four arguments as given.
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }

}
