package com.rensatro.tklive.model

class TaskInfo : BaseResult()
