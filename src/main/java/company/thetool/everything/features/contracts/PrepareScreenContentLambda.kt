/*
 * Packages the prepare screen's data and callbacks as a function object of a Composer and an Int,
 * so prepareScreenContent can be called later with them.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer
import company.thetool.everything.features.automation.J
import kotlin.jvm.functions.Function2

/**
 * Every argument is fixed when the object is built; only the Composer and the Int change from call
 * to call.
 */
class `PrepareScreenContentLambda`(
  val documentId: String,
  val document: J,
  val recipients: List<J>,
  val title: String,
  val me: CAPI.Me?,
  val email: String,
  val canEdit: Boolean,
  val fields: List<PrepField>,
  val isLoading: Boolean,
  val message: String,
  val ccRecipients: List<J>,
  val onSign: (String) -> Unit,
  val onDecline: (String) -> Unit,
  val onPreview: (String) -> Unit,
  val onSend: (String, String) -> Unit,
  val onBack: (String) -> Unit,
  val onNext: (String) -> Unit,
  val onRowAction: (String, String, String) -> Unit,
  val onCcChange: (List<J>, String) -> Unit,
  val onClose: () -> Unit,
  val changed: Int,
  val changed1: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(p1: Composer?, p2: Int) {
    // The stored changed and changed1 come before the Composer and Int received at call time,
    // which are passed last.
    prepareScreenContent(documentId, document, recipients, title, me, email, canEdit, fields,
        isLoading, message, ccRecipients, onSign, onDecline, onPreview, onSend, onBack,
        onNext, onRowAction, onCcChange, onClose, changed, changed1, p1, p2)
  }
}
