/*
 * Robolectric tests that drive MainActivity through its views and check the shared state it edits:
 * the line counts in am, the dot positions in vp and the top-level game variables. Each test
 * starts from launch, which stores a best level before building the activity, so the game opens on
 * that level. Before that, reset restores the globals, since they outlive any one activity. board
 * renders CanvasView into a bitmap to read what is drawn, and solve searches a graph for triangles
 * that wipe it.
 */
package com.example.trianglewiper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.example.trianglewiper.MainActivity.Companion.am
import com.example.trianglewiper.MainActivity.Companion.vp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Shadow of the latest MediaPlayer created, set by the listener in reset; it stays null until
     * one is made.
     */
    private var player: ShadowMediaPlayer? = null

    @Before
    fun reset() {
        currentLevel = 0
        bestLevel = 0
        // Set back to true so that each launch applies the saved best level again.
        setCurrentAsBest = true
        excl = "!"
        // Gives every data source a default MediaInfo so the shadow player can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    }

    // Saves the best level and starts the game as the launcher does.
    private fun launch(best: Int): MainActivity {
        // commit writes synchronously, so the value is stored before the activity reads it during
        // setup.
        prefs().edit().putInt("saved-best-level", best).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("saved-best-level", Context.MODE_PRIVATE)

    private fun MainActivity.dot(i: Int): ImageView = findViewById(resources.getIdentifier("vertex_$i", "id", packageName))

    private fun MainActivity.tap(vararg dots: Int) = dots.forEach { dot(it).performClick() }

    private fun MainActivity.text() = findViewById<TextView>(R.id.textview).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    // The colour the board shows at (x, y), transparent where nothing is drawn.
    private fun MainActivity.board(x: Float, y: Float): Int {
        // Runs pending main-thread work first so the bitmap shows the latest state; getPixel
        // returns 0 where nothing was drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val canv = findViewById<CanvasView>(R.id.canv)
        val bitmap = Bitmap.createBitmap(canv.width, canv.height, Bitmap.Config.ARGB_8888)
        canv.draw(Canvas(bitmap))
        return bitmap.getPixel(x.toInt(), y.toInt())
    }

    /**
     * Samples the midpoint of the line from i to j. On a doubled line this point falls in the gap
     * between the two 3dp-wide strokes, which sit 3dp either side of it.
     */
    private fun MainActivity.lineMiddle(i: Int, j: Int) = board((vp[i][0] + vp[j][0]) / 2, (vp[i][1] + vp[j][1]) / 2)

    private fun copy(graph: Array<Array<Int>>) = Array(graph.size) { graph[it].copyOf() }

    // Finds triangles that wipe the whole graph, or null when there are none.
    private fun solve(graph: Array<Array<Int>>): List<Int>? {
        // Takes the first pair with lines left, in row order; when none is left, the graph is
        // wiped and the empty list ends the search.
        val (i, j) = (0 until maxNumVerts).flatMap { a -> (0 until maxNumVerts).map { a to it } }
            .firstOrNull { (a, b) -> graph[a][b] > 0 } ?: return emptyList()
        for (k in 0 until maxNumVerts) {
            if (graph[i][k] > 0 && graph[j][k] > 0) {
                val rest = copy(graph)
                // Removes one count from each side of the triangle, in both directions, so rest
                // stays symmetric like its input.
                for ((a, b) in listOf(i to j, i to k, j to k)) { rest[a][b]--; rest[b][a]-- }
                // Returns the first branch that wipes everything, as flat triples of dots. For
                // Level 1 this gives 0, 1, 2 from the pair (0, 1), then 0, 3, 4 from the pair (0,
                // 3).
                solve(rest)?.let { return listOf(i, j, k) + it }
            }
        }
        // No third dot completes the pair (i, j), so this branch is a dead end.
        return null
    }

    @Test
    fun startOpensOnSavedBestLevelAndShowsIt() {
        val activity = launch(4)
        assertEquals("Level 5", activity.findViewById<TextView>(R.id.leveltext).text.toString())
        assertEquals("Tip:\nFinish off any dots with only two lines touching them.", activity.text())
        // Level index 4 uses levelOrders[4] = 8 dots, so dots 0 to 7 show and dots 8 and 9 are
        // hidden.
        assertEquals((0..9).map { if (it < 8) View.VISIBLE else View.INVISIBLE }, (0..9).map { activity.dot(it).visibility })
        assertTrue(am.contentDeepEquals(levelGraphs[4]))

        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(bitmap))
        // Saves a screenshot for viewing; File.outputStream throws if the target directory does
        // not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun tappingATriangleWipesItsLinesAndAMistakeWipesNothing() {
        val activity = launch(0)
        assertNotEquals(0, activity.lineMiddle(0, 1))
        activity.tap(0)
        assertNotNull(activity.dot(0).colorFilter)
        activity.tap(1, 2)
        assertEquals(listOf(0, 0, 0, 1), listOf(am[0][1], am[0][2], am[1][2], am[0][3]))
        assertNull(activity.dot(0).colorFilter)
        assertEquals(0, activity.lineMiddle(0, 1))

        // A second tap on a dot not joined to the first clears the selection.
        activity.tap(3, 1)
        assertNull(activity.dot(3).colorFilter)
        // A third tap on a dot not joined to both wipes nothing.
        activity.tap(0, 3, 2)
        assertEquals(listOf(1, 1, 1), listOf(am[0][3], am[0][4], am[3][4]))
    }

    @Test
    fun winningPlaysTheSoundAndNextLevelSavesIt() {
        val activity = launch(0)
        activity.tap(0, 1, 2, 0, 3, 4)
        // player is set when the activity creates its MediaPlayer; STARTED means the win sound is
        // playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals("Good!", activity.text())
        val button = activity.findViewById<Button>(R.id.button)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Next level", button.text.toString())

        button.performClick()
        // Next level stores the new level, 1, as the saved best and restarts MainActivity.
        assertEquals(1, prefs().getInt("saved-best-level", 0))
        assertEquals(1, currentLevel)
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun undoRestoresTheLastTriangleAndHidesTheWinButton() {
        val activity = launch(0)
        activity.tap(0, 1, 2, 0, 3, 4)
        activity.click(R.id.undo)
        assertEquals(listOf(1, 1, 1, 0), listOf(am[0][3], am[0][4], am[3][4], am[0][1]))
        assertEquals(View.INVISIBLE, activity.findViewById<Button>(R.id.button).visibility)
    }

    @Test
    fun backStepsBackBeforeATryAndAfterwardsRestartsTheLevel() {
        val activity = launch(1)
        activity.click(R.id.prev_button)
        assertEquals(0, currentLevel)
        assertEquals("Level 1", activity.findViewById<TextView>(R.id.leveltext).text.toString())

        activity.tap(0, 1, 2)
        activity.click(R.id.prev_button)
        assertEquals(0, currentLevel)
        // After a triangle has been wiped, back restores Level 1's full graph and clears the text.
        assertTrue(am.contentDeepEquals(levelGraphs[0]))
        assertEquals("", activity.text())
    }

    @Test
    fun forwardIsShownOnlyBelowTheBestLevel() {
        val activity = launch(2)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.next_button).visibility)
        activity.click(R.id.prev_button)
        // After stepping back to level index 1, the best level 2 lies ahead, so forward appears.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.next_button).visibility)

        activity.click(R.id.next_button)
        assertEquals(2, currentLevel)
        assertTrue(activity.isFinishing)
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun draggingADotMovesItAndRefreshesTheBarrier() {
        val activity = launch(3)
        activity.click(R.id.toggle_cut)
        // dx is how far dot 3 must move for its centre to land at 0.8 of the screen width.
        val dx = 0.8f * activity.resources.displayMetrics.widthPixels - vp[3][0]
        val start = arrayOf(vp[3][0], vp[3][1])
        // The dot's centre is taken as 15dp from its view's top-left corner, the offset between vp
        // and the view's x.
        val centre = 15 * activity.resources.getDimension(R.dimen.one_dp)
        activity.dot(3).performLongClick()
        // The finger sits on the dot's centre and moves dx to the right.
        activity.dot(3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, centre + dx, centre, 0))
        activity.dot(3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(start[0] + dx, vp[3][0], 0.01f)
        assertEquals(start[1], vp[3][1], 0.01f)
        assertEquals(vp[3][0] - centre, activity.dot(3).x, 0.01f)
        // Before the move, all 5 triangles had to cross the barrier, as the next test shows; with
        // dot 3 moved right, only 4 must.
        assertEquals("\nYou have 5 triangles to go, and\nat least 4 should cross the barrier.", activity.text())

        // The level now counts as tried, so back restarts it.
        activity.click(R.id.prev_button)
        assertEquals(3, currentLevel)
    }

    @Test
    fun barrierToolShowsTheBarrierAndItsTexts() {
        val activity = launch(3)
        val x = 0.25f * activity.resources.displayMetrics.widthPixels
        // This point lies on the barrier's horizontal stroke, which runs from the left edge to
        // 0.53 of the width at 0.55 of the height.
        val y = 0.55f * activity.resources.displayMetrics.heightPixels
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toggle_cut).visibility)
        assertEquals(0, activity.board(x, y))
        activity.click(R.id.toggle_cut)
        val all = "\nYou have 5 triangles to go, and\nall should cross the barrier."
        assertEquals(all, activity.text())
        assertNotEquals(0, activity.board(x, y))

        // (0, 1, 2) is not one of the level's triangles, and lies wholly left of the barrier.
        activity.tap(0, 1, 2)
        // All three lines exist in Level 4, so the tap wipes them.
        assertEquals("\nYou should undo.", activity.text())
        activity.click(R.id.undo)
        assertEquals(all, activity.text())

        activity.click(R.id.toggle_cut)
        assertEquals("", activity.text())
        assertEquals(0, activity.board(x, y))
    }

    @Test
    fun randomLevelHasAnExactSolutionAndKeepsItsGraphOnRestart() {
        val activity = launch(9)
        assertEquals("This level is randomly generated!", activity.text())
        val graph = copy(am)
        // solve must find an exact cover; 36 entries are 12 triangles of three dots, matching
        // levelSizes[9].
        val triangles = solve(graph)!!
        assertEquals(3 * levelSizes[9], triangles.size)

        activity.tap(*triangles.take(3).toIntArray())
        activity.click(R.id.prev_button)
        // Restarting the random level reloads the same graph rather than generating a new one.
        assertTrue(am.contentDeepEquals(graph))

        activity.tap(*triangles.toIntArray())
        assertEquals("You win!", activity.text())
        val button = activity.findViewById<Button>(R.id.button)
        assertEquals("New random", button.text.toString())
        button.performClick()
        // New random adds one exclamation mark to excl and replays the same level index.
        assertEquals("!!", excl)
        assertEquals(9, currentLevel)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyIsIgnored() {
        val activity = launch(0)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Both halves of a back press are dispatched, and the activity stays open.
        assertFalse(activity.isFinishing)
    }
}
