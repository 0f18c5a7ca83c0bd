package com.jalvelix.hutor3d

/** Описание доступного обновления */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val notes: String?
)
