package company.thetool.everything.features.growth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles the form's published state in [scope].
 */
internal fun togglePublishAction(model: FormBuilderModel, scope: CoroutineScope): () -> Unit = {
    scope.launch { model.togglePublish() }
}
