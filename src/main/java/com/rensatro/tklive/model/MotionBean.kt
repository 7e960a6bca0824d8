/*
 * Declares a model class with no fields or methods.
 */
package com.rensatro.tklive.model

class MotionBean
