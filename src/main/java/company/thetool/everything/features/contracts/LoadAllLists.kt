package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// ─── Init parallèle des 4 listes globales (composants / snippets / templates / membres) ───

// Les 4 sous-appels FETCH sont indépendants : on les lance EN PARALLÈLE (async) puis on attend
// les 4 (latence totale = max(leurs latences), pas leur somme).
// Un échec de l'un ne bloque pas les autres (try/catch par appel).
private class LoadAllLists(
  private val allComponents: MutableState<List<J>>,
  private val allSnippets: MutableState<List<J>>,
  private val allTemplates: MutableState<List<J>>,
  private val members: MutableState<List<J>>,
) : suspend (CoroutineScope) -> Unit {

  override suspend operator fun invoke(scope: CoroutineScope) {

    // CAPI.rows renvoie les lignes de la requête ; en cas d'échec, liste vide.
    suspend fun fetch(query: Db.Query): List<J> =
      try {
        CAPI.rows(query)
      } catch (e: Throwable) {
        // A failed query yields an empty list, which replaces whatever that list held before.
        emptyList()
      }

    // All four queries start before any await, so total wait is the slowest query rather than the
    // sum.
    val lComp = scope.async { fetch(Db.Query("components")) }
    val lSnip = scope.async { fetch(Db.Query("snippets")) }
    val lTmpl = scope.async { fetch(Db.Query("templates")) }
    val lProf = scope.async { fetch(Db.Query("users")) }

    // Lists are published in this fixed order, so a slow components query also holds back the
    // other three assignments.
    allComponents.value = lComp.await()
    allSnippets.value = lSnip.await()
    allTemplates.value = lTmpl.await()
    members.value = lProf.await()
  }
}
