package ru.bririnix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.bririnix.android.data.SessionStore

/**
 * Not a test (no *Test name): starts MainActivity under Robolectric, the Android host here.
 * mvn -q test -Dtest=LaunchApp -Dlaunch.baseUrl=http://127.0.0.1:8765 [-Dlaunch.click=Регистрация]
 * prints the UI tree and writes target/launch-N.png for the start and after each click.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    /**
     * An empty rule, because ActivityScenario starts the activity. The rule only reads and clicks
     * its compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        // The base-URL setting points the app at the server stand-in before it starts.
        System.getProperty("launch.baseUrl")?.let { url ->
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
                .edit().putString(SessionStore.KEY_BASE_URL, url).commit()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The leading empty step stands for the start screen, and blank entries are dropped. For
        // example, "A,,B" gives steps "", "A" and "B", written as screens 0, 1 and 2.
        val steps = listOf("") + System.getProperty("launch.click", "").split(',').filter { it.isNotBlank() }
        steps.forEachIndexed { i, text ->
            if (text.isNotEmpty()) rule.onNodeWithText(text).performClick()
            rule.waitForIdle()
            // Prints the merged semantics tree of the whole window for each step.
            println("== screen $i ${if (text.isEmpty()) "(start)" else "after click '$text'"}\n" + rule.onRoot().printToString())
            // Drawing runs on the activity's thread. The NATIVE graphics mode is what makes draw
            // produce real pixels under Robolectric.
            scenario.onActivity { activity ->
                val v = activity.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // Written relative to the working directory, overwriting any earlier file with the
                // same index.
                File("target/launch-$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        scenario.close()
    }
}
