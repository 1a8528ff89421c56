package com.example.trianglewiper

// The levels and the game state that MainActivity reads. Levels are shown as "Level 1" to
// "Level 10" (currentLevel 0 to 9); Level 10 is generated at random by MainActivity.

val maxLevels = 10
val maxNumVerts = 10

var currentLevel = 0
var bestLevel = 0
// The saved best level is applied once per process.
var setCurrentAsBest = true
// Level 10's win text grows by one "!" per replay.
var excl = "!"

// Dots per level. It never decreases, as the dots' listeners are attached for the level the
// activity opened on and prev_button may step back.
val levelOrders = arrayOf(5, 6, 6, 7, 8, 9, 9, 9, 10, 10)
// Triangles that wipe each level.
val levelSizes = arrayOf(2, 3, 4, 5, 6, 9, 10, 11, 12, 12)

// Sums the triangles into a matrix of line counts, so each level is wiped by exactly them.
private fun graphOf(vararg triangles: Array<Int>): Array<Array<Int>> {
    val graph = Array(maxNumVerts) { Array(maxNumVerts) { 0 } }
    for ((a, b, c) in triangles) {
        graph[a][b]++; graph[b][a]++
        graph[a][c]++; graph[c][a]++
        graph[b][c]++; graph[c][b]++
    }
    return graph
}

val levelGraphs = arrayOf(
    // Level 1: two triangles meeting at dot 0
    graphOf(arrayOf(0, 1, 2), arrayOf(0, 3, 4)),
    // Level 2: three outer triangles; the inner one (0, 2, 4) leaves no triangle behind
    graphOf(arrayOf(0, 1, 2), arrayOf(2, 3, 4), arrayOf(4, 5, 0)),
    // Level 3: dots 0, 3, 1 and 4, 2, 5 stand in rows, so their lines overlap
    graphOf(arrayOf(0, 1, 2), arrayOf(0, 3, 4), arrayOf(1, 3, 5), arrayOf(2, 4, 5)),
    // Level 4
    graphOf(arrayOf(0, 1, 4), arrayOf(1, 2, 5), arrayOf(0, 2, 6), arrayOf(3, 4, 5), arrayOf(1, 3, 6)),
    // Level 5: dots 1 and 5 have only two lines
    graphOf(arrayOf(0, 1, 2), arrayOf(4, 5, 6), arrayOf(0, 3, 4), arrayOf(0, 6, 7), arrayOf(2, 4, 7),
        arrayOf(2, 3, 6)),
    // Level 6: groups {0, 1, 2}, {3, 4, 5} and {6, 7, 8}, a 3x3 Latin square
    graphOf(arrayOf(0, 3, 6), arrayOf(0, 4, 7), arrayOf(0, 5, 8), arrayOf(1, 3, 7), arrayOf(1, 4, 8),
        arrayOf(1, 5, 6), arrayOf(2, 3, 8), arrayOf(2, 4, 6), arrayOf(2, 5, 7)),
    // Level 7: five doubled lines
    graphOf(arrayOf(4, 5, 8), arrayOf(3, 5, 7), arrayOf(3, 7, 8), arrayOf(0, 2, 3), arrayOf(2, 5, 6),
        arrayOf(3, 4, 8), arrayOf(1, 2, 5), arrayOf(1, 3, 6), arrayOf(1, 4, 7), arrayOf(2, 4, 6)),
    // Level 8
    graphOf(arrayOf(1, 3, 5), arrayOf(1, 4, 8), arrayOf(1, 2, 6), arrayOf(0, 1, 6), arrayOf(3, 4, 6),
        arrayOf(0, 2, 5), arrayOf(0, 3, 7), arrayOf(2, 3, 4), arrayOf(0, 4, 8), arrayOf(3, 5, 6),
        arrayOf(1, 7, 8)),
    // Level 9: dot 9 in the centre of the ring
    graphOf(arrayOf(4, 7, 8), arrayOf(0, 1, 6), arrayOf(1, 5, 9), arrayOf(1, 7, 9), arrayOf(3, 7, 9),
        arrayOf(1, 2, 7), arrayOf(2, 6, 9), arrayOf(5, 6, 9), arrayOf(2, 5, 8), arrayOf(0, 3, 4),
        arrayOf(0, 4, 9), arrayOf(3, 8, 9))
)

// MainActivity fills and edits these in place.
val emptyGraphs = Array(maxLevels) { Array(maxNumVerts) { Array(maxNumVerts) { 0 } } }

// Dot positions [x, y] as fractions of the width and of half the height, for Levels 1, 3 and 6.
val relVertPositions0 = arrayOf(
    arrayOf(0.5, 0.5), arrayOf(0.2, 0.2), arrayOf(0.2, 0.8), arrayOf(0.8, 0.2), arrayOf(0.8, 0.8))
val relVertPositions2 = arrayOf(
    arrayOf(0.2, 0.3), arrayOf(0.8, 0.3), arrayOf(0.5, 0.8),
    arrayOf(0.5, 0.3), arrayOf(0.2, 0.8), arrayOf(0.8, 0.8))
val relVertPositions5 = arrayOf(
    arrayOf(0.68, 0.27), arrayOf(0.5, 0.23), arrayOf(0.32, 0.27),
    arrayOf(0.1, 0.6), arrayOf(0.15, 0.76), arrayOf(0.28, 0.87),
    arrayOf(0.72, 0.87), arrayOf(0.85, 0.76), arrayOf(0.9, 0.6))

// The ring is turned by 2π/n, so dot 0 sits at the top.
val phaseShift = arrayOf(4, 4, 4, 4, 4, 4, 4, 4, 4, 4)
// The dot at each ring slot on Levels 9 and 10.
val reordering = arrayOf(0, 4, 8, 3, 7, 2, 6, 1, 5)
