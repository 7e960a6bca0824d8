/*
 * Lets callers use FileUriHelper under the name UriUtils.
 */
package com.rensatro.tklive.util

typealias UriUtils = FileUriHelper
