package com.rensatro.tklive.activity

import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.google.gson.reflect.TypeToken

/**
 * Carries ListModel<UserInfo> as a runtime Type for parsing the live-member request.
 */
internal class UserListTypeToken : TypeToken<ListModel<UserInfo>>()
