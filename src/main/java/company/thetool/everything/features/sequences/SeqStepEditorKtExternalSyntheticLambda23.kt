/*
 * Holds twelve captured values. When Compose calls it with a Composer and an Int, it passes all
 * twelve in declaration order, then those two arguments, to one static function on SeqStepEditor
 * and returns that function's result.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composer

class SeqStepEditorKtExternalSyntheticLambda23(
    @JvmField val store: SeqBuilderStore,
    @JvmField val step: SeqStep,
    @JvmField val items: List<*>,
    @JvmField val flag: Boolean,
    @JvmField val firstText: String,
    @JvmField val secondText: String,
    @JvmField val onChange: Function1<*, *>,
    @JvmField val thirdText: String,
    @JvmField val fourthText: String,
    @JvmField val fifthText: String,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, composerChanged: Int): Any? {
        // The captured changed and defaults come before composerChanged, so the callee receives
        // both sets of Int values.
        return SeqStepEditor.`$r8$lambda$rz4aUTDexLTvzGMwuP9GmG98lcQ`(this.store, this.step, this.items, this.flag, this.firstText, this.secondText, this.onChange, this.thirdText, this.fourthText, this.fifthText, this.changed, this.defaults, composer, composerChanged)
    }
}
