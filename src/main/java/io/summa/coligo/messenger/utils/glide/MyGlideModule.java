package io.summa.coligo.messenger.utils.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Used by Glide.
 *
 */
@GlideModule
public class MyGlideModule extends AppGlideModule {
}
