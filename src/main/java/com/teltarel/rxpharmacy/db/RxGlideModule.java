package com.teltarel.rxpharmacy.db;

/**
 * Glide module for the app; uses the library's default configuration.
 */
public class RxGlideModule extends com.bumptech.glide.module.AppGlideModule {

}
