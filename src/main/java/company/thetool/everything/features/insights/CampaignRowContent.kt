/*
 * Renders the ads report's campaign list as one card per campaign, separated by rules, each with
 * name, status, six metrics and an optional pause or resume button. All inputs come in through the
 * constructor, and drawing happens when invoke is called inside a ColumnScope. The applying and
 * pendingResume states are shared with the caller: applying holds the id of the campaign whose
 * change is in flight, and pendingResume receives campaigns to resume. Pausing runs from the click
 * through ReportAdsTabAction.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/** Campaign table body of the ads report: one card per visible campaign, with pause/resume controls. */
internal class CampaignRowContent(
    private val visibleCampaigns: List<J>,
    private val canPause: Boolean,
    private val scope: CoroutineScope,
    private val days: Pair<String, String>,
    private val load: InsightLoad,
    private val campaignCost: Double,
    private val money: (Double) -> String,
    private val campaignQuery: MutableState<String>,
    private val applying: MutableState<String?>,
    private val pendingResume: MutableState<J?>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // The empty message changes with campaignQuery, so an active search reads as "no match"
        // rather than "no campaigns".
        if (visibleCampaigns.isEmpty()) {
            InsightNone(
                if (campaignQuery.value.isEmpty()) "No campaigns ran in this period."
                else "No campaign matches “${campaignQuery.value}”."
            )
        }
        // InsightRule is drawn before every card except the first, so rules fall only between
        // cards.
        visibleCampaigns.forEachIndexed { index, campaign ->
            if (index > 0) InsightRule()
            val status = campaign["status"].str
            val id = campaign["campaignId"].str
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        campaign["campaignName"].str,
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 2
                    )
                    // Any status other than ENABLED is shown in lowercase beside the name, so
                    // "PAUSED" shows as "paused".
                    if (status != "ENABLED") {
                        Text(
                            status.lowercase(), style = Type.sans(12.sp, color = Palette.secondary)
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Only ENABLED and PAUSED campaigns get a button, and only when canPause is
                    // true; other statuses show their label but no control.
                    if (canPause && (status == "ENABLED" || status == "PAUSED")) {
                        // Every button is disabled while applying is non-null, so only one status
                        // change can run at a time; the card whose id matches shows the progress
                        // label.
                        val isApplying = applying.value == id
                        OatButton(
                            text = when {
                                // For example, an ENABLED campaign whose id equals applying reads
                                // "Pausing", and a PAUSED one in that state reads "Resuming".
                                status == "ENABLED" && isApplying -> "Pausing"
                                status == "ENABLED" -> "Pause"
                                isApplying -> "Resuming"
                                else -> "Resume"
                            },
                            enabled = applying.value == null,
                            onClick = {
                                if (status == "ENABLED") ReportAdsTabAction(
                                    "PAUSED",
                                    campaign,
                                    scope,
                                    applying,
                                    load,
                                    days,
                                    pendingResume
                                )()
                                else {
                                    // Resume does not change anything here; the campaign is only
                                    // stored in pendingResume for the caller, unlike pause, which
                                    // builds and invokes the action at once.
                                    pendingResume.value = campaign
                                }
                            }
                        )
                    }
                }
                Row {
                    ReportMiniStat("Impr.", InsightFormat.count(campaign["impressions"].num), modifier = Modifier.weight(1f))
                    ReportMiniStat("Clicks", InsightFormat.count(campaign["clicks"].num), modifier = Modifier.weight(1f))
                    // ctr is read as a fraction and multiplied by 100, so 0.0372 shows as "3.7%";
                    // Locale.US keeps the decimal point regardless of the device locale.
                    ReportMiniStat(
                        "CTR",
                        String.format(Locale.US, "%.1f%%", campaign["ctr"].num * 100),
                        modifier = Modifier.weight(1f)
                    )
                }
                Row {
                    ReportMiniStat("Avg CPC", money(campaign["averageCpcUsd"].num), modifier = Modifier.weight(1f))
                    // The share of total campaign cost is appended only when campaignCost is
                    // positive, which avoids dividing by zero; a cost of 25 against 100 passes
                    // 0.25 to InsightFormat.share.
                    ReportMiniStat(
                        "Cost",
                        "${money(campaign["costUsd"].num)}${
                            if (campaignCost > 0) "  " + InsightFormat.share(
                                campaign["costUsd"].num / campaignCost
                            ) else ""
                        }",
                        modifier = Modifier.weight(1f)
                    )
                    // Conversions go through the same count formatter as impressions and clicks.
                    ReportMiniStat(
                        "Conv.",
                        InsightFormat.count(campaign["conversions"].num),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
