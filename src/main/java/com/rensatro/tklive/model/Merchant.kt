/*
 * Holds a merchant's ids, name, logo and URL as a Serializable data class.
 */
package com.rensatro.tklive.model

import java.io.Serializable

data class Merchant(
    var wid: String,
    var logo: String,
    var name: String,
    var url: String,
    var unid: String
) : Serializable
