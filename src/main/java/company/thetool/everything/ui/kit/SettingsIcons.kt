/*
 * Collects the settings icons in one object. Each property wraps a drawable resource in an
 * [IconAsset], passing the same resource id as both of its first two arguments, followed by a
 * flag. [byName] maps a hyphenated string key to those same property instances. The flag is true
 * for the brand-prefixed group and false for the ui-prefixed group; besides the resource, it is
 * the only thing that varies between the constructor calls. Callers either read a property
 * directly, which the compiler checks, or look an icon up by string at run time.
 */
package company.thetool.everything.ui.kit

/**
 * Settings iconography as [IconAsset]s, also available by name through [byName].
 */
object SettingsIcons {
    /* ── st-* icons ──────────────────────────────────────────────────────── */

    val brandStGmail = IconAsset(
        company.thetool.everything.R.drawable.brand_st_gmail,
        company.thetool.everything.R.drawable.brand_st_gmail,
        true,
    )
    /**
     * Brand icons pass true as the third argument, and every brand entry down to the ui group does
     * the same, so a new brand icon gets the same treatment from whatever reads that flag only if
     * it also passes true.
     */
    val brandStGoogleAds = IconAsset(
        company.thetool.everything.R.drawable.brand_st_google_ads,
        company.thetool.everything.R.drawable.brand_st_google_ads,
        true,
    )
    /**
     * Both resource arguments name one drawable. If the two slots ever need different artwork,
     * only this call changes, and the [byName] entry keeps pointing at the same property.
     */
    val brandStGreenInvoice = IconAsset(
        company.thetool.everything.R.drawable.brand_st_green_invoice,
        company.thetool.everything.R.drawable.brand_st_green_invoice,
        true,
    )
    /**
     * Property names are the camel-case form of the drawable file name. The map key is the file
     * name with underscores turned into hyphens; for example, brand_st_imessage becomes the key
     * "brand-st-imessage".
     */
    val brandStImessage = IconAsset(
        company.thetool.everything.R.drawable.brand_st_imessage,
        company.thetool.everything.R.drawable.brand_st_imessage,
        true,
    )
    /**
     * The R.drawable ids use their full package path rather than an import. A renamed or deleted
     * drawable breaks the build here, but the compiler does not check the string key in [byName],
     * so that key has to be edited by hand.
     */
    val brandStMercury = IconAsset(
        company.thetool.everything.R.drawable.brand_st_mercury,
        company.thetool.everything.R.drawable.brand_st_mercury,
        true,
    )
    val brandStOutlook = IconAsset(
        company.thetool.everything.R.drawable.brand_st_outlook,
        company.thetool.everything.R.drawable.brand_st_outlook,
        true,
    )
    /**
     * These are vals built once when the object is first accessed, so every caller shares the same
     * [IconAsset] instances, and the map below holds those same references.
     */
    val brandStPosthog = IconAsset(
        company.thetool.everything.R.drawable.brand_st_posthog,
        company.thetool.everything.R.drawable.brand_st_posthog,
        true,
    )
    val brandStSlack = IconAsset(
        company.thetool.everything.R.drawable.brand_st_slack,
        company.thetool.everything.R.drawable.brand_st_slack,
        true,
    )
    val brandStStripe = IconAsset(
        company.thetool.everything.R.drawable.brand_st_stripe,
        company.thetool.everything.R.drawable.brand_st_stripe,
        true,
    )
    /**
     * This is the last entry with the flag set to true, and it ends the brand group. The map lists
     * the same ten brand entries first, in the same order.
     */
    val brandStWhatsapp = IconAsset(
        company.thetool.everything.R.drawable.brand_st_whatsapp,
        company.thetool.everything.R.drawable.brand_st_whatsapp,
        true,
    )
    /**
     * From here on the ui group passes false. Each call is wrapped onto two lines, but its
     * arguments have the same shape as the brand calls above.
     */
    val uiStActivity =
        IconAsset(company.thetool.everything.R.drawable.ui_st_activity, company.thetool.everything.R.drawable.ui_st_activity, false)
    val uiStAddPerson =
        IconAsset(company.thetool.everything.R.drawable.ui_st_add_person, company.thetool.everything.R.drawable.ui_st_add_person, false)
    val uiStAlertCircle =
        IconAsset(company.thetool.everything.R.drawable.ui_st_alert_circle, company.thetool.everything.R.drawable.ui_st_alert_circle, false)
    val uiStAlertTriangle =
        IconAsset(company.thetool.everything.R.drawable.ui_st_alert_triangle, company.thetool.everything.R.drawable.ui_st_alert_triangle, false)
    val uiStArrowDown =
        IconAsset(company.thetool.everything.R.drawable.ui_st_arrow_down, company.thetool.everything.R.drawable.ui_st_arrow_down, false)
    val uiStBlocks =
        IconAsset(company.thetool.everything.R.drawable.ui_st_blocks, company.thetool.everything.R.drawable.ui_st_blocks, false)
    /**
     * A trailing digit stays attached to the word in all three spellings: ui_st_building2,
     * uiStBuilding2 and "ui-st-building2", with no hyphen before the 2.
     */
    val uiStBuilding2 =
        IconAsset(company.thetool.everything.R.drawable.ui_st_building2, company.thetool.everything.R.drawable.ui_st_building2, false)
    val uiStCamera =
        IconAsset(company.thetool.everything.R.drawable.ui_st_camera, company.thetool.everything.R.drawable.ui_st_camera, false)
    val uiStChatBubble =
        IconAsset(company.thetool.everything.R.drawable.ui_st_chat_bubble, company.thetool.everything.R.drawable.ui_st_chat_bubble, false)
    val uiStCheckCircle2 =
        IconAsset(company.thetool.everything.R.drawable.ui_st_check_circle2, company.thetool.everything.R.drawable.ui_st_check_circle2, false)
    val uiStChevronsUpDown =
        IconAsset(company.thetool.everything.R.drawable.ui_st_chevrons_up_down, company.thetool.everything.R.drawable.ui_st_chevrons_up_down, false)
    /**
     * uiStCircleAlert and uiStAlertCircle are separate drawables with separate keys. Lookups match
     * the whole string, so neither one ever stands in for the other.
     */
    val uiStCircleAlert =
        IconAsset(company.thetool.everything.R.drawable.ui_st_circle_alert, company.thetool.everything.R.drawable.ui_st_circle_alert, false)
    val uiStCircleDot =
        IconAsset(company.thetool.everything.R.drawable.ui_st_circle_dot, company.thetool.everything.R.drawable.ui_st_circle_dot, false)
    /**
     * The plain circle entry comes after circle-dot, both here and in the map. The order in the
     * map affects only iteration, because mapOf keeps insertion order; it has no effect on lookup.
     */
    val uiStCircle =
        IconAsset(company.thetool.everything.R.drawable.ui_st_circle, company.thetool.everything.R.drawable.ui_st_circle, false)
    val uiStClaude =
        IconAsset(company.thetool.everything.R.drawable.ui_st_claude, company.thetool.everything.R.drawable.ui_st_claude, false)
    val uiStCode2 =
        IconAsset(company.thetool.everything.R.drawable.ui_st_code2, company.thetool.everything.R.drawable.ui_st_code2, false)
    val uiStCreditCard =
        IconAsset(company.thetool.everything.R.drawable.ui_st_credit_card, company.thetool.everything.R.drawable.ui_st_credit_card, false)
    val uiStCursor =
        IconAsset(company.thetool.everything.R.drawable.ui_st_cursor, company.thetool.everything.R.drawable.ui_st_cursor, false)
    val uiStFileText =
        IconAsset(company.thetool.everything.R.drawable.ui_st_file_text, company.thetool.everything.R.drawable.ui_st_file_text, false)
    val uiStGithub =
        IconAsset(company.thetool.everything.R.drawable.ui_st_github, company.thetool.everything.R.drawable.ui_st_github, false)
    val uiStGraduationCap =
        IconAsset(company.thetool.everything.R.drawable.ui_st_graduation_cap, company.thetool.everything.R.drawable.ui_st_graduation_cap, false)
    val uiStHash =
        IconAsset(company.thetool.everything.R.drawable.ui_st_hash, company.thetool.everything.R.drawable.ui_st_hash, false)
    val uiStImage =
        IconAsset(company.thetool.everything.R.drawable.ui_st_image, company.thetool.everything.R.drawable.ui_st_image, false)
    val uiStKeyRound =
        IconAsset(company.thetool.everything.R.drawable.ui_st_key_round, company.thetool.everything.R.drawable.ui_st_key_round, false)
    val uiStKeyboard =
        IconAsset(company.thetool.everything.R.drawable.ui_st_keyboard, company.thetool.everything.R.drawable.ui_st_keyboard, false)
    val uiStLaptop =
        IconAsset(company.thetool.everything.R.drawable.ui_st_laptop, company.thetool.everything.R.drawable.ui_st_laptop, false)
    val uiStLayers =
        IconAsset(company.thetool.everything.R.drawable.ui_st_layers, company.thetool.everything.R.drawable.ui_st_layers, false)
    val uiStLifeBuoy =
        IconAsset(company.thetool.everything.R.drawable.ui_st_life_buoy, company.thetool.everything.R.drawable.ui_st_life_buoy, false)
    val uiStLinkedin =
        IconAsset(company.thetool.everything.R.drawable.ui_st_linkedin, company.thetool.everything.R.drawable.ui_st_linkedin, false)
    val uiStLockOpen =
        IconAsset(company.thetool.everything.R.drawable.ui_st_lock_open, company.thetool.everything.R.drawable.ui_st_lock_open, false)
    val uiStMessageCircle =
        IconAsset(company.thetool.everything.R.drawable.ui_st_message_circle, company.thetool.everything.R.drawable.ui_st_message_circle, false)
    val uiStMinus =
        IconAsset(company.thetool.everything.R.drawable.ui_st_minus, company.thetool.everything.R.drawable.ui_st_minus, false)
    val uiStMonitor =
        IconAsset(company.thetool.everything.R.drawable.ui_st_monitor, company.thetool.everything.R.drawable.ui_st_monitor, false)
    val uiStMoon =
        IconAsset(company.thetool.everything.R.drawable.ui_st_moon, company.thetool.everything.R.drawable.ui_st_moon, false)
    val uiStMousePointerClick =
        IconAsset(company.thetool.everything.R.drawable.ui_st_mouse_pointer_click, company.thetool.everything.R.drawable.ui_st_mouse_pointer_click, false)
    val uiStOpenai =
        IconAsset(company.thetool.everything.R.drawable.ui_st_openai, company.thetool.everything.R.drawable.ui_st_openai, false)
    val uiStPackage =
        IconAsset(company.thetool.everything.R.drawable.ui_st_package, company.thetool.everything.R.drawable.ui_st_package, false)
    val uiStPalette =
        IconAsset(company.thetool.everything.R.drawable.ui_st_palette, company.thetool.everything.R.drawable.ui_st_palette, false)
    val uiStPause =
        IconAsset(company.thetool.everything.R.drawable.ui_st_pause, company.thetool.everything.R.drawable.ui_st_pause, false)
    val uiStPenLine =
        IconAsset(company.thetool.everything.R.drawable.ui_st_pen_line, company.thetool.everything.R.drawable.ui_st_pen_line, false)
    /**
     * Multi-word names are hyphenated at every word break, so ui_st_people_group becomes
     * "ui-st-people-group". A caller that builds keys from other text must match that form
     * exactly, including lower case, because map keys are case-sensitive.
     */
    val uiStPeopleGroup =
        IconAsset(company.thetool.everything.R.drawable.ui_st_people_group, company.thetool.everything.R.drawable.ui_st_people_group, false)
    val uiStPlay =
        IconAsset(company.thetool.everything.R.drawable.ui_st_play, company.thetool.everything.R.drawable.ui_st_play, false)
    val uiStPlug =
        IconAsset(company.thetool.everything.R.drawable.ui_st_plug, company.thetool.everything.R.drawable.ui_st_plug, false)
    val uiStRadio =
        IconAsset(company.thetool.everything.R.drawable.ui_st_radio, company.thetool.everything.R.drawable.ui_st_radio, false)
    val uiStReddit =
        IconAsset(company.thetool.everything.R.drawable.ui_st_reddit, company.thetool.everything.R.drawable.ui_st_reddit, false)
    val uiStRemovePerson =
        IconAsset(company.thetool.everything.R.drawable.ui_st_remove_person, company.thetool.everything.R.drawable.ui_st_remove_person, false)
    val uiStRotateCcw =
        IconAsset(company.thetool.everything.R.drawable.ui_st_rotate_ccw, company.thetool.everything.R.drawable.ui_st_rotate_ccw, false)
    val uiStSendMail =
        IconAsset(company.thetool.everything.R.drawable.ui_st_send_mail, company.thetool.everything.R.drawable.ui_st_send_mail, false)
    val uiStSend =
        IconAsset(company.thetool.everything.R.drawable.ui_st_send, company.thetool.everything.R.drawable.ui_st_send, false)
    val uiStShieldCheck =
        IconAsset(company.thetool.everything.R.drawable.ui_st_shield_check, company.thetool.everything.R.drawable.ui_st_shield_check, false)
    val uiStShield =
        IconAsset(company.thetool.everything.R.drawable.ui_st_shield, company.thetool.everything.R.drawable.ui_st_shield, false)
    val uiStSignature =
        IconAsset(company.thetool.everything.R.drawable.ui_st_signature, company.thetool.everything.R.drawable.ui_st_signature, false)
    val uiStSlash =
        IconAsset(company.thetool.everything.R.drawable.ui_st_slash, company.thetool.everything.R.drawable.ui_st_slash, false)
    val uiStSlidersHorizontal =
        IconAsset(company.thetool.everything.R.drawable.ui_st_sliders_horizontal, company.thetool.everything.R.drawable.ui_st_sliders_horizontal, false)
    val uiStSmartphone =
        IconAsset(company.thetool.everything.R.drawable.ui_st_smartphone, company.thetool.everything.R.drawable.ui_st_smartphone, false)
    val uiStSplit =
        IconAsset(company.thetool.everything.R.drawable.ui_st_split, company.thetool.everything.R.drawable.ui_st_split, false)
    val uiStSpotify =
        IconAsset(company.thetool.everything.R.drawable.ui_st_spotify, company.thetool.everything.R.drawable.ui_st_spotify, false)
    val uiStSquare =
        IconAsset(company.thetool.everything.R.drawable.ui_st_square, company.thetool.everything.R.drawable.ui_st_square, false)
    val uiStSun =
        IconAsset(company.thetool.everything.R.drawable.ui_st_sun, company.thetool.everything.R.drawable.ui_st_sun, false)
    val uiStTicket =
        IconAsset(company.thetool.everything.R.drawable.ui_st_ticket, company.thetool.everything.R.drawable.ui_st_ticket, false)
    val uiStType =
        IconAsset(company.thetool.everything.R.drawable.ui_st_type, company.thetool.everything.R.drawable.ui_st_type, false)
    val uiStUnplug =
        IconAsset(company.thetool.everything.R.drawable.ui_st_unplug, company.thetool.everything.R.drawable.ui_st_unplug, false)
    val uiStVolume2 =
        IconAsset(company.thetool.everything.R.drawable.ui_st_volume2, company.thetool.everything.R.drawable.ui_st_volume2, false)
    val uiStWand2 =
        IconAsset(company.thetool.everything.R.drawable.ui_st_wand2, company.thetool.everything.R.drawable.ui_st_wand2, false)
    val uiStWebhook =
        IconAsset(company.thetool.everything.R.drawable.ui_st_webhook, company.thetool.everything.R.drawable.ui_st_webhook, false)
    /**
     * uiStXCircle and uiStX differ only by a suffix. A lookup of "ui-st-x" returns uiStX because
     * keys are matched whole, not by prefix.
     */
    val uiStXCircle =
        IconAsset(company.thetool.everything.R.drawable.ui_st_x_circle, company.thetool.everything.R.drawable.ui_st_x_circle, false)
    /**
     * This is the last property. An icon added after it also needs its own pair in [byName];
     * otherwise it can be reached only through the property, and a string lookup for it returns
     * null.
     */
    val uiStX =
        IconAsset(company.thetool.everything.R.drawable.ui_st_x, company.thetool.everything.R.drawable.ui_st_x, false)

    /** Name → [IconAsset] lookup. */
    val byName: Map<String, IconAsset> by lazy {
        // mapOf builds a read-only map whose iteration follows the order written below. If a key
        // were listed twice, the later pair would silently replace the earlier one, so keys must
        // stay unique. The lazy delegate runs this block once, on the first read of [byName], and
        // by default it synchronizes that first run so concurrent readers get one shared map. For
        // a key not listed, byName[key] returns null, while getValue throws
        // NoSuchElementException.
        mapOf(
            "brand-st-gmail" to brandStGmail,
            "brand-st-google-ads" to brandStGoogleAds,
            "brand-st-green-invoice" to brandStGreenInvoice,
            "brand-st-imessage" to brandStImessage,
            "brand-st-mercury" to brandStMercury,
            "brand-st-outlook" to brandStOutlook,
            "brand-st-posthog" to brandStPosthog,
            "brand-st-slack" to brandStSlack,
            "brand-st-stripe" to brandStStripe,
            "brand-st-whatsapp" to brandStWhatsapp,
            "ui-st-activity" to uiStActivity,
            "ui-st-add-person" to uiStAddPerson,
            "ui-st-alert-circle" to uiStAlertCircle,
            "ui-st-alert-triangle" to uiStAlertTriangle,
            "ui-st-arrow-down" to uiStArrowDown,
            "ui-st-blocks" to uiStBlocks,
            "ui-st-building2" to uiStBuilding2,
            "ui-st-camera" to uiStCamera,
            "ui-st-chat-bubble" to uiStChatBubble,
            "ui-st-check-circle2" to uiStCheckCircle2,
            "ui-st-chevrons-up-down" to uiStChevronsUpDown,
            "ui-st-circle-alert" to uiStCircleAlert,
            "ui-st-circle-dot" to uiStCircleDot,
            "ui-st-circle" to uiStCircle,
            "ui-st-claude" to uiStClaude,
            "ui-st-code2" to uiStCode2,
            "ui-st-credit-card" to uiStCreditCard,
            "ui-st-cursor" to uiStCursor,
            "ui-st-file-text" to uiStFileText,
            "ui-st-github" to uiStGithub,
            "ui-st-graduation-cap" to uiStGraduationCap,
            "ui-st-hash" to uiStHash,
            "ui-st-image" to uiStImage,
            "ui-st-key-round" to uiStKeyRound,
            "ui-st-keyboard" to uiStKeyboard,
            "ui-st-laptop" to uiStLaptop,
            "ui-st-layers" to uiStLayers,
            "ui-st-life-buoy" to uiStLifeBuoy,
            "ui-st-linkedin" to uiStLinkedin,
            "ui-st-lock-open" to uiStLockOpen,
            "ui-st-message-circle" to uiStMessageCircle,
            "ui-st-minus" to uiStMinus,
            "ui-st-monitor" to uiStMonitor,
            "ui-st-moon" to uiStMoon,
            "ui-st-mouse-pointer-click" to uiStMousePointerClick,
            "ui-st-openai" to uiStOpenai,
            "ui-st-package" to uiStPackage,
            "ui-st-palette" to uiStPalette,
            "ui-st-pause" to uiStPause,
            "ui-st-pen-line" to uiStPenLine,
            "ui-st-people-group" to uiStPeopleGroup,
            "ui-st-play" to uiStPlay,
            "ui-st-plug" to uiStPlug,
            "ui-st-radio" to uiStRadio,
            "ui-st-reddit" to uiStReddit,
            "ui-st-remove-person" to uiStRemovePerson,
            "ui-st-rotate-ccw" to uiStRotateCcw,
            "ui-st-send-mail" to uiStSendMail,
            "ui-st-send" to uiStSend,
            "ui-st-shield-check" to uiStShieldCheck,
            "ui-st-shield" to uiStShield,
            "ui-st-signature" to uiStSignature,
            "ui-st-slash" to uiStSlash,
            "ui-st-sliders-horizontal" to uiStSlidersHorizontal,
            "ui-st-smartphone" to uiStSmartphone,
            "ui-st-split" to uiStSplit,
            "ui-st-spotify" to uiStSpotify,
            "ui-st-square" to uiStSquare,
            "ui-st-sun" to uiStSun,
            "ui-st-ticket" to uiStTicket,
            "ui-st-type" to uiStType,
            "ui-st-unplug" to uiStUnplug,
            "ui-st-volume2" to uiStVolume2,
            "ui-st-wand2" to uiStWand2,
            "ui-st-webhook" to uiStWebhook,
            "ui-st-x-circle" to uiStXCircle,
            "ui-st-x" to uiStX,
        )
    }
}
