package com.mirazo.SMSBackupRestore.utilities.restore

/** Point-in-time snapshot of device signals. */
data class DeviceState(
    val defaultSmsSubId: Int?,
    val defaultSubActive: Boolean?,
    val activeSubCount: Int?,
    val subscriptionError: String?,
    val simState: String?,
    val airplaneMode: Boolean?,
    val user: String?,
    val systemUser: Boolean?,
    val managedProfile: Boolean?,
    val freeDataBytes: Long?,
    val availMemBytes: Long?,
    val lowMemory: Boolean?,
    val defaultSmsApp: Boolean?
)
