package com.calnotra.bnewmusicplayer

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * 放在module下
 */
@GlideModule
class G_MyAppGlideModule : AppGlideModule()
