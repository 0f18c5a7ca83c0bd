package com.jalvelix.hutor3d

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsPageAndShowsLabel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity).contentView as WebView
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertEquals("JalvelixHutor3D", activity.getString(R.string.app_name))
        assertEquals("JalvelixHutor3D", activity.title)
    }
}
