/*
 * Lists the three upload flows, each pairing the heading shown for it with its explanatory text.
 */
package company.thetool.everything.features.contracts

/** Upload variants, each with its title and description. */
enum class CUploadMode(val title: String, val description: String) {
    Contract("Upload Contract", "Upload a PDF or document to prepare for signing."),
    External("Upload Signed Document", "Upload a document that was signed externally (e.g. DocuSign, Adobe Sign)."),
    /**
     * Template is the only mode whose description mentions defining editable zones as a next step.
     */
    Template("New Template", "Upload a PDF or document to use as a reusable template. You'll define editable zones on it next."),
}
