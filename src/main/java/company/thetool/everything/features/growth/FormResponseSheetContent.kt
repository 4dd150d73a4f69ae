/*
 * Renders one form submission as a scrolling column of labelled rows: metadata rows first, then
 * one row per entry of fields in list order, then file links and the source URL. Each optional
 * metadata row is skipped when its value is absent. The context is used only to open a file's URL
 * when its row is tapped.
 */
package company.thetool.everything.features.growth

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * The body of the form-response sheet - one answer per field, in field order.
 * Fields map to answers by their `key`.
 */
@Composable
internal fun FormResponseSheetContent(
    submission: SJ,
    person: String?,
    company: String?,
    fields: List<SJ>,
    context: Context,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .fillMaxWidth()
            .padding(horizontal = Metrics.gutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The Submitted row appears only when the format call returns a non-null string for
        // created_at.
        SupportFormat.format(submission["created_at"].text, "MMM d, yyyy, h:mm a")
            ?.let { Answer("Submitted", it) }
        // A null or empty person shows no row; the same rule holds for company below.
        person?.takeIf { it.isNotEmpty() }?.let { Answer("Person", it) }
        company?.takeIf { it.isNotEmpty() }?.let { Answer("Company", it) }
        // The submitter's email only shows when no person is matched.
        submission["submitted_email"].text
            .takeIf { person == null }
            ?.let { Answer("Email", it) }
        // Each field reads its answer from the submission's answers under that field's key. An
        // empty cell text becomes "-", so every field still gets a row, for example a field with
        // no stored answer shows "-".
        fields.forEach { field ->
            val value = FormDefinition.cellText(submission["answers"][field["key"].str])
                .ifEmpty { "-" }
            Answer(FormDefinition.columnLabel(field), value)
        }

        val files = submission["files"].array
        // The Files header depends only on the array being non-empty.
        if (files.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Files",
                    style = Type.sans(
                        12.sp,
                        weight = FontWeight.Medium,
                        color = Palette.ink.copy(alpha = 0.5f),
                    ),
                )
                // A file with no url text gets no row. A file with a url but no name is labelled
                // "File".
                files.forEach { file ->
                    file["url"].text?.let { url ->
                        Row(
                            modifier = Modifier.tap { openUrl(context, url) },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconView(Icon.file, 14.dp)
                            // maxLines = 1 keeps a long file name to a single line.
                            Text(
                                file["name"].text ?: "File",
                                maxLines = 1,
                                style = Type.sans(14.sp, color = Palette.ink),
                            )
                        }
                    }
                }
            }
        }

        // Source is the last answer row, and the spacer below adds bottom room after it.
        submission["source_url"].text?.let { Answer("Source", it) }
        Spacer(Modifier.height(20.dp))
    }
}
