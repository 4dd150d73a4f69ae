package company.thetool.everything.features.deals

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The deal table columns, each with its key, its header label and its width.
internal val dealColumns: List<Triple<String, String, Dp>> = listOf(
    Triple("name", "Name", 220.dp),
    Triple("stage", "Stage", 150.dp),
    Triple("amount", "Amount", 130.dp),
    Triple("mrr", "MRR", 110.dp),
    Triple("arr", "ARR", 110.dp),
    Triple("tcv", "TCV", 120.dp),
    Triple("priority", "Priority", 110.dp),
    Triple("activity", "Last Activity", 130.dp),
    Triple("close", "Close Date", 120.dp),
    Triple("start", "Start Date", 120.dp),
    Triple("people", "People", 200.dp),
    Triple("companies", "Companies", 200.dp),
    Triple("source", "Source", 150.dp),
    Triple("referred", "Referred By", 160.dp)
)
