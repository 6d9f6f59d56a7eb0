/*
 * Checks a freshly set-up MainActivity before any request is sent: which layouts are visible, the
 * button label, the keep-screen-on window flag, and that a half-filled form only raises a toast.
 */
package com.galtelor.live

import android.view.WindowManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own activity,
     * already taken through create, start and resume by setupActivity.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    @Test
    fun startsOnLoginScreenWithScreenKeptOn() {
        assertTrue(activity.shown(R.id.loginLayout))
        // shown compares against VISIBLE, so false here holds for both GONE and INVISIBLE.
        assertEquals(listOf(false, false, false), listOf(R.id.playlistLayout, R.id.playerView, R.id.offlineMessage).map(activity::shown))
        assertEquals("ACCESS GALLERY", activity.findViewById<Button>(R.id.loginButton).text.toString())
        // The and keeps only the keep-screen-on bit of the window flags, so any nonzero result
        // means it is set.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun emptyFieldToastsAndSendsNothing() {
        val button = activity.findViewById<Button>(R.id.loginButton)
        // Rules out a toast left over from setup, so the toast read below must come from the
        // click.
        assertNull(ShadowToast.getLatestToast())
        // Only the username is filled; the password stays empty.
        activity.findViewById<android.widget.EditText>(R.id.usernameInput).setText("someone")
        button.performClick()
        assertEquals("Please enter both credentials", ShadowToast.getTextOfLatestToast())
        // An enabled button with its original label means the click never entered the waiting
        // state seen in LoginTest.
        assertTrue(button.isEnabled)
        assertEquals("ACCESS GALLERY", button.text.toString())
    }
}
