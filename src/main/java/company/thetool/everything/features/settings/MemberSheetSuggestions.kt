/*
 * Draws each department suggestion as a tappable capsule chip. A tap writes the text into the
 * shared department state at once. It then saves through setDepartmentFromSuggestion only if the
 * text differs from the row's stored department.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MemberSheetSuggestions(
  suggestions: List<String>,
  row: UsersRow,
  scope: CoroutineScope,
  store: UsersStore,
  id: String,
  department: MutableState<String>,
) {
  suggestions.forEach { d ->
    Text(
      d,
      style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f)),
      modifier = Modifier
        .height(26.dp)
        .background(Palette.oat, capsule)
        .tap { department.value = d; if (d != row.department) scope.launch { setDepartmentFromSuggestion(store, id, d) } }
        .padding(horizontal = 10.dp, vertical = 5.dp),
    )
  }
}
