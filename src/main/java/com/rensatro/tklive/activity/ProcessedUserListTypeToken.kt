/*
 * Holds ListModel<UserInfo> as a runtime Type, for findProcessedValue lookups in SetAdminActivity.
 */
package com.rensatro.tklive.activity

import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.google.gson.reflect.TypeToken

internal class ProcessedUserListTypeToken : TypeToken<ListModel<UserInfo>>()
