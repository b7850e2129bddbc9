/*
 * Returns true with odds of 1 in n; n must be positive.
 */
package com.calnotra.bnewmusicplayer.autil

import java.util.Random

object G_ProbabilityGenerateUtil {

    fun generateProbability(n: Int): Boolean {
        return Random().nextInt(n) == 0
    }
}
