/*
 * Declares an empty model class without any members.
 */
package com.rensatro.tklive.model

class PayType
