/*
 * Gives the records screens a fixed set of icons, each an IconAsset whose light and dark slots
 * point at the same drawable resource and whose multicolor flag is false, so the theme never
 * changes which image is drawn. Callers can read a typed property directly, or look an icon up by
 * its kebab-case name through byName, which returns the very same instances held by the
 * properties. Every property has one entry in byName under its own kebab-case name, so adding an
 * icon means adding both a property and a map entry.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

/**
 * Records surface icons, each backed by a single drawable with no night or
 * mirrored variant.
 */
public object RecordsIcons {
    /** `ui-rc-activity` */
    public val uiRcActivity: IconAsset =
        IconAsset(light = R.drawable.ui_rc_activity, dark = R.drawable.ui_rc_activity, multicolor = false)

    /** `ui-rc-add-person` */
    public val uiRcAddPerson: IconAsset =
        IconAsset(light = R.drawable.ui_rc_add_person, dark = R.drawable.ui_rc_add_person, multicolor = false)

    /** `ui-rc-align-left` */
    public val uiRcAlignLeft: IconAsset =
        IconAsset(light = R.drawable.ui_rc_align_left, dark = R.drawable.ui_rc_align_left, multicolor = false)

    /** `ui-rc-arrow-down-right` */
    public val uiRcArrowDownRight: IconAsset =
        IconAsset(light = R.drawable.ui_rc_arrow_down_right, dark = R.drawable.ui_rc_arrow_down_right, multicolor = false)

    /** `ui-rc-arrow-right` */
    public val uiRcArrowRight: IconAsset =
        IconAsset(light = R.drawable.ui_rc_arrow_right, dark = R.drawable.ui_rc_arrow_right, multicolor = false)

    /** `ui-rc-arrow-up-right` */
    public val uiRcArrowUpRight: IconAsset =
        IconAsset(light = R.drawable.ui_rc_arrow_up_right, dark = R.drawable.ui_rc_arrow_up_right, multicolor = false)

    /** `ui-rc-briefcase` */
    public val uiRcBriefcase: IconAsset =
        IconAsset(light = R.drawable.ui_rc_briefcase, dark = R.drawable.ui_rc_briefcase, multicolor = false)

    /** `ui-rc-building` */
    public val uiRcBuilding: IconAsset =
        IconAsset(light = R.drawable.ui_rc_building, dark = R.drawable.ui_rc_building, multicolor = false)

    /** `ui-rc-calendar-check` */
    public val uiRcCalendarCheck: IconAsset =
        IconAsset(light = R.drawable.ui_rc_calendar_check, dark = R.drawable.ui_rc_calendar_check, multicolor = false)

    /** `ui-rc-calendar-date` */
    public val uiRcCalendarDate: IconAsset =
        IconAsset(light = R.drawable.ui_rc_calendar_date, dark = R.drawable.ui_rc_calendar_date, multicolor = false)

    /** `ui-rc-calendar` */
    public val uiRcCalendar: IconAsset =
        IconAsset(light = R.drawable.ui_rc_calendar, dark = R.drawable.ui_rc_calendar, multicolor = false)

    /** `ui-rc-check-circle` */
    public val uiRcCheckCircle: IconAsset =
        IconAsset(light = R.drawable.ui_rc_check_circle, dark = R.drawable.ui_rc_check_circle, multicolor = false)

    /** `ui-rc-check-square` */
    public val uiRcCheckSquare: IconAsset =
        IconAsset(light = R.drawable.ui_rc_check_square, dark = R.drawable.ui_rc_check_square, multicolor = false)

    /** `ui-rc-circle-dot` */
    public val uiRcCircleDot: IconAsset =
        IconAsset(light = R.drawable.ui_rc_circle_dot, dark = R.drawable.ui_rc_circle_dot, multicolor = false)

    /** `ui-rc-clipboard-list` */
    public val uiRcClipboardList: IconAsset =
        IconAsset(light = R.drawable.ui_rc_clipboard_list, dark = R.drawable.ui_rc_clipboard_list, multicolor = false)

    /** `ui-rc-download` */
    public val uiRcDownload: IconAsset =
        IconAsset(light = R.drawable.ui_rc_download, dark = R.drawable.ui_rc_download, multicolor = false)

    /** `ui-rc-eye` */
    public val uiRcEye: IconAsset =
        IconAsset(light = R.drawable.ui_rc_eye, dark = R.drawable.ui_rc_eye, multicolor = false)

    /** `ui-rc-file-text` */
    public val uiRcFileText: IconAsset =
        IconAsset(light = R.drawable.ui_rc_file_text, dark = R.drawable.ui_rc_file_text, multicolor = false)

    /** `ui-rc-flag` */
    public val uiRcFlag: IconAsset =
        IconAsset(light = R.drawable.ui_rc_flag, dark = R.drawable.ui_rc_flag, multicolor = false)

    /** `ui-rc-git-branch` */
    public val uiRcGitBranch: IconAsset =
        IconAsset(light = R.drawable.ui_rc_git_branch, dark = R.drawable.ui_rc_git_branch, multicolor = false)

    /** `ui-rc-graduation-cap` */
    public val uiRcGraduationCap: IconAsset =
        IconAsset(light = R.drawable.ui_rc_graduation_cap, dark = R.drawable.ui_rc_graduation_cap, multicolor = false)

    /** `ui-rc-grip-vertical` */
    public val uiRcGripVertical: IconAsset =
        IconAsset(light = R.drawable.ui_rc_grip_vertical, dark = R.drawable.ui_rc_grip_vertical, multicolor = false)

    /** `ui-rc-handshake` */
    public val uiRcHandshake: IconAsset =
        IconAsset(light = R.drawable.ui_rc_handshake, dark = R.drawable.ui_rc_handshake, multicolor = false)

    /** `ui-rc-hash` */
    public val uiRcHash: IconAsset =
        IconAsset(light = R.drawable.ui_rc_hash, dark = R.drawable.ui_rc_hash, multicolor = false)

    /** `ui-rc-heart-handshake` */
    public val uiRcHeartHandshake: IconAsset =
        IconAsset(light = R.drawable.ui_rc_heart_handshake, dark = R.drawable.ui_rc_heart_handshake, multicolor = false)

    /** `ui-rc-iphone` */
    public val uiRcIphone: IconAsset =
        IconAsset(light = R.drawable.ui_rc_iphone, dark = R.drawable.ui_rc_iphone, multicolor = false)

    /** `ui-rc-layers` */
    public val uiRcLayers: IconAsset =
        IconAsset(light = R.drawable.ui_rc_layers, dark = R.drawable.ui_rc_layers, multicolor = false)

    /** `ui-rc-link` */
    public val uiRcLink: IconAsset =
        IconAsset(light = R.drawable.ui_rc_link, dark = R.drawable.ui_rc_link, multicolor = false)

    /** `ui-rc-linkedin-glyph` */
    public val uiRcLinkedinGlyph: IconAsset =
        IconAsset(light = R.drawable.ui_rc_linkedin_glyph, dark = R.drawable.ui_rc_linkedin_glyph, multicolor = false)

    /** `ui-rc-list-checks` */
    public val uiRcListChecks: IconAsset =
        IconAsset(light = R.drawable.ui_rc_list_checks, dark = R.drawable.ui_rc_list_checks, multicolor = false)

    /** `ui-rc-maximize` */
    public val uiRcMaximize: IconAsset =
        IconAsset(light = R.drawable.ui_rc_maximize, dark = R.drawable.ui_rc_maximize, multicolor = false)

    /** `ui-rc-merge` */
    public val uiRcMerge: IconAsset =
        IconAsset(light = R.drawable.ui_rc_merge, dark = R.drawable.ui_rc_merge, multicolor = false)

    /** `ui-rc-message-circle` */
    public val uiRcMessageCircle: IconAsset =
        IconAsset(light = R.drawable.ui_rc_message_circle, dark = R.drawable.ui_rc_message_circle, multicolor = false)

    /** `ui-rc-paperclip` */
    public val uiRcPaperclip: IconAsset =
        IconAsset(light = R.drawable.ui_rc_paperclip, dark = R.drawable.ui_rc_paperclip, multicolor = false)

    /** `ui-rc-phone-off` */
    public val uiRcPhoneOff: IconAsset =
        IconAsset(light = R.drawable.ui_rc_phone_off, dark = R.drawable.ui_rc_phone_off, multicolor = false)

    /** `ui-rc-phone` */
    public val uiRcPhone: IconAsset =
        IconAsset(light = R.drawable.ui_rc_phone, dark = R.drawable.ui_rc_phone, multicolor = false)

    /** `ui-rc-play-circle` */
    public val uiRcPlayCircle: IconAsset =
        IconAsset(light = R.drawable.ui_rc_play_circle, dark = R.drawable.ui_rc_play_circle, multicolor = false)

    /** `ui-rc-reddit-glyph` */
    public val uiRcRedditGlyph: IconAsset =
        IconAsset(light = R.drawable.ui_rc_reddit_glyph, dark = R.drawable.ui_rc_reddit_glyph, multicolor = false)

    /** `ui-rc-search` */
    public val uiRcSearch: IconAsset =
        IconAsset(light = R.drawable.ui_rc_search, dark = R.drawable.ui_rc_search, multicolor = false)

    /** `ui-rc-send-mail` */
    public val uiRcSendMail: IconAsset =
        IconAsset(light = R.drawable.ui_rc_send_mail, dark = R.drawable.ui_rc_send_mail, multicolor = false)

    /** `ui-rc-send` */
    public val uiRcSend: IconAsset =
        IconAsset(light = R.drawable.ui_rc_send, dark = R.drawable.ui_rc_send, multicolor = false)

    /** `ui-rc-sequences` */
    public val uiRcSequences: IconAsset =
        IconAsset(light = R.drawable.ui_rc_sequences, dark = R.drawable.ui_rc_sequences, multicolor = false)

    /** `ui-rc-settings2` */
    public val uiRcSettings2: IconAsset =
        IconAsset(light = R.drawable.ui_rc_settings2, dark = R.drawable.ui_rc_settings2, multicolor = false)

    /** `ui-rc-signpost` */
    public val uiRcSignpost: IconAsset =
        IconAsset(light = R.drawable.ui_rc_signpost, dark = R.drawable.ui_rc_signpost, multicolor = false)

    /** `ui-rc-smartphone` */
    public val uiRcSmartphone: IconAsset =
        IconAsset(light = R.drawable.ui_rc_smartphone, dark = R.drawable.ui_rc_smartphone, multicolor = false)

    /** `ui-rc-sparkles` */
    public val uiRcSparkles: IconAsset =
        IconAsset(light = R.drawable.ui_rc_sparkles, dark = R.drawable.ui_rc_sparkles, multicolor = false)

    /** `ui-rc-toggle-left` */
    public val uiRcToggleLeft: IconAsset =
        IconAsset(light = R.drawable.ui_rc_toggle_left, dark = R.drawable.ui_rc_toggle_left, multicolor = false)

    /** `ui-rc-type` */
    public val uiRcType: IconAsset =
        IconAsset(light = R.drawable.ui_rc_type, dark = R.drawable.ui_rc_type, multicolor = false)

    /** `ui-rc-x-circle` */
    public val uiRcXCircle: IconAsset =
        IconAsset(light = R.drawable.ui_rc_x_circle, dark = R.drawable.ui_rc_x_circle, multicolor = false)

    /** `ui-rc-x-glyph` */
    public val uiRcXGlyph: IconAsset =
        IconAsset(light = R.drawable.ui_rc_x_glyph, dark = R.drawable.ui_rc_x_glyph, multicolor = false)

    /** Kebab-case name → `IconAsset`. */
    public val byName: Map<String, IconAsset> by lazy {
        // The map is built on the first read of byName, and the default lazy mode is synchronized,
        // so it is built only once even if several threads read it at first use. Each value is the
        // already-built property object, so byName["ui-rc-phone"] === uiRcPhone holds. Keys are
        // case-sensitive and exact, so "ui-rc-Phone" or "phone" returns null from get. mapOf keeps
        // the listed order when iterating, and a repeated key would silently keep only the later
        // value, so each key must stay unique. A property left out of this list can still be used
        // directly but cannot be found by name.
        mapOf(
        "ui-rc-activity" to uiRcActivity,
        "ui-rc-add-person" to uiRcAddPerson,
        "ui-rc-align-left" to uiRcAlignLeft,
        "ui-rc-arrow-down-right" to uiRcArrowDownRight,
        "ui-rc-arrow-right" to uiRcArrowRight,
        "ui-rc-arrow-up-right" to uiRcArrowUpRight,
        "ui-rc-briefcase" to uiRcBriefcase,
        "ui-rc-building" to uiRcBuilding,
        "ui-rc-calendar-check" to uiRcCalendarCheck,
        "ui-rc-calendar-date" to uiRcCalendarDate,
        "ui-rc-calendar" to uiRcCalendar,
        "ui-rc-check-circle" to uiRcCheckCircle,
        "ui-rc-check-square" to uiRcCheckSquare,
        "ui-rc-circle-dot" to uiRcCircleDot,
        "ui-rc-clipboard-list" to uiRcClipboardList,
        "ui-rc-download" to uiRcDownload,
        "ui-rc-eye" to uiRcEye,
        "ui-rc-file-text" to uiRcFileText,
        "ui-rc-flag" to uiRcFlag,
        "ui-rc-git-branch" to uiRcGitBranch,
        "ui-rc-graduation-cap" to uiRcGraduationCap,
        "ui-rc-grip-vertical" to uiRcGripVertical,
        "ui-rc-handshake" to uiRcHandshake,
        "ui-rc-hash" to uiRcHash,
        "ui-rc-heart-handshake" to uiRcHeartHandshake,
        "ui-rc-iphone" to uiRcIphone,
        "ui-rc-layers" to uiRcLayers,
        "ui-rc-link" to uiRcLink,
        "ui-rc-linkedin-glyph" to uiRcLinkedinGlyph,
        "ui-rc-list-checks" to uiRcListChecks,
        "ui-rc-maximize" to uiRcMaximize,
        "ui-rc-merge" to uiRcMerge,
        "ui-rc-message-circle" to uiRcMessageCircle,
        "ui-rc-paperclip" to uiRcPaperclip,
        "ui-rc-phone-off" to uiRcPhoneOff,
        "ui-rc-phone" to uiRcPhone,
        "ui-rc-play-circle" to uiRcPlayCircle,
        "ui-rc-reddit-glyph" to uiRcRedditGlyph,
        "ui-rc-search" to uiRcSearch,
        "ui-rc-send-mail" to uiRcSendMail,
        "ui-rc-send" to uiRcSend,
        "ui-rc-sequences" to uiRcSequences,
        "ui-rc-settings2" to uiRcSettings2,
        "ui-rc-signpost" to uiRcSignpost,
        "ui-rc-smartphone" to uiRcSmartphone,
        "ui-rc-sparkles" to uiRcSparkles,
        "ui-rc-toggle-left" to uiRcToggleLeft,
        "ui-rc-type" to uiRcType,
        "ui-rc-x-circle" to uiRcXCircle,
        "ui-rc-x-glyph" to uiRcXGlyph,
        )
    }
}
