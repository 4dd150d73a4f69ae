package company.thetool.everything.features.growth

import kotlinx.coroutines.CoroutineScope

/** Screen action: flips the form between draft and published. */
internal fun togglePublishAction(model: FormBuilderModel): suspend CoroutineScope.() -> Unit = { model.togglePublish() }
