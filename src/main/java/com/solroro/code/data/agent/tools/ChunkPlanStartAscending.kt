/*
 * Orders chunk plans by startIndex, smallest first; plans with equal starts compare as equal.
 */
package com.solroro.code.data.agent.tools

import kotlin.comparisons.compareValues

internal class ChunkPlanStartAscending : Comparator<ChunkPlan> {
    override fun compare(a: ChunkPlan, b: ChunkPlan): Int =
        compareValues(a.startIndex, b.startIndex)
}
