package com.mirazo.SMSBackupRestore.utilities.backup

import android.content.Context

import com.mirazo.SMSBackupRestore.utilities.ContactsHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PermissionManager

/**
 * Resolves contact names by phone number, with a per-backup cache. The provider lookups run once
 * per distinct number.
 */
class ContactNameCache {
    /**
     * The key is nullable, so a null number is also cached and looked up only once.
     */
    private val names = HashMap<String?, String>()
    private var canReadContacts: Boolean? = null

    fun getName(context: Context, number: String?): String {
        return names.getOrPut(number) {
            // Without the contact filter a contact is always returned, so it is never null here.
            val contact = ContactsHelper.getContactForNumber(context, number, false, canReadContacts(context))!!
            contact.name
        }
    }

    /**
     * Call this before starting a new backup so that permission changes and fresh contact data are
     * picked up between backups.
     */
    fun clear() {
        names.clear()
        // Reset to null rather than false so the next backup checks the permission again.
        canReadContacts = null
    }

    private fun canReadContacts(context: Context): Boolean {
        val cached = canReadContacts
        if (cached != null) return cached

        val hasPermission = PermissionManager.checkPermissionsForReadingContacts(context)
        if (!hasPermission) {
            LogHelper.logWarn(NO_CONTACTS_PERMISSION_MESSAGE)
        }
        // A false result is cached too, so the warning is logged once until clear() is called.
        canReadContacts = hasPermission
        return hasPermission
    }

    companion object {
        const val NO_CONTACTS_PERMISSION_MESSAGE = "No permission to read contacts. Contact names will not be looked up for this backup."
    }
}
