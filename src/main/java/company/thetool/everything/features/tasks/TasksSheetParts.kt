package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PrimaryCapsule
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.LocalDateTime

// The task sheets' small controls (TaskCreateSheet).

/** The repeat presets a recurring task can take, over [TaskRepeats]' rrules. */
enum class TaskRepeat {
    Daily, Weekdays, Weekly, Biweekly, Monthly, Quarterly, Yearly;

    val label: String get() = name
    val raw: String get() = TaskRepeats.all.first { it.first == name }.second!!

    companion object {
        fun fromRaw(raw: String?): TaskRepeat? = entries.firstOrNull { it.raw == raw }
    }
}

/** Whether this member is the signed-in user. */
val TaskMember.isSelf: Boolean get() = userId == TasksService.userId

/** How a member reads in a picker: "Me" for yourself. */
val TaskMember.memberLabel: String get() = if (isSelf) "Me" else name

/** A rounded selector pill: an icon or avatar, the [label], a chevron. [filled] shows a chosen value. */
@Composable
fun SheetPill(
    icon: Icon? = null,
    avatar: (@Composable () -> Unit)? = null,
    label: String,
    filled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .background(Palette.cardTile, CircleShape)
            .tap { Haptic.selection(); onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            avatar != null -> avatar()
            icon != null -> IconView(icon, 15.dp, color = Palette.secondary)
        }
        Text(
            label,
            modifier = Modifier.weight(1f, fill = false),
            style = Type.sans(14.sp, FontWeight.Medium, if (filled) Palette.ink else Palette.secondary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconView(Icon.chevronDown, 12.dp, color = Palette.secondary)
    }
}

/** A compact pill button; [filled] inverts it. With [weight] it shares a row's width. */
@Composable
fun RowScope.DetailPill(icon: Icon?, label: String, filled: Boolean, weight: Float? = null, onClick: () -> Unit) =
    DetailPillBody(icon, label, filled, if (weight != null) Modifier.weight(weight) else Modifier, onClick)

/** [DetailPill] outside a row; a [weight] there fills the width. */
@Composable
fun DetailPill(icon: Icon?, label: String, filled: Boolean, weight: Float? = null, onClick: () -> Unit) =
    DetailPillBody(icon, label, filled, if (weight != null) Modifier.fillMaxWidth() else Modifier, onClick)

@Composable
private fun DetailPillBody(icon: Icon?, label: String, filled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val fg = if (filled) Palette.ink else Palette.secondary
    Row(
        modifier
            .background(if (filled) Palette.cardTile else Palette.ink.copy(alpha = 0f), CircleShape)
            .tap { onClick() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { IconView(it, 14.dp, color = fg) }
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A labelled switch row. */
@Composable
fun TaskDetailToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A choice sheet over [options] (key to label), the [selected] key checked. A pick calls [onPick]
 * and closes the sheet through [onDismiss].
 */
@Composable
fun SheetMenu(
    shown: Boolean,
    title: String,
    onDismiss: () -> Unit,
    options: Map<String, String>,
    selected: String,
    onPick: (String) -> Unit,
) {
    if (!shown) return
    StandardSheet(onDismiss) {
        SheetHeader(title, onDismiss)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 10.dp)) {
            options.forEach { (key, label) ->
                Row(
                    Modifier.fillMaxWidth()
                        .tap { Haptic.selection(); onPick(key); onDismiss() }
                        .padding(horizontal = 20.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, style = Type.sans(16.sp, color = Palette.ink), modifier = Modifier.weight(1f))
                    if (key == selected) IconView(Icon.check, 15.dp, color = Palette.ink)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** The sheet's full-width save button; off while not [enabled]. */
@Composable
fun SheetSaveButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    PrimaryCapsule(label, loading = false, modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f)) {
        if (enabled) onClick()
    }
}

/** A due date and time chooser in its own sheet, starting at [initial]; each change goes to [onChange]. */
@Composable
fun TaskDuePicker(initial: LocalDateTime, onDismiss: () -> Unit, onChange: (LocalDateTime) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    StandardSheet(onDismiss) {
        SheetHeader("Due", onDismiss)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BrandDatePicker(value, onValueChange = { value = it; onChange(it) }, parts = DateParts.Date, inline = true)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                BrandDatePicker(value, onValueChange = { value = it; onChange(it) }, label = "Time", parts = DateParts.Time)
            }
            SheetSaveButton("Done", enabled = true) { onDismiss() }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The task types as picker options, in display order. */
internal fun typeOptions(): List<PickerOption> = TaskTypes.order.map { PickerOption(it, TaskTypes.info(it).label) }

/** Fixed texts of the task forms. */
internal object TaskStrings {
    const val ASSIGNEE_UNASSIGNED = "Unassigned"
}

/** An assignee's label: [meLabel] for the current user, else the member's name; null when none is set. */
internal fun memberLabel(uid: String?, members: List<TaskMember>, currentUserId: String?, meLabel: String): String? {
    if (uid.isNullOrEmpty()) return null
    if (uid == currentUserId) return meLabel
    return members.firstOrNull { it.userId == uid }?.name
}

/** The members as assignee options, the current user under [meLabel]. */
internal fun memberOptions(members: List<TaskMember>, currentUserId: String?, meLabel: String): List<PickerOption> =
    members.map { PickerOption(it.userId, if (it.userId == currentUserId) meLabel else it.name) }
