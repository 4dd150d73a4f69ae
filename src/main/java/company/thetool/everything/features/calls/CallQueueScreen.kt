package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

/** /calls/queue: the people picked for the call blitz, each one a tap away from a call. */
@Composable
fun CallQueueScreen() {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { CallBlitz.restore() }
    val people = CallBlitz.contactIds.mapNotNull { CallBlitz.people[it] }
    Page(title = "Call queue", header = CallBlitz.summary) { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 20.dp),
        ) {
            if (people.isEmpty()) item(key = "empty") {
                Text(
                    "No one in the queue yet",
                    Modifier.padding(Metrics.gutter),
                    style = Type.sans(15.sp, Palette.secondary),
                )
            }
            items(people, key = { it.id }) { p ->
                Row(
                    Modifier.padding(horizontal = Metrics.gutter, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(p.name, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                        Text(
                            listOfNotNull(p.companyName, p.phone?.let(PhoneFormat::display)).joinToString(" · "),
                            style = Type.sans(12.sp, Palette.secondary),
                        )
                    }
                    val phone = p.phone
                    if (phone != null) CallActionButton(Icon.phone, "Call") {
                        scope.launch {
                            CallEngine.call(
                                CallEngine.Party(
                                    number = phone, name = p.name, imageUrl = p.imageUrl,
                                    companyName = p.companyName, companyDomain = p.companyDomain,
                                    contactId = p.id, companyId = p.companyId,
                                ),
                            )
                        }
                    }
                    CallActionButton(Icon.x, "Remove") { CallBlitz.remove(p.id) }
                }
            }
        }
    }
}
