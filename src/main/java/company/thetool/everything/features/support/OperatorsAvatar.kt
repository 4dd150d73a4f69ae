/*
 * Shows a partner operator's avatar, from name and image URL, at a fixed 30dp size.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar

@Composable
internal fun OperatorsAvatar(op: PartnerOperator) = Avatar(op.name, op.imageUrl, 30.dp)
