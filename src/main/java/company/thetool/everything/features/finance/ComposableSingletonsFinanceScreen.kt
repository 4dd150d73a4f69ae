/*
 * Holds the finance screen's composable content as fields of one object, so each lambda is created
 * once and the same instance is reused on every recomposition. Fields 15 to 17 are lazy-list item
 * bodies with a LazyItemScope receiver, and the other fields point to separately declared objects.
 */
package company.thetool.everything.features.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelDetailPage
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelSection
import company.thetool.everything.ui.kit.Type

object `ComposableSingletons$FinanceScreenKt` {

    internal val `lambda-1` = FinanceScreenLambda1

    internal val `lambda-2` = FinanceScreenLambda2

    internal val `lambda-3` = FinanceScreenLambda3

    internal val `lambda-4` = FinanceScreenLambda4

    internal val `lambda-5` = FinanceScreenLambda5

    internal val `lambda-6` = FinanceScreenLambda6

    internal val `lambda-7` = FinanceScreenLambda7

    internal val `lambda-8` = FinanceScreenLambda8

    internal val `lambda-9` = FinanceScreenLambda9

    internal val `lambda-10` = FinanceScreenLambda10

    internal val `lambda-11` = FinanceScreenLambda11

    internal val `lambda-12` = FinanceScreenLambda12

    internal val `lambda-13` = FinanceScreenLambda13

    internal val `lambda-14` = FinanceScreenLambda14

    /**
     * Receipts section header: a fixed capitalised label at 11 sp semi-bold, ink at 55% alpha,
     * with 0.8 sp letter spacing added to the returned style.
     */
    internal val `lambda-15`: @Composable @JvmSuppressWildcards LazyItemScope.() -> Unit = { Text(text = "RECEIPTS", style = Type.sans(size = 11.sp, weight = FontWeight.SemiBold, color = Palette.ink.copy(alpha = 0.55f)).copy(letterSpacing = 0.8.sp)) }

    /**
     * Empty-state line for the receipts list, larger (13 sp) and slightly fainter (50% versus 55%
     * alpha) than the header above it.
     */
    internal val `lambda-16`: @Composable @JvmSuppressWildcards LazyItemScope.() -> Unit = { Text(text = "No receipts yet.", style = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.5f))) }

    // Loading skeleton: logo lead plus two untitled row sections.
    internal val `lambda-17`: @Composable @JvmSuppressWildcards LazyItemScope.() -> Unit = { SkelDetailPage(SkelLead.Logo(52.dp), 22f, lines = 1, sections = listOf(null to SkelSection.Rows(SkelLead.None), null to SkelSection.Rows(SkelLead.None))) }

    /**
     * Like fields 1 to 14, this refers to a separately declared object instead of an inline
     * lambda.
     */
    internal val `lambda-18` = FinanceScreenLambda18
}
