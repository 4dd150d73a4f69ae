/*
 * Draws a provider's brand badge and the animated "thinking" marks around it. Most animations
 * share one pattern: rememberFrameClock returns the milliseconds since first composition and
 * recomposes the caller on every frame, and each composable maps that number to a path frame, a
 * sweep offset or an alpha. AgentMark and AgentThinkingMark pick by provider string: "openai" and
 * "cursor" get GleamingMark, and every other value gets ClaudeSpokes. CalibratingPill combines
 * AgentMark, AgentShimmerText and CalibratingDots. LineSkeleton uses Compose's infinite transition
 * instead of the frame clock.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.collectAsStateValue
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos

/** 当前偏好的服务商；profile 为空或未设置时为 anthropic。 */
@Composable
fun preferredAgent(): String = AppSession.profile.collectAsStateValue()?.preferredAgent ?: "anthropic"

/** 服务商对应的 Logo Icon，未知服务商回落 Claude。 */
internal fun agentLogo(agent: String): Icon = when (agent) {
    "openai" -> Icon.agentOpenai; "cursor" -> Icon.agentCursor; else -> Icon.agentClaude
}

/** 品牌徽标底色（AgentInfo 色值补全不透明度）。 */
internal fun agentBadgeColor(agent: String): Color = Color(AgentInfo.badge(agent) or 0xFF000000)

/** 服务商强调色；tint 为 0 时回落主题前景色。 */
@Composable
internal fun agentTint(agent: String): Color {
    // A tint of 0 means no brand color. Any other value is ORed with 0xFF000000 to force full
    // opacity, so 0x3366CC becomes 0xFF3366CC.
    val t = AgentInfo.of(agent).tint
    return if (t == 0L) Palette.ink else Color(t or 0xFF000000)
}

/** 从首次组合起经过的毫秒数，每帧刷新。 */
@Composable
fun rememberFrameClock(): Long {
    // The start time is captured once, so the returned value is relative and is 0 on the first
    // composition.
    val start = remember { System.currentTimeMillis() }
    val state = remember { mutableLongStateOf(start) }
    // Runs once for as long as this composable stays in composition. withFrameMillis suspends
    // until the next frame, so the loop writes the wall-clock time once per frame.
    LaunchedEffect(Unit) {
        while (true) {
            withFrameMillis { state.longValue = System.currentTimeMillis() }
        }
    }
    // Reading longValue here makes every caller recompose on each frame write.
    return state.longValue - start
}

/** 品牌徽标：品牌底色上的白色 Logo；animated 时换成动态标记（Claude 为星芒，其它为扫光）。 */
@Composable
fun AgentMark(size: Dp = 20.dp, animated: Boolean = false, agent: String = preferredAgent()) {
    Box(
        modifier = Modifier.size(size).clip(ContinuousShape(size * 0.30f))
            .background(agentBadgeColor(agent)),
        contentAlignment = Alignment.Center,
    ) {
        if (animated) {
            // Only these two strings get the sweep, and any other or unknown agent falls to the
            // spokes. OpenAI also pulses and sweeps every 1.5 s, while Cursor sweeps every 2 s.
            if (agent == "openai" || agent == "cursor") {
                GleamingMark(agentLogo(agent), pulse = agent == "openai", periodMs = if (agent == "openai") 1500 else 2000, color = Color.White, size = size * 0.58f)
            } else {
                ClaudeSpokes(color = Color.White, size = size * 0.66f)
            }
        } else {
            // 底色跟品牌色走，Logo 固定白，不随主题反相。
            IconView(agentLogo(agent), size = size * 0.58f, tint = Color.White)
        }
    }
}

/**
 * The static, non-animated form of AgentMark with the agent passed explicitly.
 */
@Composable
fun AgentBadge(agent: String, size: Dp = 20.dp) = AgentMark(size = size, agent = agent)

@Composable
fun AgentThinkingMark(agent: String = preferredAgent(), size: Dp = 20.dp) {
    // Unlike AgentMark, this draws no badge background, so the mark is tinted ink or a fixed
    // orange instead of white.
    if (agent == "openai" || agent == "cursor") {
        GleamingMark(agentLogo(agent), pulse = agent == "openai", periodMs = if (agent == "openai") 1500 else 2000, color = Palette.ink, size = size)
    } else {
        ClaudeSpokes(color = Color(0xFFD97757), size = size)
    }
}

// 星芒帧：pulse 预热 → wave 稳态（见 ClaudeSpokeFrames）。
// Canvas 按 256 视口绘制 path，再缩放到目标尺寸。
// path 按字符串缓存，避免每帧重复解析。
private val spokeCache = HashMap<String, Path>()

/**
 * Keeps one parsed Path per distinct path string, so repeated frames reuse the same object.
 */
private fun spokePath(d: String): Path = spokeCache.getOrPut(d) { PathParser().parsePathString(d).toPath() }

@Composable
fun ClaudeSpokes(color: Color, size: Dp) {
    val f = rememberFrameClock() / 1000.0     // 从首次组合起算的秒数
    // Worked example: at f = 2.0 s with a 10-frame list, 2.0 % 1.1 = 0.9, and 0.9 / 1.1 × 10 =
    // 8.18, giving index 8. The trailing % list.size keeps the index in range. After 3 s the wave
    // phase restarts from 0: f = 3.45 gives 0.45 / 0.9 = 0.5, the middle frame.
    val frames = if (f < 3.0) {               // 前 3 秒 pulse，1.1s/圈
        val list = ClaudeSpokeFrames.pulse
        list[((f % 1.1) / 1.1 * list.size).toInt() % list.size]
    } else {                                  // wave 稳态，0.9s/圈
        val list = ClaudeSpokeFrames.wave
        list[(((f - 3.0) % 0.9) / 0.9 * list.size).toInt() % list.size]
    }
    Canvas(modifier = Modifier.size(size)) {
        // 按短边等比缩放，以左上角为原点。
        val s = kotlin.math.min(this.size.width, this.size.height) / 256f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            drawPath(spokePath(frames), color = color)
        }
    }
}

/** Gleaming sweep over brand marks: an alpha mask moves across the icon; pulse adds a gentle breathing scale. */
@Composable
fun GleamingMark(
    icon: Icon,
    pulse: Boolean = false,
    periodMs: Int = 2000,
    color: Color = Palette.ink,
    size: Dp = 20.dp,
) {
    val t = rememberFrameClock()
    // progress runs from 0 to 1 over each period, and offset maps it to the range -1 to 1. With t
    // = 500 and a 2000 ms period, progress is 0.25 and offset is -0.5.
    val progress = (t % periodMs).toFloat() / periodMs
    val offset = progress * 2f - 1f
    // Scale oscillates between 1 and 1.08 on a fixed 1.8 s cycle, independent of periodMs. At t =
    // 900, cos(π) = -1, which gives 1.08.
    val pulseScale = if (pulse) 1f + 0.08f * (0.5f - 0.5f * cos(2.0 * PI * t / 1800.0).toFloat()) else 1f
    Box(
        modifier = Modifier
            .size(size)
            .scale(pulseScale)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                val w = this.size.width
                val mask = Color.Black
                // DstIn keeps the icon weighted by the gradient's alpha: full at the band center
                // and 38% toward and beyond the edges, since end colors clamp. The gradient spans
                // 2w, so its center (offset + 0.5)·w travels from -0.5w to 1.5w over a period.
                drawRect(
                    brush = Brush.horizontalGradient(
                        0.25f to mask.copy(alpha = 0.38f),
                        0.5f to mask,
                        0.75f to mask.copy(alpha = 0.38f),
                        startX = (offset - 0.5f) * w,
                        endX = (offset + 1.5f) * w,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        IconView(icon, size = size, tint = color)
    }
}

/** Shimmer text: a highlight band sweeps across; gray tones by default, ink tones for OpenAI / Cursor. */
@Composable
fun AgentShimmerText(text: String, agent: String? = preferredAgent(), style: TextStyle = Type.sans(15.sp), modifier: Modifier = Modifier, maxLines: Int = 1) {
    // 除 OpenAI / Cursor 外都用灰色系扫光。
    val shimmerGray = agent != "openai" && agent != "cursor"
    // Gray-theme colors are resolved for light or dark mode through Adaptive.current. A null agent
    // also takes the gray path.
    val base = if (shimmerGray) Adaptive.current(adaptive(light = 0x9A978F, dark = 0x77746D)) else Palette.ink.copy(alpha = 0.6f)
    val highlight = if (shimmerGray) Adaptive.current(adaptive(light = 0xC9C6BD, dark = 0xA8A49B)) else Palette.ink
    // Gray sweeps every 1400 ms, OpenAI every 1500 ms and Cursor every 2000 ms.
    val periodMs = if (shimmerGray) 1400 else if (agent == "openai") 1500 else 2000
    // progress runs from -0.5 to 1.5. The gradient spans (progress − 1)·w to (progress + 1)·w, so
    // the highlight at stop 0.5 sits at progress·w and the band (stops 0.35 to 0.65) is 0.6w wide.
    val progress = -0.5f + (rememberFrameClock() % periodMs).toFloat() / periodMs * 2f
    // Keyed on progress, so a new brush is built each frame. The shader itself is created for
    // whatever size the text lays out to.
    val brush = remember(progress, base, highlight) {
        object : ShaderBrush() {
            override fun createShader(size: Size) = LinearGradientShader(
                from = Offset((progress - 1f) * size.width, 0f),
                to = Offset((progress + 1f) * size.width, 0f),
                colors = listOf(base, highlight, base),
                colorStops = listOf(0.35f, 0.5f, 0.65f),
            )
        }
    }
    Text(text, modifier, maxLines = maxLines, style = style.copy(brush = brush))
}

/** Three dots whose alpha pulses one after another. */
@Composable
fun CalibratingDots(color: Color, style: TextStyle) {
    val t = rememberFrameClock() / 1000.0
    Row(verticalAlignment = Alignment.Top) {
        for (i in 0 until 3) {
            // Each dot lags the previous one by 0.18 s. The second modulo keeps p non-negative,
            // because Kotlin's % keeps the dividend's sign. For example, at t = 0 and i = 1: −0.18
            // + 1.4 = 1.22, giving p ≈ 0.87.
            val p = (((t - i * 0.18) % 1.4) + 1.4) % 1.4 / 1.4
            // Alpha rises from 0.25 to 1 over the first 30% of the cycle (0.42 s), falls back over
            // the next 30%, then rests at 0.25. p = 0.15 gives 0.625.
            val alpha = if (p < 0.3) 0.25 + p / 0.3 * 0.75 else if (p < 0.6) 1.0 - (p - 0.3) / 0.3 * 0.75 else 0.25
            Text(".", style = style.copy(color = color.copy(alpha = alpha.toFloat())))
        }
    }
}

/** Recalibrating pill: animated agent mark, shimmer label and pulsing dots. */
@Composable
fun CalibratingPill(label: String = "Recalibrating") {
    val style = Type.sans(13.sp, FontWeight.Medium)
    val shape = capsule
    Row(
        Modifier.height(32.dp).clip(shape).background(Palette.card).border(1.dp, Palette.hairline, shape).padding(start = 8.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No agent is passed, so the mark follows the profile's preferred agent.
        AgentMark(size = 20.dp, animated = true)
        Row(verticalAlignment = Alignment.Top) {
            AgentShimmerText(label, style = style)
            // The dots use the same theme gray as the gray shimmer base, whatever the agent.
            CalibratingDots(Adaptive.current(adaptive(light = 0x9A978F, dark = 0x77746D)), style)
        }
    }
}

/** 行骨架：按字数估算行数，呼吸闪烁的占位条。 */
@Composable
internal fun LineSkeleton(text: String, charsPerLine: Int = 38, barHeight: Dp = 11.dp, modifier: Modifier = Modifier) {
    // For example, 80 characters at 38 per line gives ceil(2.1) = 3 bars. Empty text still gets 1.
    val lines = maxOf(1, ceil(text.length.toDouble() / charsPerLine).toInt())
    val breathe = rememberInfiniteTransition(label = "lineSkeleton")
    // Alpha goes linearly from 1 to 0.5 over 1 s, then reverses, forever.
    val alpha by breathe.animateFloat(
        initialValue = 1f, targetValue = 0.5f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Reverse), label = "a",
    )
    Column(
        modifier.padding(vertical = 2.dp).graphicsLayer { this.alpha = alpha },
        verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start,
    ) {
        repeat(lines) { index ->
            val fraction = if (index == lines - 1 && lines > 1) 0.62f else 1f
            Box(Modifier.fillMaxWidth(fraction).height(barHeight).clip(capsule).background(Palette.skeleton))
        }
    }
}
