package company.thetool.everything.features.growth

/** A workspace form, mapped for the Forms tab. [responses] is a count of responses. */
data class FormItem(
    val id: String,
    val title: String,
    val icon: String?,
    val status: String,
    val shareToken: String,
    val ownerName: String,
    val responses: Int,
    val updatedAt: String?,
) {
    /** The public URL lives at /f/{shareToken}; null without a share token. */
    val published get() = status == "published"
    /**
     * An empty token yields null rather than a URL ending in a bare /f/.
     */
    val publicUrl get() = if (shareToken.isNotEmpty()) "https://app.example/f/$shareToken" else null
}
