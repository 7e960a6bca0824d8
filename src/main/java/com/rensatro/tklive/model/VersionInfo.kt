package com.rensatro.tklive.model

import com.landalin.updatemanager.model.IVersionInfo

/**
 * Reply of app/user/checkUpdate: is_update tells a newer version exists, named version, with its
 * notes (content) and download url.
 */
class VersionInfo(
    val is_update: Boolean = false,
    val version: String? = null,
    val content: String? = null,
    val url: String? = null
) : BaseResult(), IVersionInfo {
    override fun hasNewVersion() = is_update
    override fun getVersionName() = version
    override fun getUpdateNotes() = content
    override fun getDownloadUrl() = url
}
