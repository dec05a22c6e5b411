/*
 * Registers an app Glide module so Glide generates the GlideApp API used above.
 */
package com.beldevio.main;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
