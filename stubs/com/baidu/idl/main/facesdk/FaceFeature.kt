// Stand-in for the face SDK's feature engine (not to be had here). A feature is the image's grey
// levels averaged over an 8 x 8 grid and normalised; two features score 0 to 100 by their correlation.
package com.baidu.idl.main.facesdk

import kotlin.math.sqrt

class FaceFeature {
    fun init(): Int = 0

    /** grey holds one grey level (0-255) a pixel, row by row. */
    fun feature(grey: ByteArray, width: Int, height: Int): FloatArray {
        val sums = FloatArray(GRID * GRID)
        val counts = IntArray(GRID * GRID)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val cell = (y * GRID / height) * GRID + x * GRID / width
                sums[cell] += (grey[y * width + x].toInt() and 0xFF).toFloat()
                counts[cell]++
            }
        }
        val means = FloatArray(sums.size) { sums[it] / maxOf(counts[it], 1) }
        val average = means.average().toFloat()
        val spread = sqrt(means.map { (it - average) * (it - average) }.average()).toFloat()
        return FloatArray(means.size) { if (spread == 0f) 0f else (means[it] - average) / spread }
    }

    fun compare(first: FloatArray, second: FloatArray): Float {
        val correlation = first.indices.sumOf { (first[it] * second[it]).toDouble() } / first.size
        return (correlation * 100).toFloat().coerceIn(0f, 100f)
    }

    companion object {
        private const val GRID = 8
    }
}
