package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset

/** Display metadata for a property key: `icon` is a generic icon, `asset` an icon asset. */
data class Meta(val label: String, val icon: Icon? = null, val asset: IconAsset? = null)
