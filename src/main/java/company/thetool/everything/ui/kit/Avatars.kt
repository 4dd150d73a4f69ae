package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** Whether an entity chip shows a person's avatar or a company's logo. */
enum class EntityKind { Person, Company }

/** Soft fills an avatar's initials sit on, picked by a stable hash of the name. */
private val avatarFills = listOf(
    Color(0xFFF0EEE6), Color(0xFFFBE4D8), Color(0xFFF5EBC8), Color(0xFFDCEAD8), Color(0xFFD5E5E5),
    Color(0xFFDCE8F0), Color(0xFFE5E0EE), Color(0xFFF5D5CE), Color(0xFFE5DCC8), Color(0xFFEAD8E5),
)

/** Up to two initials: the first letters of the first and last words, "?" when there is no name. */
internal fun initialsOf(name: String?): String {
    val words = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> "?"
        words.size == 1 -> words[0].take(1).uppercase()
        else -> (words.first().take(1) + words.last().take(1)).uppercase()
    }
}

/**
 * A person's picture, or their initials on a soft fill picked from the name while there is no
 * picture or it fails to load. Round, or a squircle when [square].
 *
 * Callers name the name and the image differently; the trailing parameters take those names.
 */
@Composable
fun Avatar(
    name: String? = null,
    imageUrl: String? = null,
    size: Dp = 32.dp,
    square: Boolean = false,
    modifier: Modifier = Modifier,
    url: String? = null,
    avatar: String? = null,
    src: String? = null,
    seed: String? = null,
    label: String? = null,
    initials: String? = null,
    nameVal: String? = null,
) {
    val who = name ?: label ?: initials ?: nameVal
    val image = imageUrl ?: url ?: avatar ?: src ?: seed
    val shape = if (square) ContinuousShape(size * 0.3f) else CircleShape
    var failed by remember(image) { mutableStateOf(false) }
    val fill = avatarFills[abs((who ?: "").hashCode()) % avatarFills.size]
    Box(
        modifier.size(size).clip(shape).background(fill),
        contentAlignment = Alignment.Center,
    ) {
        val fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() }
        Text(
            initialsOf(who),
            style = Type.sans(fontSize, FontWeight.SemiBold, Color(0xFF3D3929).copy(alpha = 0.8f)),
            maxLines = 1,
        )
        if (!image.isNullOrBlank() && !failed) {
            RemoteImage(image, Modifier.size(size), ContentScale.Crop, onError = { failed = true })
        }
    }
}

/**
 * A company's logo on a squircle: the first letter on oat, with the logo drawn over it once it
 * loads. The logo is [logoUrl], else the second argument when it is already an address, else the
 * brand logo looked up by [domain].
 */
@Composable
fun CompanyLogo(
    name: String?,
    domain: String? = null,
    size: Dp = 24.dp,
    logoUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(16)
    val looksLikeUrl = domain != null && (domain.startsWith("http://") || domain.startsWith("https://") || domain.startsWith("/"))
    val image = logoUrl?.takeIf { it.isNotBlank() }
        ?: if (looksLikeUrl) domain else ImageLoading.logoUrl(domain, px * 2)
    var failed by remember(image) { mutableStateOf(false) }
    Box(
        modifier.size(size).clip(ContinuousShape(size * 0.28f)).background(Palette.oat),
        contentAlignment = Alignment.Center,
    ) {
        val fontSize = with(LocalDensity.current) { (size * 0.45f).toSp() }
        Text(
            name.orEmpty().trim().take(1).uppercase(),
            style = Type.sans(fontSize, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.7f)),
            maxLines = 1,
        )
        if (image != null && !failed) {
            RemoteImage(image, Modifier.size(size), ContentScale.Fit, Color.White, onError = { failed = true })
        }
    }
}

/** A small solid dot marking something unread. */
@Composable
fun UnreadDot(size: Dp = 8.dp, modifier: Modifier = Modifier, color: Color = Palette.danger) {
    Box(modifier.size(size).background(color, CircleShape))
}

/** A count in a small ink capsule; above 99 it reads "99+". */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier
            .height(20.dp)
            .defaultMinSize(minWidth = 20.dp)
            .background(Palette.ink, capsule)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 99) "99+" else count.toString(),
            style = Type.sans(11.sp, FontWeight.SemiBold, Palette.onInk),
            maxLines = 1,
        )
    }
}

/** The send button's upward arrow. */
@Composable
fun SendArrowIcon(size: Dp = 16.dp, tint: Color = Palette.onInk, modifier: Modifier = Modifier) {
    IconView(Icon.arrowUp, size, modifier, tint)
}
