/*
 * Lists the icon choices for the bubble, each pairing a display label with one or more path
 * strings. Help, headphones, send and wave use several paths.
 */
package company.thetool.everything.features.settings

// Selectable bubble icons; each is drawn from its list of SVG path strings.
internal enum class BubbleIcon(val label: String, val paths: List<String>) {
    /**
     * Entry names are lowercase and make up the enum's name value, which is separate from the
     * label shown to users. Renaming an entry changes that value.
     */
    chat("Chat", listOf("M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z")),
    message("Message", listOf("M21 11.5a8.38 8.38 0 0 1-.9 3.8 8.5 8.5 0 0 1-7.6 4.7 8.38 8.38 0 0 1-3.8-.9L3 21l1.9-5.7a8.38 8.38 0 0 1-.9-3.8 8.5 8.5 0 0 1 4.7-7.6 8.38 8.38 0 0 1 3.8-.9h.5a8.48 8.48 0 0 1 8 8v.5z")),
    sparkle("Sparkle", listOf("M12 3v3M12 18v3M3 12h3M18 12h3M5.6 5.6l2.1 2.1M16.3 16.3l2.1 2.1M5.6 18.4l2.1-2.1M16.3 7.7l2.1-2.1")),
    help("Help", listOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0z", "M9.09 9a3 3 0 0 1 5.83 1c0 2-3 3-3 3", "M12 17L12.01 17")),
    /**
     * This label does not match the entry name, so lookups by label and by name see different
     * strings.
     */
    headphones("Support", listOf("M3 18v-6a9 9 0 0 1 18 0v6", "M21 19a2 2 0 0 1-2 2h-1a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2h3zM3 19a2 2 0 0 0 2 2h1a2 2 0 0 0 2-2v-3a2 2 0 0 0-2-2H3z")),
    send("Send", listOf("M22 2L11 13", "M22 2L15 22L11 13L2 9L22 2z")),
    wave("Wave", listOf("M7 11V5.5a1.5 1.5 0 0 1 3 0V11", "M10 10V4a1.5 1.5 0 0 1 3 0v7", "M13 10V5.5a1.5 1.5 0 0 1 3 0V13", "M16 12V8a1.5 1.5 0 0 1 3 0v8a6 6 0 0 1-6 6h-2a6 6 0 0 1-5.66-4l-1.62-4.46a1.5 1.5 0 0 1 2.82-1.04l1.46 4")),
}
