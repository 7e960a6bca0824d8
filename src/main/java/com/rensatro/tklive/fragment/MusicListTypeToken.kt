/*
 * Holds the generic ListModel<Music> type, used to read MusicPlay page replies.
 */
package com.rensatro.tklive.fragment

import com.google.gson.reflect.TypeToken
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Music

class MusicListTypeToken: TypeToken<ListModel<Music>>()
