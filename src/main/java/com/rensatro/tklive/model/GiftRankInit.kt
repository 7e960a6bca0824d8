package com.rensatro.tklive.model

class GiftRankInit : BaseResult()
