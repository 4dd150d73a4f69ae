/*
 * Binds a store, step, CopyField, flag and text; each string it receives is passed with them to
 * SeqTemplateSection.setCopyField, whose result it returns.
 */
package company.thetool.everything.features.sequences

internal class TemplateCopySetter(
    @JvmField val store: SeqBuilderStore,
    @JvmField val step: SeqStep,
    @JvmField val field: CopyField,
    @JvmField val flag: Boolean,
    @JvmField val text: String
) : Function1<String, Any?> {
    override fun invoke(value: String): Any? {
        return SeqTemplateSection.setCopyField(this.store, this.step, this.field, this.flag, this.text, value)
    }
}
