/*
 * Prints, rather than asserts, what a fresh start produces: the page address, every script sent to
 * it and the text lines of a newly made widget.
 */
package com.brarerio.dailyreading

import android.appwidget.AppWidgetManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: the app as a phone runs it, and what the page and the widget are shown. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class Start {
    @Test fun start() {
        val a = Page.open().get()
        // Runs pending main-thread work so that scripts posted during start are in the list.
        Page.last()
        println("page: " + shadowOf(a.web).lastLoadedUrl)
        Page.sent.forEach { println("sent to the page: $it") }
        val widgets = shadowOf(AppWidgetManager.getInstance(a))
        Page.lines(widgets.getViewFor(widgets.createWidget(TodayWidget::class.java, R.layout.widget))).forEach { println("widget: $it") }
    }
}
