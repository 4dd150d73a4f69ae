/*
 * Builds member chip content for one JSON element from the shared members map, filtered by the
 * ownerUserId lookup.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.serialization.json.JsonElement

private class TeamBriefMemberChips(
    private val members: Map<String, JsonElement>,
) : Function3<JsonElement, Composer, Int, List<Function2<Composer, Int, Unit>>> {

    /**
     * listOfNotNull turns a missing owner into an empty list and a found one, such as "u1", into
     * listOf("u1").
     */
    @Composable
    override operator fun invoke(
        g: JsonElement,
        composer: Composer,
        i: Int,
    ): List<Function2<Composer, Int, Unit>> = memberChips(members,
        listOfNotNull(g.s("ownerUserId")))
}
