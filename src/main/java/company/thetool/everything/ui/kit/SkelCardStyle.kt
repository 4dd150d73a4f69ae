package company.thetool.everything.ui.kit

/** Skeleton-kortin tyyli. */
enum class SkelCardStyle { Card, Outline, Filled }
