package com.rensatro.tklive.model

class RedEnvelope
