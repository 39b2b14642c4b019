/*
 * Counts the outcome of a restore, merges per-part results into a total, and renders them either
 * as rows in a TableLayout or as plain text. Counters are bumped during a restore through the
 * increment methods and the inherited success and invalid counts, and addRestoreResult sums
 * another result into this one. addResultToTable adds a bold title and four count rows, plus a
 * tappable invalid row when any record failed.
 */
package com.mirazo.SMSBackupRestore.models

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.InvalidCallsActivity
import com.mirazo.SMSBackupRestore.activities.InvalidMessagesActivity
import java.util.Locale

/**
 * Holds the statistic info about the restore operation
 */
class RestoreResult(backupMode: String?) : BackupRestoreOperationResult(backupMode) {
    var totalRecords = 0

    /**
     * Private, yet addRestoreResult reads it from the other instance, which Kotlin allows within
     * the same class.
     */
    private var recordsProcessed = 0

    var duplicates = 0

    var recoveredAddresses = 0

    var draftsRestored = false

    /**
     * Counts are summed, draftsRestored becomes true if either side restored drafts, and the other
     * result's invalid calls and messages are appended without deduplication.
     */
    fun addRestoreResult(restoreResult: RestoreResult) {
        successfulCount += restoreResult.successfulCount
        invalidCount += restoreResult.invalidCount
        totalRecords += restoreResult.totalRecords
        duplicates += restoreResult.duplicates
        recordsProcessed += restoreResult.recordsProcessed
        recoveredAddresses += restoreResult.recoveredAddresses

        if (restoreResult.draftsRestored) {
            draftsRestored = true
        }

        invalidCalls.addAll(restoreResult.invalidCalls)
        invalidMessages.addAll(restoreResult.invalidMessages)
    }

    fun incrementDuplicates() {
        duplicates++
    }

    fun incrementRecoveredAddresses() {
        recoveredAddresses++
    }

    fun incrementRecordsProcessed() {
        recordsProcessed++
    }

    fun addResultToTable(context: Context, tableLayout: TableLayout, title: String) {
        val layoutInflater = LayoutInflater.from(context)
        val textView = TextView(context)
        textView.text = title
        textView.setTypeface(null, Typeface.BOLD)
        textView.textSize = 16f
        tableLayout.addView(textView)

        addRowToTable(
            layoutInflater,
            tableLayout,
            context.getString(R.string.records_in_backup),
            SpannableString.valueOf(totalRecords.toString())
        )

        addRowToTable(
            layoutInflater,
            tableLayout,
            context.getString(R.string.processed),
            SpannableString.valueOf(recordsProcessed.toString())
        )

        addRowToTable(
            layoutInflater,
            tableLayout,
            context.getString(R.string.restored),
            SpannableString.valueOf(successfulCount.toString())
        )

        addRowToTable(
            layoutInflater,
            tableLayout,
            context.getString(R.string.duplicates_skipped),
            SpannableString.valueOf(duplicates.toString())
        )

        // The invalid row appears only when something failed; recoveredAddresses and
        // draftsRestored are not shown in the table at all.
        if (invalidCount > 0) {
            val view = context.getString(R.string.button_view).uppercase(Locale.getDefault());
            val spannableBuilder = SpannableStringBuilder()
            spannableBuilder.append(invalidCount.toString())
            spannableBuilder.append("  ")
            // Only the VIEW word is clickable: with invalidCount 3 the text is "3  VIEW", start is
            // 3 and the span covers 3 to 7.
            val start = spannableBuilder.length

            spannableBuilder.append(view)
            spannableBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    var intent: Intent? = null

                    // Only the "calls" and "sms" modes open a list; for any other mode a tap does
                    // nothing.
                    if ("calls" == backupMode) {
                        intent = Intent(context, InvalidCallsActivity::class.java)
                    } else if ("sms" == backupMode) {
                        intent = Intent(context, InvalidMessagesActivity::class.java)
                    }

                    if (intent != null) {
                        // The whole result, including its invalid lists, is passed under this key.
                        intent.putExtra("BackupRestoreOperationResult", this@RestoreResult)
                        context.startActivity(intent)
                    }
                }
            }, start, start + view.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            addRowToTable(
                layoutInflater,
                tableLayout,
                context.getString(R.string.invalid),
                SpannableString.valueOf(spannableBuilder)
            )
        }
    }

    @SuppressLint("InflateParams")
    private fun addRowToTable(layoutInflater: LayoutInflater, contentTable: TableLayout, category: String?, value: Spannable?) {
        // Inflated without a parent so the row can be added to the table afterwards, which is what
        // the lint suppression covers.
        val tableRow =
            layoutInflater.inflate(R.layout.operation_result_table_row, null)

        val textView = tableRow.findViewById<TextView>(R.id.operation_result_row_category_text)
        textView.text = category

        val valueView = tableRow.findViewById<TextView>(R.id.operation_result_row_category_value)
        valueView.text = value
        valueView.setLinksClickable(true)
        // LinkMovementMethod lets taps reach the ClickableSpan in the value text; without it the
        // VIEW link would not respond.
        valueView.setMovementMethod(LinkMovementMethod.getInstance())

        tableRow.visibility = View.VISIBLE
        contentTable.addView(tableRow)
    }

    /**
     * Plain-text summary that, unlike the table, includes recovered recipients; the values fill
     * the %s slots in order.
     */
    override fun toString(): String {
        val row = """
                    In backup: %s
                    Processed: %s
                    Restored: %s
                    Duplicates: %s
                    Recipients recovered: %s
                    Invalid: %s""".trimIndent()

        return String.format(
            row,
            totalRecords,
            recordsProcessed,
            successfulCount,
            duplicates,
            recoveredAddresses,
            invalidCount
        )
    }
}
