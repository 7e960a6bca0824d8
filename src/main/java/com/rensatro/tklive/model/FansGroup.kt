/*
 * Holds a fans group's name and total, along with BaseResult's common reply fields.
 */
package com.rensatro.tklive.model

class FansGroup(@JvmField var gang_name: String?, @JvmField var gang_total: Int) : BaseResult()
