package company.thetool.everything.features.contracts

import kotlinx.serialization.Serializable

// ── Serializable document model ───────────────────────────

@Serializable
data class TBDoc(
    val elements: List<TBElement> = emptyList(),
    val canvasWidth: Double = 612.0,
    val canvasHeight: Double = 792.0,
    val pageName: String = "Untitled Template",
)
