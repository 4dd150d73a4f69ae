/*
 * Captures one row's block, selection, callbacks and two flag ints, and replays them into
 * docPageRow whenever it is invoked as a composable lambda. The arguments pass through in a fixed
 * order, with the composer and the changed int appended last.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.Composer

internal class DocPageRowContent(
    private val block: DocBlock,
    private val selection: Pair<Int, Int>?,
    private val firstCallback: () -> Unit,
    private val openPage: (String) -> Unit,
    private val secondCallback: () -> Unit,
    private val thirdCallback: () -> Unit,
    private val fourthCallback: () -> Unit,
    private val fifthCallback: () -> Unit,
    private val sixthCallback: () -> Unit,
    private val seventhCallback: () -> Unit,
    private val eighthCallback: () -> Unit,
    private val changedFlags: Int,
    private val moreChangedFlags: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both arguments arrive untyped; a composer that is not a Composer, or a changed value that is
     * not an Int, throws ClassCastException here.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = docPageRow(
        block,
        selection,
        firstCallback,
        openPage,
        secondCallback,
        thirdCallback,
        fourthCallback,
        fifthCallback,
        sixthCallback,
        seventhCallback,
        eighthCallback,
        changedFlags,
        moreChangedFlags,
        composer as Composer,
        changed as Int,
    )
}
