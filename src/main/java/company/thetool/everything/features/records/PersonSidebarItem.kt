/*
 * Puts the person sidebar in a top-aligned Box 20 dp below the previous list item, and turns its
 * four callbacks into writes to state the caller owns. Each callback first stores the entry to
 * edit, then sets the sheet key to "experience" or "education", so the sheet that key picks can
 * read the chosen entry.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** Sidebar with work and education entries. */
@Composable
fun LazyItemScope.PersonSidebarItem(
    model: RecordDetailModel,
    editingExperience: MutableState<JsonObject?>,
    sheet: MutableState<String>,
    editingEducation: MutableState<JsonObject?>,
) =
    Box(Modifier.padding(top = 20.dp), Alignment.TopStart) {
        // A null entry means a new item, and an edit passes the tapped JsonObject, so one sheet
        // key serves both adding and editing.
        PersonSidebar(
            model = model,
            onNewExperience = {
                writeEditingExperience(editingExperience, null)
                writeSheet(sheet, "experience")
            },
            onEditExperience = {
                writeEditingExperience(editingExperience, it)
                writeSheet(sheet, "experience")
            },
            onNewEducation = {
                writeEditingEducation(editingEducation, null)
                writeSheet(sheet, "education")
            },
            onEditEducation = {
                writeEditingEducation(editingEducation, it)
                writeSheet(sheet, "education")
            },
        )
    }
