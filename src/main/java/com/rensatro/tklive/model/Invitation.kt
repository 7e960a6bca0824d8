package com.rensatro.tklive.model

class Invitation
