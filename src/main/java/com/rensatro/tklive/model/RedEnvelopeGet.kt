/*
 * Declares an empty model class holding no data.
 */
package com.rensatro.tklive.model

class RedEnvelopeGet
