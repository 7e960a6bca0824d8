package com.rensatro.tklive.model

class RedEnvelopeData
