/*
 * Binds a store, step, CopyField, flag and text, so that each new string value is passed together
 * with them to SeqStepEditor.setCopyField.
 */
package company.thetool.everything.features.sequences

internal class StepCopySetter(
    @JvmField val store: SeqBuilderStore,
    @JvmField val step: SeqStep,
    @JvmField val field: CopyField,
    @JvmField val flag: Boolean,
    @JvmField val text: String
) : Function1<String, Any?> {
    override fun invoke(value: String): Any? {
        return SeqStepEditor.setCopyField(this.store, this.step, this.field, this.flag, this.text, value)
    }
}
