package company.thetool.everything.ui.kit

import company.thetool.everything.R

/**
 * Records surface icons, each backed by a single drawable with no night or
 * mirrored variant.
 */
public object RecordsIcons {
    /** `ui-rc-activity` */
    public val uiRcActivity: IconAsset =
        IconAsset(default = R.drawable.ui_rc_activity, night = R.drawable.ui_rc_activity, autoMirror = false)

    /** `ui-rc-add-person` */
    public val uiRcAddPerson: IconAsset =
        IconAsset(default = R.drawable.ui_rc_add_person, night = R.drawable.ui_rc_add_person, autoMirror = false)

    /** `ui-rc-align-left` */
    public val uiRcAlignLeft: IconAsset =
        IconAsset(default = R.drawable.ui_rc_align_left, night = R.drawable.ui_rc_align_left, autoMirror = false)

    /** `ui-rc-arrow-down-right` */
    public val uiRcArrowDownRight: IconAsset =
        IconAsset(default = R.drawable.ui_rc_arrow_down_right, night = R.drawable.ui_rc_arrow_down_right, autoMirror = false)

    /** `ui-rc-arrow-right` */
    public val uiRcArrowRight: IconAsset =
        IconAsset(default = R.drawable.ui_rc_arrow_right, night = R.drawable.ui_rc_arrow_right, autoMirror = false)

    /** `ui-rc-arrow-up-right` */
    public val uiRcArrowUpRight: IconAsset =
        IconAsset(default = R.drawable.ui_rc_arrow_up_right, night = R.drawable.ui_rc_arrow_up_right, autoMirror = false)

    /** `ui-rc-briefcase` */
    public val uiRcBriefcase: IconAsset =
        IconAsset(default = R.drawable.ui_rc_briefcase, night = R.drawable.ui_rc_briefcase, autoMirror = false)

    /** `ui-rc-building` */
    public val uiRcBuilding: IconAsset =
        IconAsset(default = R.drawable.ui_rc_building, night = R.drawable.ui_rc_building, autoMirror = false)

    /** `ui-rc-calendar-check` */
    public val uiRcCalendarCheck: IconAsset =
        IconAsset(default = R.drawable.ui_rc_calendar_check, night = R.drawable.ui_rc_calendar_check, autoMirror = false)

    /** `ui-rc-calendar-date` */
    public val uiRcCalendarDate: IconAsset =
        IconAsset(default = R.drawable.ui_rc_calendar_date, night = R.drawable.ui_rc_calendar_date, autoMirror = false)

    /** `ui-rc-calendar` */
    public val uiRcCalendar: IconAsset =
        IconAsset(default = R.drawable.ui_rc_calendar, night = R.drawable.ui_rc_calendar, autoMirror = false)

    /** `ui-rc-check-circle` */
    public val uiRcCheckCircle: IconAsset =
        IconAsset(default = R.drawable.ui_rc_check_circle, night = R.drawable.ui_rc_check_circle, autoMirror = false)

    /** `ui-rc-check-square` */
    public val uiRcCheckSquare: IconAsset =
        IconAsset(default = R.drawable.ui_rc_check_square, night = R.drawable.ui_rc_check_square, autoMirror = false)

    /** `ui-rc-circle-dot` */
    public val uiRcCircleDot: IconAsset =
        IconAsset(default = R.drawable.ui_rc_circle_dot, night = R.drawable.ui_rc_circle_dot, autoMirror = false)

    /** `ui-rc-clipboard-list` */
    public val uiRcClipboardList: IconAsset =
        IconAsset(default = R.drawable.ui_rc_clipboard_list, night = R.drawable.ui_rc_clipboard_list, autoMirror = false)

    /** `ui-rc-download` */
    public val uiRcDownload: IconAsset =
        IconAsset(default = R.drawable.ui_rc_download, night = R.drawable.ui_rc_download, autoMirror = false)

    /** `ui-rc-eye` */
    public val uiRcEye: IconAsset =
        IconAsset(default = R.drawable.ui_rc_eye, night = R.drawable.ui_rc_eye, autoMirror = false)

    /** `ui-rc-file-text` */
    public val uiRcFileText: IconAsset =
        IconAsset(default = R.drawable.ui_rc_file_text, night = R.drawable.ui_rc_file_text, autoMirror = false)

    /** `ui-rc-flag` */
    public val uiRcFlag: IconAsset =
        IconAsset(default = R.drawable.ui_rc_flag, night = R.drawable.ui_rc_flag, autoMirror = false)

    /** `ui-rc-git-branch` */
    public val uiRcGitBranch: IconAsset =
        IconAsset(default = R.drawable.ui_rc_git_branch, night = R.drawable.ui_rc_git_branch, autoMirror = false)

    /** `ui-rc-graduation-cap` */
    public val uiRcGraduationCap: IconAsset =
        IconAsset(default = R.drawable.ui_rc_graduation_cap, night = R.drawable.ui_rc_graduation_cap, autoMirror = false)

    /** `ui-rc-grip-vertical` */
    public val uiRcGripVertical: IconAsset =
        IconAsset(default = R.drawable.ui_rc_grip_vertical, night = R.drawable.ui_rc_grip_vertical, autoMirror = false)

    /** `ui-rc-handshake` */
    public val uiRcHandshake: IconAsset =
        IconAsset(default = R.drawable.ui_rc_handshake, night = R.drawable.ui_rc_handshake, autoMirror = false)

    /** `ui-rc-hash` */
    public val uiRcHash: IconAsset =
        IconAsset(default = R.drawable.ui_rc_hash, night = R.drawable.ui_rc_hash, autoMirror = false)

    /** `ui-rc-heart-handshake` */
    public val uiRcHeartHandshake: IconAsset =
        IconAsset(default = R.drawable.ui_rc_heart_handshake, night = R.drawable.ui_rc_heart_handshake, autoMirror = false)

    /** `ui-rc-iphone` */
    public val uiRcIphone: IconAsset =
        IconAsset(default = R.drawable.ui_rc_iphone, night = R.drawable.ui_rc_iphone, autoMirror = false)

    /** `ui-rc-layers` */
    public val uiRcLayers: IconAsset =
        IconAsset(default = R.drawable.ui_rc_layers, night = R.drawable.ui_rc_layers, autoMirror = false)

    /** `ui-rc-link` */
    public val uiRcLink: IconAsset =
        IconAsset(default = R.drawable.ui_rc_link, night = R.drawable.ui_rc_link, autoMirror = false)

    /** `ui-rc-linkedin-glyph` */
    public val uiRcLinkedinGlyph: IconAsset =
        IconAsset(default = R.drawable.ui_rc_linkedin_glyph, night = R.drawable.ui_rc_linkedin_glyph, autoMirror = false)

    /** `ui-rc-list-checks` */
    public val uiRcListChecks: IconAsset =
        IconAsset(default = R.drawable.ui_rc_list_checks, night = R.drawable.ui_rc_list_checks, autoMirror = false)

    /** `ui-rc-maximize` */
    public val uiRcMaximize: IconAsset =
        IconAsset(default = R.drawable.ui_rc_maximize, night = R.drawable.ui_rc_maximize, autoMirror = false)

    /** `ui-rc-merge` */
    public val uiRcMerge: IconAsset =
        IconAsset(default = R.drawable.ui_rc_merge, night = R.drawable.ui_rc_merge, autoMirror = false)

    /** `ui-rc-message-circle` */
    public val uiRcMessageCircle: IconAsset =
        IconAsset(default = R.drawable.ui_rc_message_circle, night = R.drawable.ui_rc_message_circle, autoMirror = false)

    /** `ui-rc-paperclip` */
    public val uiRcPaperclip: IconAsset =
        IconAsset(default = R.drawable.ui_rc_paperclip, night = R.drawable.ui_rc_paperclip, autoMirror = false)

    /** `ui-rc-phone-off` */
    public val uiRcPhoneOff: IconAsset =
        IconAsset(default = R.drawable.ui_rc_phone_off, night = R.drawable.ui_rc_phone_off, autoMirror = false)

    /** `ui-rc-phone` */
    public val uiRcPhone: IconAsset =
        IconAsset(default = R.drawable.ui_rc_phone, night = R.drawable.ui_rc_phone, autoMirror = false)

    /** `ui-rc-play-circle` */
    public val uiRcPlayCircle: IconAsset =
        IconAsset(default = R.drawable.ui_rc_play_circle, night = R.drawable.ui_rc_play_circle, autoMirror = false)

    /** `ui-rc-reddit-glyph` */
    public val uiRcRedditGlyph: IconAsset =
        IconAsset(default = R.drawable.ui_rc_reddit_glyph, night = R.drawable.ui_rc_reddit_glyph, autoMirror = false)

    /** `ui-rc-search` */
    public val uiRcSearch: IconAsset =
        IconAsset(default = R.drawable.ui_rc_search, night = R.drawable.ui_rc_search, autoMirror = false)

    /** `ui-rc-send-mail` */
    public val uiRcSendMail: IconAsset =
        IconAsset(default = R.drawable.ui_rc_send_mail, night = R.drawable.ui_rc_send_mail, autoMirror = false)

    /** `ui-rc-send` */
    public val uiRcSend: IconAsset =
        IconAsset(default = R.drawable.ui_rc_send, night = R.drawable.ui_rc_send, autoMirror = false)

    /** `ui-rc-sequences` */
    public val uiRcSequences: IconAsset =
        IconAsset(default = R.drawable.ui_rc_sequences, night = R.drawable.ui_rc_sequences, autoMirror = false)

    /** `ui-rc-settings2` */
    public val uiRcSettings2: IconAsset =
        IconAsset(default = R.drawable.ui_rc_settings2, night = R.drawable.ui_rc_settings2, autoMirror = false)

    /** `ui-rc-signpost` */
    public val uiRcSignpost: IconAsset =
        IconAsset(default = R.drawable.ui_rc_signpost, night = R.drawable.ui_rc_signpost, autoMirror = false)

    /** `ui-rc-smartphone` */
    public val uiRcSmartphone: IconAsset =
        IconAsset(default = R.drawable.ui_rc_smartphone, night = R.drawable.ui_rc_smartphone, autoMirror = false)

    /** `ui-rc-sparkles` */
    public val uiRcSparkles: IconAsset =
        IconAsset(default = R.drawable.ui_rc_sparkles, night = R.drawable.ui_rc_sparkles, autoMirror = false)

    /** `ui-rc-toggle-left` */
    public val uiRcToggleLeft: IconAsset =
        IconAsset(default = R.drawable.ui_rc_toggle_left, night = R.drawable.ui_rc_toggle_left, autoMirror = false)

    /** `ui-rc-type` */
    public val uiRcType: IconAsset =
        IconAsset(default = R.drawable.ui_rc_type, night = R.drawable.ui_rc_type, autoMirror = false)

    /** `ui-rc-x-circle` */
    public val uiRcXCircle: IconAsset =
        IconAsset(default = R.drawable.ui_rc_x_circle, night = R.drawable.ui_rc_x_circle, autoMirror = false)

    /** `ui-rc-x-glyph` */
    public val uiRcXGlyph: IconAsset =
        IconAsset(default = R.drawable.ui_rc_x_glyph, night = R.drawable.ui_rc_x_glyph, autoMirror = false)

    /** Kebab-case name → `IconAsset`. */
    public val byName: Map<String, IconAsset> by lazy {
        // Each key is the drawable resource name with underscores turned into hyphens, so
        // `R.drawable.ui_rc_phone_off` is listed as "ui-rc-phone-off". A new icon needs both its
        // property above and an entry here, or lookups by name will not find it. Keys are
        // case-sensitive, and an unknown name gives null from `get`, so callers must handle a
        // missing icon. If a key is ever listed twice, `mapOf` keeps the value from the later pair
        // without any error. The map keeps the order in which entries are written here, so
        // iterating `byName` follows this list. The `lazy` block builds the map once, on first
        // access, and its default mode synchronizes that first build across threads. It runs only
        // after the object's initializer has finished, so every property it reads already holds
        // its `IconAsset`.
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
