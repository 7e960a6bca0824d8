package com.rensatro.tklive.model

import java.io.Serializable

/**
 * Represents a generic, mutable pair of two values.
 *
 * Two pairs are equal if both components are equal.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @property first First value.
 * @property second Second value.
 */
data class MPair<A, B>(
    var first: A,
    var second: B
) : Serializable {

    /**
     * Returns string representation of the [MPair] including its [first] and [second] values.
     */
    override fun toString(): String = "MPair($first, $second)"
}
