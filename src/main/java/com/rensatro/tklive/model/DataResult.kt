/*
 * Wraps one reply's data of type T alongside BaseResult's common fields.
 */
package com.rensatro.tklive.model

data class DataResult<T>(val data: T) : BaseResult()
