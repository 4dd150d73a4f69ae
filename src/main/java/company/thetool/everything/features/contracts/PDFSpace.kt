package company.thetool.everything.features.contracts

/**
 * Page geometry shared by the viewer and its overlays.
 */
internal object PDFSpace {
    /** Every page is rendered at this width; height is aspect-preserved. */
    const val renderWidth = 720f
}
