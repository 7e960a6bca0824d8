/*
 * Declares an empty model class with no fields or methods.
 */
package com.rensatro.tklive.model

class CommodityTab
