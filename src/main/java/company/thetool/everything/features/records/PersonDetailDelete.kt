package company.thetool.everything.features.records

import company.thetool.everything.nav.AppNav

/** `onDelete` — deletes the contact and pops back on success. */
suspend fun personDetailDelete(
  model: RecordDetailModel,
  nav: AppNav,
) {
  // Navigates back only when delete() returns true; otherwise the screen stays.
  if (model.delete()) nav.back()
}
