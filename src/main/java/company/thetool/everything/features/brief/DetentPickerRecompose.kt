/*
 * Captures eleven values when constructed and forwards them in order, followed by the two call
 * arguments, to `DetentPicker$lambda$13`.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.Composer

class DetentPickerRecompose(z: Boolean, str: String, str2: String, str3: String, str4: String, str5: String, str6: String, function0: () -> Unit, function1: (String) -> Unit, i: Int, i2: Int) : (Any?, Any?) -> Any? {
    @JvmField val `f$0`: Boolean = z
    @JvmField val `f$1`: String = str
    @JvmField val `f$2`: String = str2
    @JvmField val `f$3`: String = str3
    @JvmField val `f$4`: String = str4
    @JvmField val `f$5`: String = str5
    @JvmField val `f$6`: String = str6
    @JvmField val `f$7`: () -> Unit = function0
    @JvmField val `f$8`: (String) -> Unit = function1
    @JvmField val `f$9`: Int = i
    @JvmField val `f$10`: Int = i2

    /**
     * Throws ClassCastException unless obj is a Composer and obj2 is an Int.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return `DetentPicker$lambda$13`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, obj as Composer, obj2 as Int)
    }
}
