/*
 * Orders chunk plans by startIndex, largest first, by swapping the arguments passed to
 * compareValues.
 */
package com.solroro.code.data.agent.tools

import kotlin.comparisons.compareValues

internal class ChunkPlanStartDescending : Comparator<ChunkPlan> {
    override fun compare(a: ChunkPlan, b: ChunkPlan): Int =
        compareValues(b.startIndex, a.startIndex)
}
