/*
 * Holds one activity's title, timing, rules, state and reward text.
 */
package com.rensatro.tklive.model

data class Activity(
	val title: String?,
	val is_over: Boolean,
	val start_time: Long,
	val end_time: Long,
	val end_time_txt: String?,
	val rules: String?,
	val state: String?,
	val reward: String?
)
