/*
 * Draws an entity's inbox as one scrolling list: a header showing the entity, then a loading
 * skeleton, an empty note or one row per conversation. The caller owns all three states; this code
 * reads rows and failed and only writes stack, when a row is tapped.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
private fun BoxScope.EntityInboxContent(
    padding: PaddingValues,
    target: EntityTarget,
    rows: MutableState<List<InboxConversation>?>,
    failed: MutableState<String?>,
    stack: MutableState<InboxStackModel?>,
) {
    // Keeps 40.dp of extra space below the last row, beyond the bottom inset from padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 40.dp
        ),
    ) {
        item {
            Row(
                modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A non-null companyId picks the domain-based logo; otherwise the avatar is drawn
                // from imageUrl.
                if (target.companyId != null) {
                    CompanyLogo(target.name, target.domain, 44.dp)
                } else {
                    Avatar(target.name, target.imageUrl, 44.dp)
                }
                Text(
                    text = target.name,
                    style = Type.pageTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        val list = rows.value
        // Null means the rows have not arrived yet, while an empty list means loading finished
        // with nothing to show.
        if (list == null) {
            item { InboxSkeleton() }
        } else {
            if (list.isEmpty()) {
                // For example, failed = "timeout" with an empty list shows "Could not load
                // conversations" with that text as detail.
                item {
                    EmptyNote(
                        headline = if (failed.value == null) "No conversations yet" else "Could not load conversations",
                        detail = failed.value,
                    )
                }
            }
            // Conversation ids must be unique here, since LazyColumn rejects duplicate keys.
            itemsIndexed(list, key = { _, c -> c.id }) { i, c ->
                LitRow(false) {
                    InboxRow(
                        conversation = c,
                        // Tapping a row opens the conversation stack at that position
                        modifier = Modifier.tap(pressedScale = 0.99f, restScale = 1f) {
                            // Tapping the third of five rows sets InboxStackModel(list, 2, 5),
                            // using the list captured in this composition.
                            stack.value = InboxStackModel(list, i, list.size)
                        },
                    )
                }
            }
        }
    }
}
