package com.rensatro.tklive.model

class RedEnvelopeType
