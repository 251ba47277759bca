/*
 * Subclasses Glide's AppGlideModule without overriding anything, so it adds no custom options.
 */
package com.dormetro.android.common;

import com.bumptech.glide.module.AppGlideModule;

public final class SisGlideModule extends AppGlideModule {

}
