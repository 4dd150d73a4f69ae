package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

/** Failure note when the person record could not be loaded. */
@Composable
fun LazyItemScope.PersonFailureItem(model: RecordDetailModel) =
    EmptyNote("Couldn't load this person", model.failure)
