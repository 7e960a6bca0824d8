/*
 * Holds the current Level, made of a lev number and a star count.
 */
package com.rensatro.tklive.model

data class LevInfo(val current: Level) {
    data class Level(val lev: Int, val star: Int)
}
