/*
 * Finds the launcher activity through the package manager's launch intent and builds it through
 * its whole lifecycle with that intent. It then walks the window's view tree depth first, printing
 * the resource entry name and text of each TextView that is shown.
 */
package com.melvonex.smoothierecipes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start, not a test: Robolectric, the app's host here, opens the manifest's launcher activity the way Android
// does, and what the screen shows is printed. `mvn -q test -Dtest=StartScreen` (the test run leaves it out).
@RunWith(RobolectricTestRunner::class)
class StartScreen {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails the run when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        show(Robolectric.buildActivity(screen, launch).setup().get().window.decorView)
    }

    private fun show(view: View) {
        // isShown is false when the view or any of its ancestors is not VISIBLE, so hidden text is
        // skipped.
        if (view is TextView && view.isShown) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
