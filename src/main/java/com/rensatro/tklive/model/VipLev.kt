/*
 * Immutable VIP level record; lev defaults to 0, and data-class equality compares every field.
 */
package com.rensatro.tklive.model

data class VipLev(
	val name: String,
	val lev: Int = 0,
	val grade: String,
	//已激活的，点亮的
	val medal: String,
	//未被点亮的，灰色的图
	val medal_unactivated: String,
	val picture_widget: String,
	val icon: String,
	val color: String
)
