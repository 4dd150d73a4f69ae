package company.thetool.everything.nav

/** An app card: its URL, title and optional image. */
data class SpaceAppCard(val url: String, val title: String, val imageUrl: String? = null)
