package jovic.milan.util

import java.util.Comparator

/**
 * The size check runs first, so lists of different lengths never reach the comparator.
 */
object CollectionUtils {
    /** True when both lists have the same size and the comparator finds each pair of items equal. */
    @JvmStatic
    fun <T> contentsEqual(first: List<T>, second: List<T>, comparator: Comparator<T>): Boolean =
        first.size == second.size && first.indices.all { comparator.compare(first[it], second[it]) == 0 }
}
