package com.rensatro.tklive.model

class GiftRank
