/*
 * Builds a settings screen with one retention card for local backups and one for each of four
 * upload destinations, plus an optional prune switch for incremental backups. Each card is filled
 * from its own preference keys with a mode (0 deletes nothing, 1 keeps by days, 2 keeps by count)
 * and is then tracked in `sections`. Stored modes other than 0, 1 and 2 are mapped from older
 * settings when the form is filled and when it is compared. A Save click compares each chosen
 * retention with the one now in effect and asks for confirmation if more would be deleted. Only
 * then does it write every card back to preferences. A back press with edits asks before
 * discarding them.
 */
package com.mirazo.SMSBackupRestore.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.PluralsRes

import com.google.android.material.switchmaterial.SwitchMaterial
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper
import com.mirazo.SMSBackupRestore.utilities.BackupCleanupHelper
import com.mirazo.SMSBackupRestore.utilities.ExpandableCardHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper

class AutomaticCleanupActivity : ProtectedActivity() {
    /**
     * Cards in the order `addSection` is called: local first, then Drive, Dropbox, OneDrive and
     * WebDAV. The snapshot list and the confirmation's destination list both follow this order.
     */
    private val sections = ArrayList<DestinationSection>()

    /**
     * Taken only after every card and the prune switch have been filled in `onCreate`, so the
     * filling itself never counts as an edit. Refreshed again on save.
     */
    private var initialState: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setGoBackOnUp(true)
        setContentView(R.layout.automatic_cleanup_activity)

        val container = findViewById<LinearLayout>(R.id.cleanup_sections_container)
        val inflater = LayoutInflater.from(this)

        // The local card has no provider, so the scroll extra can never target it. It has no
        // permanent-delete key and always counts as an enabled destination.
        addSection(
            container, inflater,
            getString(R.string.local_backup),
            provider = null,
            modeKey = "local_cleanup_mode",
            daysKey = "local_cleanup_days",
            countKey = "local_cleanup_count",
            permanentlyKey = null,
            isLocal = true,
            destinationEnabled = true
        )
        // Google Drive is the only card given a permanent-delete key. Each remote card is enabled
        // only while the matching upload preference is on.
        addSection(
            container, inflater,
            getString(R.string.google_drive),
            provider = PROVIDER_GOOGLE_DRIVE,
            modeKey = "drive_cleanup_mode",
            daysKey = "drive_delete_old_files",
            countKey = "drive_cleanup_count",
            permanentlyKey = "drive_delete_old_files_permanently",
            isLocal = false,
            destinationEnabled = PreferenceHelper.getBooleanPreference(
                this,
                "send_backup_drive"
            )
        )
        addSection(
            container, inflater,
            getString(R.string.dropbox),
            provider = PROVIDER_DROPBOX,
            modeKey = "dropbox_cleanup_mode",
            daysKey = "dropbox_delete_old_files",
            countKey = "dropbox_cleanup_count",
            permanentlyKey = null,
            isLocal = false,
            destinationEnabled = PreferenceHelper.getBooleanPreference(
                this,
                "send_backup_dropbox"
            )
        )
        addSection(
            container, inflater,
            getString(R.string.one_drive),
            provider = PROVIDER_ONE_DRIVE,
            modeKey = "one_drive_cleanup_mode",
            daysKey = "one_drive_delete_old_files",
            countKey = "one_drive_cleanup_count",
            permanentlyKey = null,
            isLocal = false,
            destinationEnabled = PreferenceHelper.getBooleanPreference(
                this,
                "send_backup_one_drive"
            )
        )
        addSection(
            container, inflater,
            getString(R.string.web_dav),
            provider = PROVIDER_WEB_DAV,
            modeKey = "web_dav_cleanup_mode",
            daysKey = "web_dav_delete_old_files",
            countKey = "web_dav_cleanup_count",
            permanentlyKey = null,
            isLocal = false,
            destinationEnabled = PreferenceHelper.getBooleanPreference(
                this,
                "send_backup_web_dav"
            )
        )

        // Must run before the snapshot below, because `currentState` reads the prune switch.
        setupIncrementalSection()

        findViewById<View>(R.id.automatic_cleanup_archive_note_card).visibility = if (isArchiveBackupType()) View.VISIBLE else View.GONE

        findViewById<View>(R.id.cleanup_save_button).setOnClickListener { handleSaveClicked() }
        findViewById<View>(R.id.cleanup_cancel_button).setOnClickListener { finish() }

        // Every `setText` and `check` made while filling the cards has already happened here.
        // Taking the snapshot earlier would make every back press look like an unsaved change.
        initialState = currentState()
        scrollToTargetProvider()
        registerBackCallback()
    }

    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Compares the full snapshot list, so restoring a field to its first value counts
                // as unchanged.
                override fun handleOnBackPressed() {
                    if (currentState() == initialState) {
                        // The callback is disabled before the press is dispatched again so that
                        // the default handling runs instead of this callback. Otherwise the
                        // activity could not close.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    } else {
                        // Yes closes without saving; No just dismisses the dialog and keeps the
                        // edits.
                        AlertDialogHelper.DisplayMessage(
                            this@AutomaticCleanupActivity,
                            getString(R.string.automatic_cleanup_discard_message),
                            R.string.button_yes,
                            { _, _ -> finish() },
                            R.string.button_no,
                            null
                        )
                    }
                }
            }
        )
    }

    // Snapshot of the form, compared on back press to detect unsaved changes
    private fun currentState(): List<String> {
        // Adds six entries per card in a fixed order, so two snapshots taken from the same cards
        // line up entry by entry.
        val state = ArrayList<String>()
        for (section in sections) {
            state.add(section.radioGroup.checkedRadioButtonId.toString())
            state.add(section.daysEditText.text.toString())
            state.add(section.countEditText.text.toString())
            state.add(section.permanentlySwitch.isChecked.toString())
            state.add(section.keepLastBackupSwitch.isChecked.toString())
            state.add(section.deleteNotUploadedSwitch.isChecked.toString())
        }
        // When the incremental section is hidden the switch is null and this entry is the string
        // "null" in every snapshot, so it never shows as a change.
        state.add((pruneSwitch?.isChecked).toString())
        return state
    }

    private fun isIncrementalBackupType(): Boolean {
        // An unset backup type reads as 1, which counts as neither incremental nor archive.
        return PreferenceHelper.getIntPreference(this, "backup_type", 1) == 3
    }

    private fun isArchiveBackupType(): Boolean {
        return PreferenceHelper.getIntPreference(this, "backup_type", 1) == 2
    }

    /**
     * Stays null unless the incremental section is shown. `saveData` then leaves the prune
     * preference alone, and local-deletion checks treat pruning as off.
     */
    private var pruneSwitch: SwitchMaterial? = null

    private fun setupIncrementalSection() {
        val visible = isIncrementalBackupType()
        val section = findViewById<View>(R.id.cleanup_incremental_section)
        if (!visible) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE
        pruneSwitch = findViewById<SwitchMaterial>(R.id.cleanup_prune_before_full_switch)?.also {
            it.isChecked = PreferenceHelper.getBooleanPreference(
                this,
                "cleanup_prune_incremental_before_last_full"
            )
        }
    }

    /**
     * Inflates one card, wires its controls, fills it from preferences and then attaches it. The
     * card is attached only after filling, and its `DestinationSection` is added to `sections`
     * last.
     */
    private fun addSection(
        container: LinearLayout,
        inflater: LayoutInflater,
        title: String,
        provider: String?,
        modeKey: String,
        daysKey: String,
        countKey: String,
        permanentlyKey: String?,
        isLocal: Boolean,
        destinationEnabled: Boolean
    ) {
        // Passing false for attachToRoot keeps the card detached until the `addView` at the end of
        // this method.
        val sectionView = inflater.inflate(R.layout.cleanup_destination_section, container, false)
        // Every card shares the same child ids, so the cards keep no view state across re-creation
        // and are prefilled from preferences instead.
        sectionView.isSaveFromParentEnabled = false
        sectionView.findViewById<TextView>(R.id.cleanup_section_title).text = title

        val radioGroup = sectionView.findViewById<RadioGroup>(R.id.cleanup_section_radioGroup)
        val daysEditText = sectionView.findViewById<EditText>(R.id.cleanup_days_editText)
        val countEditText = sectionView.findViewById<EditText>(R.id.cleanup_count_editText)
        val permanentlySwitch = sectionView.findViewById<SwitchMaterial>(R.id.cleanup_delete_permanently_switch)

        val keepLastBackupSwitch = sectionView.findViewById<SwitchMaterial>(R.id.cleanup_keep_last_backup_switch)

        val deleteNotUploadedSwitch = sectionView.findViewById<SwitchMaterial>(R.id.cleanup_delete_not_uploaded_switch)
        val divider = sectionView.findViewById<View>(R.id.cleanup_section_divider)

        val header = sectionView.findViewById<View>(R.id.cleanup_section_header)
        val body = sectionView.findViewById<View>(R.id.cleanup_section_body)
        val chevron = sectionView.findViewById<ImageView>(R.id.cleanup_section_expand_indicator)
        ExpandableCardHelper.bind(header, body, chevron, destinationEnabled)

        // The permanent-delete switch is shown and read from preferences only when a key is given.
        // Its checked state is still part of the snapshot, but it is saved only when the key is
        // non-null.
        if (permanentlyKey != null) {
            divider.visibility = View.VISIBLE
            permanentlySwitch.visibility = View.VISIBLE
            permanentlySwitch.isChecked =
                PreferenceHelper.getBooleanPreference(this, permanentlyKey)
        }

        val section = DestinationSection(
            view = sectionView,
            radioGroup = radioGroup,
            daysEditText = daysEditText,
            countEditText = countEditText,
            permanentlySwitch = permanentlySwitch,
            keepLastBackupSwitch = keepLastBackupSwitch,
            deleteNotUploadedSwitch = deleteNotUploadedSwitch,
            modeKey = modeKey,
            daysKey = daysKey,
            countKey = countKey,
            permanentlyKey = permanentlyKey,
            provider = provider,
            isLocal = isLocal,
            title = title,
            isDestinationEnabled = destinationEnabled
        )

        // Needs the finished `DestinationSection`, because it may set `showsDeleteNotUploaded` on
        // it.
        if (isLocal) {
            setUpLocalExtras(sectionView, divider, keepLastBackupSwitch, modeKey, section)
        }

        // Registered before `prefillSection`, so the `check` made while filling fires this
        // listener. That sets which of the two number fields can be edited.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            daysEditText.isEnabled = checkedId == R.id.cleanup_keep_days_radioButton
            countEditText.isEnabled = checkedId == R.id.cleanup_keep_count_radioButton
        }

        // The fallback quantities here, 30 days and 10 backups, match the ones used in filling,
        // comparing and saving.
        bindQuantityLabel(
            daysEditText,
            sectionView.findViewById(R.id.cleanup_days_unit_textView),
            R.plurals.cleanup_days_unit,
            30
        )
        bindQuantityLabel(
            countEditText,
            sectionView.findViewById(R.id.cleanup_count_unit_textView),
            R.plurals.cleanup_backups_unit,
            10
        )

        prefillSection(radioGroup, daysEditText, countEditText, modeKey, daysKey, countKey, isLocal)

        container.addView(sectionView)
        sections.add(section)
    }

    /**
     * Sets the unit label at once and again after each edit. The text is parsed with
     * `parsePositive`, so an empty field shows the plural for the default.
     */
    private fun bindQuantityLabel(
        editText: EditText,
        label: TextView,
        @PluralsRes pluralsId: Int,
        defaultValue: Int
    ) {
        updateQuantityLabel(editText, label, pluralsId, defaultValue)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                updateQuantityLabel(editText, label, pluralsId, defaultValue)
            }
        })
    }

    // Expands the section named by the intent extra and scrolls it into view
    private fun scrollToTargetProvider() {
        // Does nothing when the extra is missing or matches no card. The local card's null
        // provider never equals a string extra.
        val targetProvider = intent?.getStringExtra(EXTRA_TARGET_PROVIDER) ?: return
        val section = sections.firstOrNull { it.provider == targetProvider } ?: return
        ExpandableCardHelper.setExpanded(
            section.view.findViewById<View>(R.id.cleanup_section_body),
            section.view.findViewById<ImageView>(R.id.cleanup_section_expand_indicator),
            true
        )
        val rootView = findViewById<View>(R.id.automatic_cleanup_root_view)
        // Posted so that layout has run and `section.view.top` holds its real position. Scrolling
        // happens only if the root view is a `ScrollView`.
        section.view.post {
            (rootView as? ScrollView)?.smoothScrollTo(0, section.view.top)
        }
    }

    private fun updateQuantityLabel(
        editText: EditText,
        label: TextView,
        @PluralsRes pluralsId: Int,
        defaultValue: Int
    ) {
        // For example, the text "abc" with a default of 30 chooses the plural form for 30.
        label.text = resources.getQuantityString(pluralsId, parsePositive(editText, defaultValue))
    }

    /**
     * Adds the controls only the local card has: the note on a retired setting, the
     * keep-last-backup switch and the delete-not-uploaded switch.
     */
    private fun setUpLocalExtras(
        sectionView: View,
        divider: View,
        keepLastBackupSwitch: SwitchMaterial,
        modeKey: String,
        section: DestinationSection
    ) {
        // A mode of -1 shows the note that the old size-based setting no longer applies.
        if (BackupCleanupHelper.getMode(this, modeKey) == -1) {
            val legacyNote = sectionView.findViewById<TextView>(R.id.cleanup_section_note_textView)
            legacyNote.setText(R.string.automatic_cleanup_size_retired_note)
            legacyNote.visibility = View.VISIBLE
        }

        divider.visibility = View.VISIBLE

        keepLastBackupSwitch.visibility = View.VISIBLE
        sectionView.findViewById<View>(R.id.cleanup_keep_last_backup_description_textView).visibility =
            View.VISIBLE
        // The switch shows the inverse of the stored "do not keep" flag. It can't be changed while
        // the keep-backups-locally preference is on.
        keepLastBackupSwitch.isChecked =
            !PreferenceHelper.getBooleanPreference(this, "do_not_keep_last_backup_locally")
        keepLastBackupSwitch.isEnabled =
            !PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")

        // Email uploads also count here, although email has no card. The not-uploaded switch is
        // shown only when some upload is enabled, and the flag set here controls whether it is
        // confirmed and saved.
        if (anyUploadDestinationEnabled()) {
            section.showsDeleteNotUploaded = true
            section.deleteNotUploadedSwitch.visibility = View.VISIBLE
            sectionView.findViewById<View>(R.id.cleanup_delete_not_uploaded_description_textView).visibility =
                View.VISIBLE
            section.deleteNotUploadedSwitch.isChecked = PreferenceHelper.getBooleanPreference(
                this,
                "local_cleanup_delete_not_uploaded"
            )
        }
    }

    private fun anyUploadDestinationEnabled(): Boolean {
        return PreferenceHelper.getBooleanPreference(this, "send_backup_drive")
            || PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox")
            || PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive")
            || PreferenceHelper.getBooleanPreference(this, "send_backup_email")
            || PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav")
    }

    /**
     * Stored values of zero or less become 30 days or 10 backups in the fields, whichever mode is
     * selected.
     */
    private fun prefillSection(
        radioGroup: RadioGroup,
        daysEditText: EditText,
        countEditText: EditText,
        modeKey: String,
        daysKey: String,
        countKey: String,
        isLocal: Boolean
    ) {
        var daysValue = PreferenceHelper.getIntPreference(this, daysKey)
        var countValue = PreferenceHelper.getIntPreference(this, countKey)
        daysEditText.setText((if (daysValue > 0) daysValue else 30).toString())
        countEditText.setText((if (countValue > 0) countValue else 10).toString())

        // A stored mode outside 0 to 2 is treated as not yet migrated and is mapped from older
        // settings.
        when (BackupCleanupHelper.getMode(this, modeKey)) {
            0 ->
                radioGroup.check(R.id.cleanup_do_not_delete_radioButton)
            1 ->
                radioGroup.check(R.id.cleanup_keep_days_radioButton)
            2 ->
                radioGroup.check(R.id.cleanup_keep_count_radioButton)
            else ->
                prefillUnmigratedSection(radioGroup, daysEditText, daysValue, isLocal)
        }
    }

    /**
     * Picks a radio button from older settings. For the local card, a storage threshold above zero
     * selects keep-by-count with the count field as already filled, for example 10. Otherwise a
     * positive older scheduled-days value is copied into the days field and selected. For a remote
     * card, a positive stored days value selects keep-by-days; anything else selects no deletion.
     */
    private fun prefillUnmigratedSection(
        radioGroup: RadioGroup,
        daysEditText: EditText,
        daysValue: Int,
        isLocal: Boolean
    ) {
        if (isLocal) {
            if (PreferenceHelper.getIntPreference(this, "storage_threshold_value") > 0) {
                radioGroup.check(R.id.cleanup_keep_count_radioButton)
            } else {
                val legacyDays = BackupCleanupHelper.getLegacyScheduledBackupDays(this)
                if (legacyDays > 0) {
                    daysEditText.setText(legacyDays.toString())
                    radioGroup.check(R.id.cleanup_keep_days_radioButton)
                } else {
                    radioGroup.check(R.id.cleanup_do_not_delete_radioButton)
                }
            }
        } else {
            if (daysValue > 0) {
                radioGroup.check(R.id.cleanup_keep_days_radioButton)
            } else {
                radioGroup.check(R.id.cleanup_do_not_delete_radioButton)
            }
        }
    }

    /**
     * Saves straight away when nothing newly destructive is chosen. Otherwise it saves only when
     * Yes is picked in the dialog.
     */
    private fun handleSaveClicked() {
        val message = destructiveSaveMessage()
        if (message == null) {
            saveAndFinish()
        } else {
            AlertDialogHelper.DisplayMessage(
                this,
                message,
                R.string.button_yes,
                { _, _ -> saveAndFinish() },
                R.string.button_no,
                null
            )
        }
    }

    /**
     * Builds the confirmation text, or returns null when no confirmation is needed. If only
     * not-uploaded deletion is newly on, the result is that warning plus the generic save prompt.
     * If retention also narrows, the destination warning replaces the generic prompt. Parts are
     * joined by a blank line.
     */
    private fun destructiveSaveMessage(): String? {
        val parts = ArrayList<String>()
        if (isNewlyDeletingNotUploadedBackups()) {
            parts.add(getString(R.string.automatic_cleanup_delete_not_uploaded_confirmation))
        }
        val destructive = destinationsWithNewlyDestructiveRetention()
        if (destructive.isNotEmpty()) {
            parts.add(getString(
                R.string.automatic_cleanup_delete_confirmation,
                formatDestinationList(destructive)
            ))
        } else if (parts.isNotEmpty()) {
            parts.add(getString(R.string.automatic_cleanup_confirm_save))
        }
        if (parts.isEmpty()) return null
        return TextUtils.join("\n\n", parts)
    }

    /**
     * True only when the local not-uploaded switch is shown and checked, was not already stored as
     * on, and local cleanup will actually delete something after saving.
     */
    private fun isNewlyDeletingNotUploadedBackups(): Boolean {
        val local = sections.firstOrNull { it.isLocal } ?: return false
        if (!local.showsDeleteNotUploaded || !local.deleteNotUploadedSwitch.isChecked) {
            return false
        }
        if (PreferenceHelper.getBooleanPreference(this, "local_cleanup_delete_not_uploaded")) {
            return false
        }

        return localCleanupCanDeleteAfterSave(local)
    }

    /**
     * Local cleanup deletes something when its mode is not 0, or when incremental pruning is
     * switched on.
     */
    private fun localCleanupCanDeleteAfterSave(local: DestinationSection): Boolean {
        if (selectedMode(local) != 0) return true
        val pruneBox = pruneSwitch
        return pruneBox != null && pruneBox.isChecked
    }

    /**
     * The snapshot is refreshed before finishing so that the back callback finds no unsaved
     * changes.
     */
    private fun saveAndFinish() {
        saveData()
        PreferenceHelper.setBooleanPreference(this, "cleanup_prompt_shown", true)
        initialState = currentState()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Two titles use the "one and two" string resource. Any other count is joined with commas, for
     * example "A, B, C", and a single title comes back unchanged.
     */
    private fun formatDestinationList(destinations: List<String>): String {
        if (destinations.size == 2) {
            return getString(R.string.one_and_two, destinations[0], destinations[1])
        }
        return TextUtils.join(", ", destinations)
    }

    /**
     * Collects the titles of cards whose chosen retention deletes more than the current one, in
     * card order.
     */
    private fun destinationsWithNewlyDestructiveRetention(): List<String> {
        val destinations = ArrayList<String>()
        for (section in sections) {
            if (isNewlyDestructive(section)) {
                destinations.add(section.title)
            }
        }
        return destinations
    }

    // True when the selected retention would keep less than the retention currently in effect
    private fun isNewlyDestructive(section: DestinationSection): Boolean {
        // Disabled remote destinations are skipped. The local card is always enabled.
        if (!section.isDestinationEnabled) return false
        val newMode = selectedMode(section)
        if (newMode == 0) return false
        val newSize = if (newMode == 1) {
            parsePositive(section.daysEditText, 30)
        } else {
            parsePositive(section.countEditText, 10)
        }
        // When no retention is in effect, any deleting mode counts as newly destructive. For
        // example, a current setting of 30 days with 20 days chosen returns true. Choosing 5
        // backups when 30 days is in effect returns false, because different modes are never
        // compared by size.
        val current = comparableRetentionInEffect(section) ?: return true
        if (current.first != newMode) return false
        return newSize < current.second
    }

    /**
     * Returns the mode and size now in effect, or null when the stored mode deletes nothing or its
     * stored value is zero or less.
     */
    private fun comparableRetentionInEffect(section: DestinationSection): Pair<Int, Int>? {
        return when (BackupCleanupHelper.getMode(this, section.modeKey)) {
            0 -> null
            1 ->
                positiveOrNull(
                    1,
                    PreferenceHelper.getIntPreference(this, section.daysKey)
                )
            2 ->
                positiveOrNull(
                    2,
                    PreferenceHelper.getIntPreference(this, section.countKey)
                )
            else -> legacyRetentionInEffect(section)
        }
    }

    /**
     * For a remote card, the stored days value stands for the old retention. A local card with a
     * positive storage threshold returns null, so any new deleting mode is treated as newly
     * destructive. Otherwise it uses the older scheduled-days value.
     */
    private fun legacyRetentionInEffect(section: DestinationSection): Pair<Int, Int>? {
        if (!section.isLocal) {
            return positiveOrNull(
                1,
                PreferenceHelper.getIntPreference(this, section.daysKey)
            )
        }
        if (PreferenceHelper.getIntPreference(this, "storage_threshold_value") > 0) return null
        return positiveOrNull(
            1,
            BackupCleanupHelper.getLegacyScheduledBackupDays(this)
        )
    }

    private fun positiveOrNull(mode: Int, value: Int): Pair<Int, Int>? {
        return if (value > 0) Pair(mode, value) else null
    }

    /**
     * If no radio button is checked, the id matches neither case and maps to 0.
     */
    private fun selectedMode(section: DestinationSection): Int {
        return when (section.radioGroup.checkedRadioButtonId) {
            R.id.cleanup_keep_days_radioButton -> 1
            R.id.cleanup_keep_count_radioButton -> 2
            else -> 0
        }
    }

    /**
     * Writes only the number that belongs to the chosen mode, so the other field's text is
     * dropped. Invalid text is saved as the default, 30 days or 10 backups.
     */
    private fun saveData() {
        for (section in sections) {
            val mode = selectedMode(section)
            PreferenceHelper.setIntPreference(this, section.modeKey, mode)
            when (mode) {
                1 ->
                    PreferenceHelper.setIntPreference(
                        this,
                        section.daysKey,
                        parsePositive(section.daysEditText, 30)
                    )
                2 ->
                    PreferenceHelper.setIntPreference(
                        this,
                        section.countKey,
                        parsePositive(section.countEditText, 10)
                    )
            }
            // Only cards with a permanent-delete key write that switch.
            section.permanentlyKey?.let {
                PreferenceHelper.setBooleanPreference(this, it, section.permanentlySwitch.isChecked)
            }
            if (section.isLocal) {
                PreferenceHelper.setBooleanPreference(
                    this,
                    "do_not_keep_last_backup_locally",
                    !section.keepLastBackupSwitch.isChecked
                )
                // The not-uploaded flag is written only when its switch was shown, so a hidden
                // switch never overwrites the stored value.
                if (section.showsDeleteNotUploaded) {
                    PreferenceHelper.setBooleanPreference(
                        this,
                        "local_cleanup_delete_not_uploaded",
                        section.deleteNotUploadedSwitch.isChecked
                    )
                }
            }
        }
        // Left unwritten when the incremental section was hidden and the switch stayed null.
        pruneSwitch?.let {
            PreferenceHelper.setBooleanPreference(
                this,
                "cleanup_prune_incremental_before_last_full",
                it.isChecked
            )
        }
    }

    /**
     * Returns the field's value only when it parses as an integer above zero. For example, "45"
     * gives 45, while "", "0", "-5", "12a" or a number too large for Int all give `defaultValue`.
     */
    private fun parsePositive(editText: EditText, defaultValue: Int): Int {
        val text = editText.text.toString()
        if (!TextUtils.isEmpty(text)) {
            try {
                val value = text.toInt()
                if (value > 0) return value
            } catch (ignored: NumberFormatException) {
                // keep the default
            }
        }
        return defaultValue
    }

    /**
     * Ties one card's views to the preference keys it reads and writes, and to the flags that
     * decide which checks and saves apply to it.
     */
    private class DestinationSection(
        val view: View,
        val radioGroup: RadioGroup,
        val daysEditText: EditText,
        val countEditText: EditText,
        val permanentlySwitch: SwitchMaterial,
        val keepLastBackupSwitch: SwitchMaterial,
        val deleteNotUploadedSwitch: SwitchMaterial,
        val modeKey: String,
        val daysKey: String,
        val countKey: String,
        val permanentlyKey: String?,
        val provider: String?,
        val isLocal: Boolean,
        val title: String,
        val isDestinationEnabled: Boolean
    ) {
        /**
         * Set to true only by `setUpLocalExtras`, when the not-uploaded switch is shown.
         */
        var showsDeleteNotUploaded = false
    }

    /**
     * The provider strings are compared with the value of the `EXTRA_TARGET_PROVIDER` intent extra
     * to choose which card to expand and scroll to.
     */
    companion object {
        const val PROVIDER_GOOGLE_DRIVE = "drive"
        const val PROVIDER_DROPBOX = "dropbox"
        const val PROVIDER_ONE_DRIVE = "one_drive"
        const val PROVIDER_WEB_DAV = "web_dav"

        const val EXTRA_TARGET_PROVIDER = "target_provider"
    }
}
