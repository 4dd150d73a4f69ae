/*
 * Catalogues the UI kit's icons as enum constants, each pairing a kebab-case raw name with an
 * IconAsset that holds light and dark drawable ids. Screens can use the constants directly or
 * through the companion aliases, which return existing constants. They can also resolve a raw name
 * at runtime through of(), which reads a map built lazily from entries on first use. Two derived
 * flags classify each constant: isBrand comes from the raw-name prefix, and isMulticolor comes
 * from the asset flag or membership in globes. Drawing code then calls asset.res() during
 * composition, which picks the dark or light drawable from Palette.isDark().
 */
package company.thetool.everything.ui.kit

/**
 * The icon manifest.
 *
 * The `rawValue` is the kebab-case asset identifier and is also the stable string the design
 * system addresses icons by. We add typed case names on top so call sites read as code, not
 * stringly-typed references.
 */
enum class Icon(val rawValue: String, val asset: IconAsset) {
    // ── UI · general ─────────────────────────────────────────────
    search("ui-search", SharedAssets.uiSearch),
    plus("ui-plus", SharedAssets.uiPlus),
    close("ui-close", SharedAssets.uiClose),
    /**
     * x and close are separate constants with different raw values and assets, so of("ui-x") and
     * of("ui-close") return different entries even if the glyphs look alike.
     */
    x("ui-x", SharedAssets.uiX),
    /**
     * Every name in this group starts with "ui-", so isBrand is false for all of them.
     */
    chevronLeft("ui-chevron-left", SharedAssets.uiChevronLeft),
    chevronRight("ui-chevron-right", SharedAssets.uiChevronRight),
    chevronDown("ui-chevron-down", SharedAssets.uiChevronDown),
    chevronUp("ui-chevron-up", SharedAssets.uiChevronUp),
    arrowLeft("ui-arrow-left", SharedAssets.uiArrowLeft),
    arrowUp("ui-arrow-up", SharedAssets.uiArrowUp),
    more("ui-more", SharedAssets.uiMore),
    send("ui-send", SharedAssets.uiSend),
    mic("ui-mic", SharedAssets.uiMic),
    attach("ui-attach", SharedAssets.uiAttach),
    archive("ui-archive", SharedAssets.uiArchive),
    trash("ui-trash", SharedAssets.uiTrash),
    star("ui-star", SharedAssets.uiStar),
    check("ui-check", SharedAssets.uiCheck),
    phone("ui-phone", SharedAssets.uiPhone),
    video("ui-video", SharedAssets.uiVideo),
    mail("ui-mail", SharedAssets.uiMail),
    calendar("ui-calendar", SharedAssets.uiCalendar),
    clock("ui-clock", SharedAssets.uiClock),
    filter("ui-filter", SharedAssets.uiFilter),
    sort("ui-sort", SharedAssets.uiSort),
    settings("ui-settings", SharedAssets.uiSettings),
    bell("ui-bell", SharedAssets.uiBell),
    user("ui-user", SharedAssets.uiUser),
    users("ui-users", SharedAssets.uiUsers),
    signOut("ui-sign-out", SharedAssets.uiSignOut),
    edit("ui-edit", SharedAssets.uiEdit),
    copy("ui-copy", SharedAssets.uiCopy),
    share("ui-share", SharedAssets.uiShare),
    link("ui-link", SharedAssets.uiLink),
    externalLink("ui-external-link", SharedAssets.uiExternalLink),
    refresh("ui-refresh", SharedAssets.uiRefresh),
    sparkles("ui-sparkles", SharedAssets.uiSparkles),
    pin("ui-pin", SharedAssets.uiPin),
    reply("ui-reply", SharedAssets.uiReply),
    forward("ui-forward", SharedAssets.uiForward),
    tag("ui-tag", SharedAssets.uiTag),
    folder("ui-folder", SharedAssets.uiFolder),
    eye("ui-eye", SharedAssets.uiEye),
    eyeOff("ui-eye-off", SharedAssets.uiEyeOff),
    lock("ui-lock", SharedAssets.uiLock),
    download("ui-download", SharedAssets.uiDownload),
    upload("ui-upload", SharedAssets.uiUpload),
    info("ui-info", SharedAssets.uiInfo),
    undo("ui-undo", SharedAssets.uiUndo),

    // ── UI · decorative ──────────────────────────────────────────
    message("ui-message", SharedAssets.uiMessage),
    heart("ui-heart", SharedAssets.uiHeart),
    thumbsUp("ui-thumbs-up", SharedAssets.uiThumbsUp),
    party("ui-party", SharedAssets.uiParty),
    handshake("ui-handshake", SharedAssets.uiHandshake),
    lightbulb("ui-lightbulb", SharedAssets.uiLightbulb),
    helpCircle("ui-help-circle", SharedAssets.uiHelpCircle),
    repost("ui-repost", SharedAssets.uiRepost),
    barChart("ui-bar-chart", SharedAssets.uiBarChart),
    messageCircle("ui-message-circle", SharedAssets.uiMessageCircle),
    trendingUp("ui-trending-up", SharedAssets.uiTrendingUp),
    building("ui-building", SharedAssets.uiBuilding),
    arrowUpRight("ui-arrow-up-right", SharedAssets.uiArrowUpRight),
    trendingDown("ui-trending-down", SharedAssets.uiTrendingDown),
    flame("ui-flame", SharedAssets.uiFlame),
    palette("ui-palette", SharedAssets.uiPalette),
    minus("ui-minus", SharedAssets.uiMinus),
    checkCheck("ui-check-check", SharedAssets.uiCheckCheck),
    rotateCcw("ui-rotate-ccw", SharedAssets.uiRotateCcw),
    smilePlus("ui-smile-plus", SharedAssets.uiSmilePlus),
    laptop("ui-laptop", SharedAssets.uiLaptop),

    // ── UI · product / workspace ─────────────────────────────────
    bookmark("ui-bookmark", SharedAssets.uiBookmark),
    list("ui-list", SharedAssets.uiList),
    grid("ui-grid", SharedAssets.uiGrid),
    mapPin("ui-map-pin", SharedAssets.uiMapPin),
    /**
     * "ui-globe" is listed in globes, so isMulticolor is true for this entry whatever its asset's
     * multicolor flag says.
     */
    globe("ui-globe", SharedAssets.uiGlobe),
    warning("ui-warning", SharedAssets.uiWarning),
    target("ui-target", SharedAssets.uiTarget),
    inbox("ui-inbox", SharedAssets.uiInbox),
    gif("ui-gif", SharedAssets.uiGif),
    sidebar("ui-sidebar", SharedAssets.uiSidebar),
    play("ui-play", SharedAssets.uiPlay),
    // Execute uses the "ui-sq-hammer" asset, bound through SequencesIcons.
    execute("ui-sq-hammer", SequencesIcons.uiSqHammer),
    // Bolt (automation) uses the "ui-sq-zap" asset, bound through SequencesIcons.
    bolt("ui-sq-zap", SequencesIcons.uiSqZap),
    /**
     * From here the entries bind SharedAssets again; the raw value and the asset are set
     * independently, so changing one never updates the other.
     */
    pause("ui-pause", SharedAssets.uiPause),
    sliders("ui-sliders", SharedAssets.uiSliders),
    sun("ui-sun", SharedAssets.uiSun),
    moon("ui-moon", SharedAssets.uiMoon),
    camera("ui-camera", SharedAssets.uiCamera),
    signature("ui-signature", SharedAssets.uiSignature),

    // ── UI · call / presence (6) ──────────────────────────────────
    phoneOff("ui-phone-off", SharedAssets.uiPhoneOff),
    videoNote("ui-video-note", SharedAssets.uiVideoNote),
    tasks("ui-tasks", SharedAssets.uiTasks),
    peopleGroup("ui-people-group", SharedAssets.uiPeopleGroup),
    smile("ui-smile", SharedAssets.uiSmile),
    file("ui-file", SharedAssets.uiFile),

    // ── UI · chat agents (4) ───────────────────────────────────────
    agentClaude("ui-agent-claude", SharedAssets.uiAgentClaude),
    /**
     * These carry the "ui-" prefix rather than "brand-", so isBrand is false for them and they are
     * classed with the UI glyphs.
     */
    agentOpenai("ui-agent-openai", SharedAssets.uiAgentOpenai),
    agentCursor("ui-agent-cursor", SharedAssets.uiAgentCursor),
    agentAnthropic("ui-agent-anthropic", SharedAssets.uiAgentAnthropic),

    // ── UI · toolbar / chat (4) ────────────────────────────────────
    pencilNew("ui-pencil-new", SharedAssets.uiPencilNew),
    history("ui-history", SharedAssets.uiHistory),
    wrench("ui-wrench", SharedAssets.uiWrench),
    circleAlert("ui-circle-alert", SharedAssets.uiCircleAlert),

    // ── UI · pay-per-send (1) ──────────────────────────────────────
    // Bound through RecordsIcons.
    sendMail("ui-rc-send-mail", RecordsIcons.uiRcSendMail),

    // ── Nav ────────────────────────────────────────────────────────
    navHome("nav-home", SharedAssets.navHome),
    /**
     * The nav entries and the tile entries cover the same suffixes in the same order, from home to
     * secrets. A new section therefore usually needs both an entry here and a matching entry in
     * the tile list.
     */
    navOverview("nav-overview", SharedAssets.navOverview),
    navContracts("nav-contracts", SharedAssets.navContracts),
    navTemplates("nav-templates", SharedAssets.navTemplates),
    navFrameworks("nav-frameworks", SharedAssets.navFrameworks),
    navDocs("nav-docs", SharedAssets.navDocs),
    navForms("nav-forms", SharedAssets.navForms),
    navProducts("nav-products", SharedAssets.navProducts),
    navPeople("nav-people", SharedAssets.navPeople),
    navCompanies("nav-companies", SharedAssets.navCompanies),
    navDeals("nav-deals", SharedAssets.navDeals),
    navTickets("nav-tickets", SharedAssets.navTickets),
    navCustomers("nav-customers", SharedAssets.navCustomers),
    navPartners("nav-partners", SharedAssets.navPartners),
    navPlans("nav-plans", SharedAssets.navPlans),
    navSequences("nav-sequences", SharedAssets.navSequences),
    navWorkflows("nav-workflows", SharedAssets.navWorkflows),
    navSkills("nav-skills", SharedAssets.navSkills),
    navRoutines("nav-routines", SharedAssets.navRoutines),
    navJobs("nav-jobs", SharedAssets.navJobs),
    navProspect("nav-prospect", SharedAssets.navProspect),
    navSocial("nav-social", SharedAssets.navSocial),
    navTasks("nav-tasks", SharedAssets.navTasks),
    navCalendar("nav-calendar", SharedAssets.navCalendar),
    navVideos("nav-videos", SharedAssets.navVideos),
    navInbox("nav-inbox", SharedAssets.navInbox),
    navMessaging("nav-messaging", SharedAssets.navMessaging),
    /**
     * "nav-website-visitors" is in globes, so this entry reports isMulticolor true even when its
     * asset is not flagged multicolor.
     */
    navWebsiteVisitors("nav-website-visitors", SharedAssets.navWebsiteVisitors),
    navLinks("nav-links", SharedAssets.navLinks),
    navCalls("nav-calls", SharedAssets.navCalls),
    navTargeting("nav-targeting", SharedAssets.navTargeting),
    navGoals("nav-goals", SharedAssets.navGoals),
    navReports("nav-reports", SharedAssets.navReports),
    navFinance("nav-finance", SharedAssets.navFinance),
    navAdmin("nav-admin", SharedAssets.navAdmin),
    navSettings("nav-settings", SharedAssets.navSettings),
    navTutorials("nav-tutorials", SharedAssets.navTutorials),
    navSecrets("nav-secrets", SharedAssets.navSecrets),

    // ── Brands ─────────────────────────────────────────────────────
    // source-brand marks
    brandGmail("brand-gmail", SharedAssets.brandGmail),
    /**
     * The "brand-" prefix on each raw value is what makes isBrand true. A raw value renamed
     * without that prefix would quietly stop counting as a brand.
     */
    brandOutlook("brand-outlook", SharedAssets.brandOutlook),
    brandLinkedin("brand-linkedin", SharedAssets.brandLinkedin),
    brandWhatsapp("brand-whatsapp", SharedAssets.brandWhatsapp),
    brandImessage("brand-imessage", SharedAssets.brandImessage),
    brandSms("brand-sms", SharedAssets.brandSms),
    brandSlack("brand-slack", SharedAssets.brandSlack),
    brandX("brand-x", SharedAssets.brandX),
    brandReddit("brand-reddit", SharedAssets.brandReddit),
    brandChat("brand-chat", SharedAssets.brandChat),
    brandCall("brand-call", SharedAssets.brandCall),
    brandZoom("brand-zoom", SharedAssets.brandZoom),
    brandTeams("brand-teams", SharedAssets.brandTeams),
    brandGoogleMeet("brand-google-meet", SharedAssets.brandGoogleMeet),

    // ── Identity / provider marks ──────────────────────────────────
    brandGoogle("brand-google", SharedAssets.brandGoogle),
    /**
     * These also use the "brand-" prefix, so isBrand treats them the same as the source-brand
     * marks above.
     */
    brandMicrosoft("brand-microsoft", SharedAssets.brandMicrosoft),
    brandApple("brand-apple", SharedAssets.brandApple),

    // ── Tiles / cards ──────────────────────────────────────────────
    tileHome("tile-home", SharedAssets.tileHome),
    tileOverview("tile-overview", SharedAssets.tileOverview),
    tileContracts("tile-contracts", SharedAssets.tileContracts),
    tileTemplates("tile-templates", SharedAssets.tileTemplates),
    tileFrameworks("tile-frameworks", SharedAssets.tileFrameworks),
    tileDocs("tile-docs", SharedAssets.tileDocs),
    tileForms("tile-forms", SharedAssets.tileForms),
    tileProducts("tile-products", SharedAssets.tileProducts),
    tilePeople("tile-people", SharedAssets.tilePeople),
    tileCompanies("tile-companies", SharedAssets.tileCompanies),
    tileDeals("tile-deals", SharedAssets.tileDeals),
    tileTickets("tile-tickets", SharedAssets.tileTickets),
    tileCustomers("tile-customers", SharedAssets.tileCustomers),
    tilePartners("tile-partners", SharedAssets.tilePartners),
    tilePlans("tile-plans", SharedAssets.tilePlans),
    tileSequences("tile-sequences", SharedAssets.tileSequences),
    tileWorkflows("tile-workflows", SharedAssets.tileWorkflows),
    tileSkills("tile-skills", SharedAssets.tileSkills),
    tileRoutines("tile-routines", SharedAssets.tileRoutines),
    tileJobs("tile-jobs", SharedAssets.tileJobs),
    tileProspect("tile-prospect", SharedAssets.tileProspect),
    tileSocial("tile-social", SharedAssets.tileSocial),
    tileTasks("tile-tasks", SharedAssets.tileTasks),
    tileCalendar("tile-calendar", SharedAssets.tileCalendar),
    tileVideos("tile-videos", SharedAssets.tileVideos),
    tileInbox("tile-inbox", SharedAssets.tileInbox),
    tileMessaging("tile-messaging", SharedAssets.tileMessaging),
    /**
     * Unlike its nav counterpart, "tile-website-visitors" is not in globes, so its isMulticolor
     * depends only on the asset flag.
     */
    tileWebsiteVisitors("tile-website-visitors", SharedAssets.tileWebsiteVisitors),
    tileLinks("tile-links", SharedAssets.tileLinks),
    tileCalls("tile-calls", SharedAssets.tileCalls),
    tileTargeting("tile-targeting", SharedAssets.tileTargeting),
    tileGoals("tile-goals", SharedAssets.tileGoals),
    tileReports("tile-reports", SharedAssets.tileReports),
    tileFinance("tile-finance", SharedAssets.tileFinance),
    tileAdmin("tile-admin", SharedAssets.tileAdmin),
    tileSettings("tile-settings", SharedAssets.tileSettings),
    tileTutorials("tile-tutorials", SharedAssets.tileTutorials),
    /**
     * The semicolon ends the entry list; Kotlin requires it here because members follow in the
     * enum body.
     */
    tileSecrets("tile-secrets", SharedAssets.tileSecrets);

    /**
     * This is recomputed from the raw value on every read. For example, brandGmail has
     * "brand-gmail" and gives true, while navHome has "nav-home" and gives false.
     */
    val isBrand: Boolean get() = rawValue.startsWith("brand-")
    /**
     * It is true if either source says so. For example, globe has an asset flag of false but raw
     * value "ui-globe", which is in globes, so the result is true. An entry whose asset sets
     * multicolor is true whatever its name.
     */
    val isMulticolor: Boolean get() = asset.multicolor || rawValue in globes

    /**
     * Holds the raw-name lookup, the globe list read by isMulticolor, and the aliases.
     */
    companion object {
        // Raw values of globe icons that are always treated as multicolor.
        val globes =
            setOf("ui-globe", "nav-website-visitors", "ui-sq-seq-globe")

        /**
         * The map is built once, on the first call to of(), and covers all entries. If two entries
         * shared a rawValue, associateBy would keep the later one, so the earlier could never be
         * returned by of().
         */
        private val byRaw: Map<String, Icon> by lazy { entries.associateBy { it.rawValue } }

        /** Resolve an icon by its raw manifest name (e.g. "nav-finance"). */
        fun of(rawValue: String): Icon? = byRaw[rawValue]

        // Other names the screens use for icons of the manifest.
        val ellipsis get() = more
        /**
         * Each alias getter returns an existing constant, not a new one, so dots == more and
         * dots.rawValue is "ui-more". of() resolves only raw values and never these alias names.
         */
        val dots get() = more
        val moreH get() = more
        val bars get() = list
        val bolt get() = navWorkflows
        val pencil get() = edit
        val docs get() = navDocs
        /**
         * clipboard returns navForms, so its raw value is "nav-forms" and it draws that nav asset
         * rather than a separate clipboard drawable.
         */
        val clipboard get() = navForms
        val navFeatures get() = navProducts
        val navContacts get() = navPeople
        val checkCircle get() = check
        /**
         * arrowRight maps to chevronRight, not to an arrow asset, so it draws
         * SharedAssets.uiChevronRight with raw value "ui-chevron-right".
         */
        val arrowRight get() = chevronRight
        val activity get() = history
        val properties get() = info
        /**
         * flag returns warning, so code comparing an icon with Icon.flag matches any use of
         * warning as well.
         */
        val flag get() = warning
    }
}
