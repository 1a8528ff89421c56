/*
 * Runs a puzzle in which the player removes a multigraph's edges by picking three mutually
 * adjacent vertices, each pick deleting one copy of each of the triangle's three edges. onCreate
 * loads the saved best level and places up to ten vertex images. It fills the shared adjacency
 * matrix am from a fixed level graph or a random one, then wires click, long-press drag, undo,
 * previous, next and barrier-toggle handlers that all change local state captured by nested
 * functions. trianglesMade is a stack that undo and redo pop to restore edges. Levels change
 * either in place through playCurrentLevel or by finishing and restarting the activity with its
 * own intent, so currentLevel is held outside the activity instance.
 */
package com.example.trianglewiper

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.random.Random

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * numVerts and am are first read from the level tables when the class loads and are
         * reassigned by playCurrentLevel; am holds edge multiplicities, symmetric in its indices,
         * and is read and written by selection, undo, redo and computeCut.
         */
        var numVerts = levelOrders[currentLevel]
        var am = emptyGraphs[currentLevel]
        /**
         * Centre coordinates in pixels, x then y, for up to ten vertices; placeVertices fills the
         * first numVerts rows and dragging moves them.
         */
        var vp: Array<Array<Float>> = arrayOf(
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f),
            arrayOf(0f, 0f)
        )
        /**
         * True while the barrier hint is active; it is cleared whenever a level starts or is won.
         */
        var cutActive = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wiper_view)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The full display size in pixels drives both vertex placement and the barrier test in
        // computeCut.
        val width = displayMetrics.widthPixels.toFloat()
        val height = displayMetrics.heightPixels.toFloat()
        // Offset from a vertex centre to its image's top-left corner
        val fifteenDp = 15 * resources.getDimension(R.dimen.one_dp)
        // selected runs parallel to vert, and the counters below track a pick of up to three
        // vertices that is still in progress.
        val selected = arrayOf(false, false, false, false, false, false, false, false, false, false)
        // Triangles still to remove; the level size minus this equals the number of entries in
        // trianglesMade, which undo and redo rely on to find the newest entry.
        var numTrianglesRemaining = levelSizes[currentLevel]
        var numCurrentlySelected = 0
        var currentSelection = ArrayList<Int>()
        val vert = arrayListOf(
            findViewById<ImageView>(R.id.vertex_0),
            findViewById<ImageView>(R.id.vertex_1),
            findViewById<ImageView>(R.id.vertex_2),
            findViewById<ImageView>(R.id.vertex_3),
            findViewById<ImageView>(R.id.vertex_4),
            findViewById<ImageView>(R.id.vertex_5),
            findViewById<ImageView>(R.id.vertex_6),
            findViewById<ImageView>(R.id.vertex_7),
            findViewById<ImageView>(R.id.vertex_8),
            findViewById<ImageView>(R.id.vertex_9))
        var numTrianglesBuilt = 0
        // Stack of removed triangles stored as vertex index triples, newest last.
        val trianglesMade = ArrayList<Array<Int>>()
        var triA = 0
        var triB = 0
        var triC = 0
        // Becomes true once a triangle is removed or a drag ends, after which the previous button
        // restarts the level instead of going back.
        var levelAttempted = false
        var dragEnded = false
        var displayLevel = currentLevel + 1
        val ding = MediaPlayer.create(this, R.raw.win)
        // The player is released on ON_DESTROY, so it does not outlive the activity when finish()
        // is called to restart it.
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) ding.release() })
        val sharedPref = getSharedPreferences("saved-best-level", Context.MODE_PRIVATE)

        // The preference file and the key share one name; the default 0 makes level 0 the best on
        // a first run.
        bestLevel = sharedPref.getInt("saved-best-level", 0)
        // One-shot flag: when set, play jumps to the saved best level, and clearing it keeps later
        // restarts on whatever level is then chosen.
        if (setCurrentAsBest) {
            setCurrentAsBest = false
            currentLevel = bestLevel
        }
        findViewById<TextView>(R.id.leveltext).y = (height*0.02).toFloat()
        (findViewById<TextView>(R.id.leveltext)).text = "Level " + displayLevel
        findViewById<TextView>(R.id.textview).y = (height*0.5).toFloat()

        // Levels 0, 2 and 5 use fixed relative positions; the others sit on an ellipse centred at
        // (0.5·width, 0.25·height) with radii 0.3·width and 0.15·height, rotated by
        // 2π/phaseShift[currentLevel]. Each y is scaled by height/2, so every vertex stays in the
        // top half of the screen. For example, with width 1080 a point at angle 0 lands at x =
        // 0.8·1080 = 864.
        fun placeVertices() {
            if (currentLevel == 0) {
                for (i in 0 until numVerts) {
                    vp[i][0] = (relVertPositions0[i][0] * width).toFloat()
                    vp[i][1] = (relVertPositions0[i][1] * height / 2).toFloat()
                }
            } else if (currentLevel == 2) {
                for (i in 0 until numVerts) {
                    vp[i][0] = (relVertPositions2[i][0] * width).toFloat()
                    vp[i][1] = (relVertPositions2[i][1] * height / 2).toFloat()
                }
            } else if (currentLevel == 5) {
                for (i in 0 until numVerts) {
                    vp[i][0] = (relVertPositions5[i][0] * width).toFloat()
                    vp[i][1] = (relVertPositions5[i][1] * height / 2).toFloat()
                }
            } else if (8 <= currentLevel && 9 >= currentLevel) {
                // Levels 8 and 9 place nine vertices around the ring in the order given by
                // reordering, and put vertex 9 at the ring's centre.
                for (i in 0..8) {
                    vp[reordering[i]][0] = ((0.5 + 0.3 * Math.cos(2 * Math.PI * i / 9 + 2 * Math.PI / phaseShift[currentLevel])) * width).toFloat()
                    vp[reordering[i]][1] = ((0.5 - 0.3 * Math.sin(2 * Math.PI * i / 9 + 2 * Math.PI / phaseShift[currentLevel])) * height / 2).toFloat()
                }
                vp[9][0] = (width * 0.5).toFloat()
                vp[9][1] = (height * 0.5 / 2).toFloat()
            } else {
                for (i in 0 until numVerts) {
                    vp[i][0] = ((0.5 + 0.3 * Math.cos(2 * Math.PI * i / numVerts + 2 * Math.PI / phaseShift[currentLevel])) * width).toFloat()
                    vp[i][1] = ((0.5 - 0.3 * Math.sin(2 * Math.PI * i / numVerts + 2 * Math.PI / phaseShift[currentLevel])) * height / 2).toFloat()
                }
            }
            // Views past numVerts are hidden, and visible ones are shifted by fifteenDp so each
            // image is centred on its vp point.
            for (i in 0 until maxNumVerts) {
                if (i < numVerts) {
                    vert[i].x = vp[i][0] - fifteenDp
                    vert[i].y = vp[i][1] - fifteenDp
                    vert[i].visibility = View.VISIBLE
                } else {
                    vert[i].visibility = View.INVISIBLE
                }
            }
        }

        // Drops the partial selection and its black tint; it runs after every third tap, after a
        // second tap on a vertex that is not adjacent, and at each level start.
        fun clearVertices() {
            numCurrentlySelected = 0
            currentSelection = ArrayList()
            for (i in 0 until maxNumVerts) {
                vert[i].clearColorFilter()
                selected[i] = false
            }
        }

        // Adds random vertex triples as triangles until levelSizes[currentLevel] of them are
        // placed. A triple is accepted only if its three vertices differ and none of its three
        // edges already has multiplicity 2. The graph is therefore built entirely from triangles
        // and can always be cleared, for example by removing them in the order they were added.
        fun randomizeGraph() {
            var size = 0
            var tries = 0
            // If 1000 draws pass before the target is reached, size and tries are reset, and this
            // outer loop clears the matrix and starts over.
            while (size < levelSizes[currentLevel]) {
                for (i in 0 until numVerts) {
                    for (j in 0 until numVerts) {
                        am[i][j] = 0
                    }
                }
                while ((size < levelSizes[currentLevel]) && (tries<1000)) {
                    val i = Random.nextInt(0, maxNumVerts)
                    val j = Random.nextInt(0, maxNumVerts)
                    val k = Random.nextInt(0, maxNumVerts)
                    tries += 1
                    if ((i != j) && (i != k) && (j != k)) {
                        if (am[i][j] < 2 && am[i][k] < 2 && am[j][k] < 2) {
                            am[i][j] ++
                            am[j][i] ++
                            am[i][k] ++
                            am[k][i] ++
                            am[j][k] ++
                            am[k][j] ++
                            size ++
                        }
                    }
                }
                if (tries >= 1000) {
                    tries = 0
                    size = 0
                }
            }
        }

        // Levels below 9 copy the fixed level graph into am, and level 9 or higher gets a random
        // one; the canvas is invalidated so the new edges are drawn.
        fun initializeEdges() {
            if (currentLevel < 9) {
                for (i in 0 until numVerts) {
                    for (j in 0 until numVerts) {
                        am[i][j] = levelGraphs[currentLevel][i][j]
                    }
                }
            } else {
                randomizeGraph()
            }
            findViewById<CanvasView>(R.id.canv).invalidate()
        }

        // The barrier toggle appears from level 3 on; levels 7 and 8 match no branch, so the text
        // view keeps whatever it already shows.
        fun initializeMessages() {
            cutActive = false
            if (currentLevel >= 3) {
                findViewById<ImageButton>(R.id.toggle_cut).visibility = View.VISIBLE
            }
            if (currentLevel != 9) {
                when (currentLevel) {
                    0 -> findViewById<TextView>(R.id.textview).text = "Instructions:\nTouch three dots that make a triangle to remove those lines.  Remove all lines to win!"
                    1 -> findViewById<TextView>(R.id.textview).text = "Tip:\nUse the undo button (lower left) if you get stuck."
                    2 -> findViewById<TextView>(R.id.textview).text = "Tip:\nLong press on a dot if you want to move it."
                    3 -> findViewById<TextView>(R.id.textview).text = "Tip:\nYou unlocked a new tool (lower right).  Try it out!"
                    4 -> findViewById<TextView>(R.id.textview).text = "Tip:\nFinish off any dots with only two lines touching them."
                    5 -> findViewById<TextView>(R.id.textview).text = "Tip:\nSolving this one is like filling an empty 3x3 Sudoku puzzle!"
                    6 -> findViewById<TextView>(R.id.textview).text = "Tip:\nDoubled lines might need to go into different triangles."
                }
            } else {
                findViewById<TextView>(R.id.textview).text = "This level is randomly generated!"
            }
        }

        // Sets up the level named by currentLevel without restarting the activity. numVerts and am
        // must be assigned before placeVertices and initializeEdges, which read them. The next
        // button shows only for levels below the best reached.
        fun playCurrentLevel() {
            displayLevel = currentLevel + 1
            (findViewById<TextView>(R.id.leveltext)).text = "Level " + displayLevel
            if (currentLevel < bestLevel) {
                findViewById<ImageButton>(R.id.next_button).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.next_button).visibility = View.INVISIBLE
            }
            numVerts = levelOrders[currentLevel]
            am = emptyGraphs[currentLevel]
            numTrianglesRemaining = levelSizes[currentLevel]
            levelAttempted = false
            placeVertices()
            clearVertices()
            initializeEdges()
            initializeMessages()
        }

        fun redoCurrentLevel() {
            //Undo every triangle made so far and restart this level.
            numTrianglesBuilt = levelSizes[currentLevel] - numTrianglesRemaining
            // Pops every stored triangle, newest first, and adds back its three edges so am
            // returns to the level's starting graph; with a level size of 5 and 2 triangles
            // remaining, this makes 3 pops.
            while (numTrianglesBuilt > 0) {
                triA = trianglesMade[numTrianglesBuilt - 1][0]
                triB = trianglesMade[numTrianglesBuilt - 1][1]
                triC = trianglesMade[numTrianglesBuilt - 1][2]
                am[triA][triB]++
                am[triB][triA]++
                am[triA][triC]++
                am[triC][triA]++
                am[triB][triC]++
                am[triC][triB]++
                trianglesMade.removeAt(numTrianglesBuilt - 1)
                numTrianglesRemaining++
                numTrianglesBuilt--
            }
            findViewById<CanvasView>(R.id.canv).invalidate()

            // After the edges are restored, the counters are reset and the vertices go back to
            // their starting positions, undoing any drags.
            numVerts = levelOrders[currentLevel]
            numTrianglesRemaining = levelSizes[currentLevel]
            levelAttempted = false
            placeVertices()
            clearVertices()
            findViewById<TextView>(R.id.textview).text = ""
        }

        // Splits the vertices by whether a centre lies left of 0.53·width and above 0.55·height.
        // Each edge copy inside one side adds 2, and each copy that crosses subtracts 1. A
        // triangle wholly on one side therefore contributes 6, while a crossing one has two
        // crossing edges and one that does not, contributing 0. Because cutval depends only on the
        // edges left, cutval/6 counts the triangles that need not cross, and the result counts
        // those that must. For example, 3 triangles left with cutval 6 gives 3 − 1 = 2.
        fun computeCut():Int {
            var cutval = 0
            for (i in 0 until numVerts) {
                for (j in 0 until i) {
                    if (am[i][j] >= 1) {
                        if (vp[i][0] < width*0.53 && vp[i][1] < height*0.55) {
                            if (vp[j][0] < width*0.53 && vp[j][1] < height*0.55) {
                                cutval += (2 * am[i][j])
                            } else {
                                cutval -= am[i][j]
                            }
                        } else {
                            if (vp[j][0] < width*0.53 && vp[j][1] < height*0.55) {
                                cutval -= am[i][j]
                            } else {
                                cutval += (2 * am[i][j])
                            }
                        }
                    }
                }
            }
            return (numTrianglesRemaining-(cutval/6))
        }

        // Compares the count from computeCut with the triangles left. Fewer gives an "at least"
        // hint and equal means all must cross. More can only come from a negative cutval, which no
        // split of the remaining edges into triangles produces, so the player is told to undo.
        fun updateCutText() {
            val numCrossing = computeCut()
            var plural = "s"
            if (numTrianglesRemaining == 1) {plural = ""}
            if (numCrossing < numTrianglesRemaining) {
                findViewById<TextView>(R.id.textview).text = "\nYou have " + (numTrianglesRemaining) + " triangle" + plural + " to go, and\nat least " + numCrossing + " should cross the barrier."
            }
            if (numCrossing == numTrianglesRemaining) {
                findViewById<TextView>(R.id.textview).text = "\nYou have " + (numTrianglesRemaining) + " triangle" + plural + " to go, and\nall should cross the barrier."
            }
            if (numCrossing > numTrianglesRemaining) {
                findViewById<TextView>(R.id.textview).text = "\nYou should undo."
            }
        }

        // The level is set up before the listeners are attached, so numVerts below already matches
        // it.
        playCurrentLevel()

        for (j in 0 until numVerts) {
            // A long press installs a drag listener on vertex j, and the listener stays installed
            // afterwards.
            vert[j].setOnLongClickListener {
                vert[j].setOnTouchListener { v: View?, event: MotionEvent ->
                    val pCount = event.pointerCount
                    // After a drag ends, touches pass straight through until the next long press
                    // clears dragEnded.
                    if (dragEnded) {
                        return@setOnTouchListener false
                    }
                    for (i in 0 until pCount) {
                        val x = event.getX(i); val y = event.getY(i)
                        val act = event.action
                        when (act) {
                            MotionEvent.ACTION_MOVE -> {
                                // Event coordinates are relative to the vertex view, whose centre
                                // lies fifteenDp from its corner, so each move event puts the
                                // vertex centre under the finger.
                                vp[j][0] += x - fifteenDp
                                vp[j][1] += y - fifteenDp
                                vert[j].x = vp[j][0] - fifteenDp
                                vert[j].y = vp[j][1] - fifteenDp
                                (findViewById<CanvasView>(R.id.canv)).invalidate()
                            }
                            // Lifting the finger ends the drag, refreshes the barrier hint for the
                            // new positions and counts as an attempt, so the previous button will
                            // restart the level instead of leaving it.
                            MotionEvent.ACTION_UP -> {
                                if (cutActive) {
                                    updateCutText()
                                }
                                levelAttempted = true
                                dragEnded = true
                            }
                        }
                    }
                    // Returning false lets the view handle the event as well, so click and
                    // long-press detection keep working.
                    false
                }
                // Clearing dragEnded here makes the drag listener active again for this long
                // press.
                dragEnded = false
                return@setOnLongClickListener true
            }
        }

        findViewById<ImageButton>(R.id.prev_button).setOnClickListener {
            // Going back is allowed only from an untouched level above 0; otherwise the current
            // level is reset in place.
            if ((currentLevel > 0) && !levelAttempted) {
                currentLevel -= 1
                playCurrentLevel()
            } else {
                redoCurrentLevel()
            }
        }

        // finish followed by startActivity with the same intent rebuilds the activity, and
        // onCreate then reads currentLevel, which this instance does not hold.
        findViewById<ImageButton>(R.id.next_button).setOnClickListener {
            if (currentLevel< bestLevel) {
                currentLevel += 1
            }
            finish()
            startActivity(intent)
        }

        // Switching the hint off blanks the message, and switching it on computes the hint at
        // once; either way the canvas is redrawn.
        findViewById<ImageButton>(R.id.toggle_cut).setOnClickListener {
            if (cutActive) {
                cutActive = false
                (findViewById<TextView>(R.id.textview)).text = ""
                findViewById<CanvasView>(R.id.canv).invalidate()
            } else {
                cutActive = true
                updateCutText()
                findViewById<CanvasView>(R.id.canv).invalidate()
            }
        }

        findViewById<ImageButton>(R.id.undo).setOnClickListener {
            //Triangle undo
            numTrianglesBuilt = levelSizes[currentLevel] - numTrianglesRemaining
            if (numTrianglesBuilt > 0) {
                triA = trianglesMade[numTrianglesBuilt - 1][0]
                triB = trianglesMade[numTrianglesBuilt - 1][1]
                triC = trianglesMade[numTrianglesBuilt - 1][2]
                am[triA][triB]++
                am[triB][triA]++
                am[triA][triC]++
                am[triC][triA]++
                am[triB][triC]++
                am[triC][triB]++
                findViewById<CanvasView>(R.id.canv).invalidate()
                trianglesMade.removeAt(numTrianglesBuilt - 1)
                numTrianglesRemaining++
            }

            //Winning button undo
            findViewById<Button>(R.id.button).visibility = View.INVISIBLE

            //Cut info update
            if (cutActive) {
                updateCutText()
            }
        }

        // A three-tap selection: the first tap marks a vertex, the second must share an edge with
        // it, and the third must share edges with both. Then one copy of each of the triangle's
        // edges is removed.
        for (i in 0 until numVerts) {
            vert[i].setOnClickListener {
                when (numCurrentlySelected) {
                    0 -> {
                        //If nothing is selected, this is step one.
                        vert[i].setColorFilter(Color.BLACK)
                        selected[i] = true
                        numCurrentlySelected++
                        currentSelection.add(i)
                    }
                    1 -> {
                        //If one thing is selected, this is round 2.  Check if it works.
                        if (am[currentSelection[0]][i] >= 1) {
                            vert[i].setColorFilter(Color.BLACK)
                            selected[i] = true
                            numCurrentlySelected++
                            currentSelection.add(i)
                        } else {
                            clearVertices()
                        }
                    }
                    2 -> {
                        if ((am[currentSelection[0]][i] >= 1) && (am[currentSelection[1]][i] >= 1)) {
                            levelAttempted = true
                            // Stored as (third, first, second); undo and redo restore all three
                            // pairs, so the order inside the triple does not matter.
                            trianglesMade.add(arrayOf(i, currentSelection[0], currentSelection[1]))
                            am[currentSelection[0]][currentSelection[1]]--
                            am[currentSelection[1]][currentSelection[0]]--
                            am[currentSelection[0]][i]--
                            am[i][currentSelection[0]]--
                            am[currentSelection[1]][i]--
                            am[i][currentSelection[1]]--
                            findViewById<CanvasView>(R.id.canv).invalidate()
                            numTrianglesRemaining--
                            if (cutActive) {
                                updateCutText()
                            }

                            // Clearing the last triangle plays the sound, drops the barrier hint
                            // and shows a per-level message and the continue button.
                            if (numTrianglesRemaining == 0) {
                                ding.start()
                                cutActive = false
                                findViewById<CanvasView>(R.id.canv).invalidate()
                                when (currentLevel) {
                                    0 -> findViewById<TextView>(R.id.textview).text = "Good!"
                                    1 -> findViewById<TextView>(R.id.textview).text = "Well done!"
                                    2 -> findViewById<TextView>(R.id.textview).text = "Very nice!"
                                    3 -> findViewById<TextView>(R.id.textview).text = "Wow!"
                                    4 -> findViewById<TextView>(R.id.textview).text = "Awesome!"
                                    5 -> findViewById<TextView>(R.id.textview).text = "Epic!"
                                    6 -> findViewById<TextView>(R.id.textview).text = "Amazing!"
                                    7 -> findViewById<TextView>(R.id.textview).text = "Clever!"
                                    8 -> findViewById<TextView>(R.id.textview).text = "Incredible!"
                                    // excl gains one "!" each time the win button replays the
                                    // final level, so the message grows with every repeat.
                                    9 -> findViewById<TextView>(R.id.textview).text = "You win" + excl
                                }
                                if (currentLevel >= maxLevels - 1) {
                                    findViewById<Button>(R.id.button).text = "New random"
                                } else {
                                    findViewById<Button>(R.id.button).text = "Next level"
                                }

                                findViewById<Button>(R.id.button).visibility = View.VISIBLE
                                // Advances the level and saves it only when it beats the stored
                                // best. At the last level currentLevel stays the same, so the
                                // restart plays that level again.
                                findViewById<Button>(R.id.button).setOnClickListener {
                                    finish()
                                    if (currentLevel < maxLevels - 1) {
                                        currentLevel += 1
                                        if (currentLevel > bestLevel) {
                                            bestLevel = currentLevel
                                            with (sharedPref.edit()) {
                                                putInt("saved-best-level", bestLevel)
                                                apply()
                                            }
                                        }
                                    } else {
                                        excl += "!"
                                    }
                                    startActivity(intent)
                                }
                            }
                        }
                        // Every third tap ends the selection, whether or not it formed a triangle.
                        clearVertices()
                    }
                }
            }
        }
    }

    /**
     * Returning without calling super makes the back button do nothing.
     */
    override fun onBackPressed() {
        return
    }
}
