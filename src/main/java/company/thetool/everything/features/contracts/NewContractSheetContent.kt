/*
 * Renders the new-contract sheet as one of three views picked by a page string: an action menu, a
 * searchable template list, or an upload form. The view state lives in MutableState objects owned
 * by the caller. Menu rows write pageState to move between views. The template row also launches
 * loadTemplates on launchScope, which fills templatesState, and the picker reads that list. The
 * same onDone callback goes to createPO, TemplateUseAction and CUploadForm, while the menu's close
 * button calls onDone(null). Any page other than "menu" or "templates" falls through to the upload
 * branch.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.DividerLine
import company.thetool.everything.ui.kit.EmptyState
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.TexturinaFamily
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.IconView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Page content of the new-contract sheet: the menu, the template picker,
// or the upload form for "contract" / "external".
internal class NewContractSheetContent(
    private val onDone: (String?) -> Unit,
    private val launchScope: CoroutineScope,
    private val creatingState: MutableState<String?>,
    private val pageState: MutableState<String>,
    private val templatesState: MutableState<List<J>?>,
    private val templateSearchState: MutableState<String>,
) {
    /** Opens the template's use screen (/templates/<id>/use). */
    private fun useTemplate(t: J) = TemplateUseAction(onDone, t.raw ?: kotlinx.serialization.json.JsonNull)()

    /**
     * The view comes from the page argument, not from pageState.value. Clicks only write
     * pageState, so the visible view changes only when invoke runs again with a different page.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, page: String) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (page == "menu") {
                SheetHeader("New contract", onClose = { onDone(null) })
                Column(
                    modifier = Modifier.padding(top = 14.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The label reads "Creating..." only while creatingState holds "order_form".
                    // createPO gets null as its last argument here, where the invoice row below
                    // passes "invoice".
                    PanelRow(
                        title = if (creatingState.value == "order_form") "Creating..." else "Create a contract",
                        icon = Icon.plus,
                        onClick = { createPO(launchScope, creatingState, onDone, null) },
                    )
                    // This row follows the same pattern as the contract row, keyed on "invoice".
                    // Each row checks only its own key, so while one create is running the other
                    // row keeps its normal label.
                    PanelRow(
                        title = if (creatingState.value == "invoice") "Creating..." else "Create an invoice",
                        icon = Icon.navFinance,
                        onClick = { createPO(launchScope, creatingState, onDone, "invoice") },
                    )
                    // "contract" reaches the else branch below and opens the form in
                    // CUploadMode.Contract.
                    PanelRow(
                        title = "Upload Contract",
                        icon = Icon.navContracts,
                        onClick = { pageState.value = "contract" },
                    )
                    // While templatesState is still null, the picker shows its "Loading
                    // templates..." placeholder. Once a list is stored, later opens reuse it
                    // without fetching again.
                    PanelRow(
                        title = "Use Template",
                        icon = Icon.navTemplates,
                        onClick = {
                            pageState.value = "templates"
                            // Templates are fetched once, on first open of the picker.
                            if (templatesState.value == null) launchScope.launch { loadTemplates(templatesState) }
                        },
                    )
                    // "external" also reaches the else branch. Any page value other than
                    // "contract" selects CUploadMode.External.
                    PanelRow(
                        title = "Upload Signed Contract",
                        icon = Icon.upload,
                        onClick = { pageState.value = "external" },
                    )
                }
            } else if (page == "templates") {
                // Closing the picker returns to the menu instead of closing the sheet. Nothing
                // clears templateSearchState, so the last query is still there when the picker is
                // reopened.
                SheetHeader("Use Template", onClose = {
                    pageState.value = "menu"
                })
                // Each keystroke is stored in templateSearchState, and the filter below reads that
                // value to narrow the list.
                CSearchField(
                    value = templateSearchState.value,
                    onValueChange = { templateSearchState.value = it },
                    placeholder = "Search templates...",
                    modifier = Modifier
                        .padding(horizontal = Metrics.gutter)
                        .padding(vertical = 12.dp),
                )
                // imePadding keeps the list's last rows reachable above the on-screen keyboard.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .imePadding(),
                ) {
                    // A null list means the templates have not been loaded. An empty list is a
                    // different case and leads to "No templates found" instead.
                    val list = templatesState.value
                    if (list == null) {
                        item {
                            EmptyState(
                                title = "Loading templates...",
                                modifier = Modifier.padding(vertical = 40.dp),
                            )
                        }
                    } else {
                        // Match the trimmed, lowercased search against each template's title.
                        val ql = templateSearchState.value.trim().lowercase()
                        // For example, the query "  NDA " becomes "nda" and keeps a template
                        // titled "Mutual NDA". A template with no title has its title replaced by
                        // "", so it is listed only while the query is blank.
                        val filtered =
                            if (ql.isEmpty()) list
                            else list.filter {
                                it.get("title").text.orEmpty().lowercase().contains(ql)
                            }
                        // This message also shows when the loaded list itself is empty. In that
                        // case items() below gets count 0 and adds no rows.
                        if (filtered.isEmpty()) {
                            item {
                                EmptyState(
                                    title = "No templates found",
                                    modifier = Modifier.padding(vertical = 40.dp),
                                )
                            }
                        }
                        // Rows are keyed by the template's "id" text, so each row keeps its
                        // identity as the filter adds or removes entries. A template with no id
                        // gets the key "".
                        items(
                            count = filtered.size,
                            key = { filtered[it].get("id").text ?: "" },
                        ) { i ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = { useTemplate(filtered[i]) }),
                            ) {
                            // Each row: preview thumb, title, description and a play button.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // The thumbnail is a fixed "PDF" label in a white, bordered card.
                                // It does not preview the template's content.
                                Box(
                                    modifier = Modifier
                                        .size(width = 40.dp, height = 56.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color.White)
                                        .border(1.dp, Palette.hairline, RoundedCornerShape(4.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "PDF",
                                        fontFamily = TexturinaFamily,
                                        fontStyle = FontStyle.Italic,
                                        fontSize = 13.sp,
                                        color = Palette.secondary.copy(alpha = 0.4f),
                                    )
                                }
                                // weight(1f) gives the title and description whatever width is
                                // left between the thumbnail and the play button, so long text is
                                // cut off with an ellipsis.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        filtered[i].get("title").text ?: "Untitled",
                                        fontSize = Metrics.bodySize,
                                        fontWeight = FontWeight.Medium,
                                        color = Palette.ink,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The description line appears only when the template has a
                                    // non-empty "description". Otherwise the title sits alone.
                                    filtered[i].get("description").text?.takeIf { it.isNotEmpty() }
                                        ?.let {
                                        Text(
                                            it,
                                            fontSize = 11.5.sp,
                                            color = Palette.secondary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                                // The play button has its own click handler. A tap on it runs
                                // useTemplate for the same template, the same as tapping anywhere
                                // on the row.
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .clickable { useTemplate(filtered[i]) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    IconView(Icon.play, 13.dp, tint = Palette.ink)
                                }
                            }
                            // A divider is drawn under every row, including the last one.
                            DividerLine()
                            } // clickable Column
                        }
                    }
                    // This bottom spacer is added in every state, after the loading message, the
                    // empty message or the rows.
                    item {
                        Box(modifier = Modifier.padding(vertical = 24.dp))
                    }
                }
            } else {
                // contract / external → the matching upload form.
                val mode: CUploadMode = if (page == "contract") {
                    // This mode supplies the header title and configures the form for uploading a
                    // contract.
                    CUploadMode.Contract
                } else {
                    // Reached for "external" and for any other page string that is not "contract".
                    CUploadMode.External
                }
                // As in the picker, closing returns to the menu and does not end the sheet.
                SheetHeader(mode.title, onClose = { pageState.value = "menu" })
                // The form scrolls vertically, and imePadding keeps its lower fields above the
                // keyboard while typing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .imePadding()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The sheet's onDone is passed straight to the form, so the form itself
                    // decides when the sheet finishes and what value it reports.
                    CUploadForm(mode = mode, onDone = onDone)
                }
            }
        }
    }
}
