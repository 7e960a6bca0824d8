/*
 * Upload reply carrying only the URL of the uploaded image.
 */
package com.rensatro.tklive.model

data class UploadFile(val imgUrl: String) : BaseResult()
