/*
 * Suspend step that passes the skill id and both the skill and runs states to loadSkillDetail,
 * ignoring the CoroutineScope argument it receives.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SkillDetailLoader(
    private val id: String,
    private val skillState: MutableState<JsonValue?>,
    private val runsState: MutableState<List<JsonValue>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadSkillDetail(id, skillState, runsState)
    }
}
