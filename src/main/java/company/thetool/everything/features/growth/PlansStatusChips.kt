package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportChip

import kotlinx.coroutines.CoroutineScope

/**
 * Status chips for a plan's row menu; picking one closes the menu
 * and sets that status on the plan.
 */
@Composable
internal fun plansStatusChips(
    plan: SJ,
    scope: CoroutineScope,
    menuFor: MutableState<SJ?>,
    plansData: MutableState<PlansData?>,
) {
    // One chip per status, marked active when it matches the plan's status text. The menu is
    // cleared before the status change starts.
    PlanStatuses.all.forEach { (status, label) ->
        SupportChip(
            label = label,
            active = plan["status"].text == status,
            dot = PlanStatuses.color(status),
            onClick = {
                menuFor.value = null
                setStatus(scope, plansData, plan, status)
            },
        )
    }
}
