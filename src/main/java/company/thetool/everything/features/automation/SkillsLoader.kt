/*
 * Suspend step that hands the shared skills list state to loadSkills.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState

internal class SkillsLoader(private val skillsState: MutableState<List<JsonValue>>) :
    suspend () -> Unit {
    override suspend fun invoke() {
        loadSkills(skillsState)
    }
}
