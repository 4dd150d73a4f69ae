package company.thetool.everything.features.contracts

import kotlinx.coroutines.CoroutineScope

// « + Nouvelle catégorie » : POST {name, color}. Fire-and-forget : un échec n'est pas signalé.
internal class CreateTemplateCategory(
  private val name: String,
  private val color: String,
) : suspend (CoroutineScope) -> Unit {

  override suspend operator fun invoke(scope: CoroutineScope) {
    try {
      // The response is never read, so a caller cannot tell success from failure.
      CAPI.json("POST", "/api/template-categories", mapOf("name" to name, "color" to color))
    } catch (e: Throwable) {
      // échec ignoré
    }
  }
}
