package company.thetool.everything.ui.kit

import company.thetool.everything.R

/**
 * Each property pairs a light and a dark drawable with a tint flag. Every property must also
 * appear in byName under its kebab-case key. A property left out of that map can still be reached
 * directly but returns null from byName. byName reads these properties, so it has to stay lazy or
 * stay declared after them. Otherwise the map could capture properties before they are
 * initialised.
 */
public object SequencesIcons {
    /**
     * The byName key is the drawable name with underscores turned into hyphens. For example,
     * ui_sq_add_person becomes "ui-sq-add-person". Renaming either the drawable or the key without
     * the other breaks name lookup.
     */
    public val uiSqAddPerson: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_add_person,
        darkResId = R.drawable.ui_sq_add_person,
        tinted = false,
    )

    public val uiSqAlertCircle: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_alert_circle,
        darkResId = R.drawable.ui_sq_alert_circle,
        tinted = false,
    )

    public val uiSqArrowRight: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_arrow_right,
        darkResId = R.drawable.ui_sq_arrow_right,
        tinted = false,
    )

    /**
     * The key "ui-sq-arrow-up-down" differs from "ui-sq-arrow-up" only by a suffix. The map needs
     * exact keys, so the two never collide.
     */
    public val uiSqArrowUpDown: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_arrow_up_down,
        darkResId = R.drawable.ui_sq_arrow_up_down,
        tinted = false,
    )

    public val uiSqArrowUp: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_arrow_up,
        darkResId = R.drawable.ui_sq_arrow_up,
        tinted = false,
    )

    public val uiSqAtSign: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_at_sign,
        darkResId = R.drawable.ui_sq_at_sign,
        tinted = false,
    )

    public val uiSqBan: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_ban,
        darkResId = R.drawable.ui_sq_ban,
        tinted = false,
    )

    /**
     * uiSqBookmark and uiSqSeqBookmark point at different drawables, ui_sq_bookmark and
     * ui_sq_seq_bookmark. Keep them separate rather than merging them.
     */
    public val uiSqBookmark: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_bookmark,
        darkResId = R.drawable.ui_sq_bookmark,
        tinted = false,
    )

    public val uiSqCalendarClock: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_calendar_clock,
        darkResId = R.drawable.ui_sq_calendar_clock,
        tinted = false,
    )

    /**
     * The digit stays attached to the word before it in both forms: ui_sq_check_circle2 maps to
     * "ui-sq-check-circle2", not "ui-sq-check-circle-2".
     */
    public val uiSqCheckCircle2: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_check_circle2,
        darkResId = R.drawable.ui_sq_check_circle2,
        tinted = false,
    )

    public val uiSqCheckSquare: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_check_square,
        darkResId = R.drawable.ui_sq_check_square,
        tinted = false,
    )

    public val uiSqClaude: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_claude,
        darkResId = R.drawable.ui_sq_claude,
        tinted = false,
    )

    public val uiSqFlaskConical: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_flask_conical,
        darkResId = R.drawable.ui_sq_flask_conical,
        tinted = false,
    )

    public val uiSqGitBranch: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_git_branch,
        darkResId = R.drawable.ui_sq_git_branch,
        tinted = false,
    )

    public val uiSqGripVertical: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_grip_vertical,
        darkResId = R.drawable.ui_sq_grip_vertical,
        tinted = false,
    )

    public val uiSqHammer: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_hammer,
        darkResId = R.drawable.ui_sq_hammer,
        tinted = false,
    )

    public val uiSqHand: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_hand,
        darkResId = R.drawable.ui_sq_hand,
        tinted = false,
    )

    public val uiSqLayers: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_layers,
        darkResId = R.drawable.ui_sq_layers,
        tinted = false,
    )

    public val uiSqMailOpen: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_mail_open,
        darkResId = R.drawable.ui_sq_mail_open,
        tinted = false,
    )

    /**
     * uiSqMegaphone and uiSqSeqMegaphone point at different drawables, ui_sq_megaphone and
     * ui_sq_seq_megaphone. Keep both entries when tidying.
     */
    public val uiSqMegaphone: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_megaphone,
        darkResId = R.drawable.ui_sq_megaphone,
        tinted = false,
    )

    public val uiSqMessageCircle: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_message_circle,
        darkResId = R.drawable.ui_sq_message_circle,
        tinted = false,
    )

    public val uiSqMessagesSquare: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_messages_square,
        darkResId = R.drawable.ui_sq_messages_square,
        tinted = false,
    )

    public val uiSqMousePointerClick: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_mouse_pointer_click,
        darkResId = R.drawable.ui_sq_mouse_pointer_click,
        tinted = false,
    )

    public val uiSqPause: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_pause,
        darkResId = R.drawable.ui_sq_pause,
        tinted = false,
    )

    public val uiSqPeopleGroup: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_people_group,
        darkResId = R.drawable.ui_sq_people_group,
        tinted = false,
    )

    public val uiSqPersonCheck: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_person_check,
        darkResId = R.drawable.ui_sq_person_check,
        tinted = false,
    )

    public val uiSqPhoneOff: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_phone_off,
        darkResId = R.drawable.ui_sq_phone_off,
        tinted = false,
    )

    public val uiSqPlay: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_play,
        darkResId = R.drawable.ui_sq_play,
        tinted = false,
    )

    public val uiSqRedo2: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_redo2,
        darkResId = R.drawable.ui_sq_redo2,
        tinted = false,
    )

    public val uiSqRemovePerson: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_remove_person,
        darkResId = R.drawable.ui_sq_remove_person,
        tinted = false,
    )

    public val uiSqRepeat2: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_repeat2,
        darkResId = R.drawable.ui_sq_repeat2,
        tinted = false,
    )

    public val uiSqRotateCcw: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_rotate_ccw,
        darkResId = R.drawable.ui_sq_rotate_ccw,
        tinted = false,
    )

    /**
     * uiSqSend and uiSqSeqSend point at different drawables, ui_sq_send and ui_sq_seq_send. Keep
     * both entries.
     */
    public val uiSqSend: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_send,
        darkResId = R.drawable.ui_sq_send,
        tinted = false,
    )

    /**
     * The ui_sq_seq_ entries run from here to uiSqSeqZap. Their keys keep the extra "seq" segment,
     * as in "ui-sq-seq-bell".
     */
    public val uiSqSeqBell: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_bell,
        darkResId = R.drawable.ui_sq_seq_bell,
        tinted = false,
    )

    public val uiSqSeqBook: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_book,
        darkResId = R.drawable.ui_sq_seq_book,
        tinted = false,
    )

    public val uiSqSeqBookmark: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_bookmark,
        darkResId = R.drawable.ui_sq_seq_bookmark,
        tinted = false,
    )

    public val uiSqSeqBriefcase: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_briefcase,
        darkResId = R.drawable.ui_sq_seq_briefcase,
        tinted = false,
    )

    public val uiSqSeqCalendar: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_calendar,
        darkResId = R.drawable.ui_sq_seq_calendar,
        tinted = false,
    )

    public val uiSqSeqCloud: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_cloud,
        darkResId = R.drawable.ui_sq_seq_cloud,
        tinted = false,
    )

    public val uiSqSeqCoffee: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_coffee,
        darkResId = R.drawable.ui_sq_seq_coffee,
        tinted = false,
    )

    public val uiSqSeqEmail: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_email,
        darkResId = R.drawable.ui_sq_seq_email,
        tinted = false,
    )

    public val uiSqSeqFlag: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_flag,
        darkResId = R.drawable.ui_sq_seq_flag,
        tinted = false,
    )

    public val uiSqSeqFolder: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_folder,
        darkResId = R.drawable.ui_sq_seq_folder,
        tinted = false,
    )

    public val uiSqSeqGift: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_gift,
        darkResId = R.drawable.ui_sq_seq_gift,
        tinted = false,
    )

    /**
     * This is the only entry with a separate dark drawable and the only one with tinted = true.
     * Every other entry reuses the same drawable for light and dark and is untinted. When copying
     * an entry as a template, check which of the two shapes it follows.
     */
    public val uiSqSeqGlobe: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_globe,
        darkResId = R.drawable.ui_sq_seq_globe_dark,
        tinted = true,
    )

    public val uiSqSeqGmail: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_gmail,
        darkResId = R.drawable.ui_sq_seq_gmail,
        tinted = false,
    )

    public val uiSqSeqHash: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_hash,
        darkResId = R.drawable.ui_sq_seq_hash,
        tinted = false,
    )

    public val uiSqSeqHeadphones: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_headphones,
        darkResId = R.drawable.ui_sq_seq_headphones,
        tinted = false,
    )

    public val uiSqSeqHeart: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_heart,
        darkResId = R.drawable.ui_sq_seq_heart,
        tinted = false,
    )

    public val uiSqSeqHome: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_home,
        darkResId = R.drawable.ui_sq_seq_home,
        tinted = false,
    )

    public val uiSqSeqInbox: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_inbox,
        darkResId = R.drawable.ui_sq_seq_inbox,
        tinted = false,
    )

    public val uiSqSeqLinkedin: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_linkedin,
        darkResId = R.drawable.ui_sq_seq_linkedin,
        tinted = false,
    )

    public val uiSqSeqMegaphone: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_megaphone,
        darkResId = R.drawable.ui_sq_seq_megaphone,
        tinted = false,
    )

    public val uiSqSeqMessage: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_message,
        darkResId = R.drawable.ui_sq_seq_message,
        tinted = false,
    )

    public val uiSqSeqMoon: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_moon,
        darkResId = R.drawable.ui_sq_seq_moon,
        tinted = false,
    )

    public val uiSqSeqMusic: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_music,
        darkResId = R.drawable.ui_sq_seq_music,
        tinted = false,
    )

    public val uiSqSeqPhone: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_phone,
        darkResId = R.drawable.ui_sq_seq_phone,
        tinted = false,
    )

    public val uiSqSeqRocket: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_rocket,
        darkResId = R.drawable.ui_sq_seq_rocket,
        tinted = false,
    )

    public val uiSqSeqSend: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_send,
        darkResId = R.drawable.ui_sq_seq_send,
        tinted = false,
    )

    public val uiSqSeqShield: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_shield,
        darkResId = R.drawable.ui_sq_seq_shield,
        tinted = false,
    )

    public val uiSqSeqSlack: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_slack,
        darkResId = R.drawable.ui_sq_seq_slack,
        tinted = false,
    )

    public val uiSqSeqSms: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_sms,
        darkResId = R.drawable.ui_sq_seq_sms,
        tinted = false,
    )

    public val uiSqSeqSparkles: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_sparkles,
        darkResId = R.drawable.ui_sq_seq_sparkles,
        tinted = false,
    )

    public val uiSqSeqStar: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_star,
        darkResId = R.drawable.ui_sq_seq_star,
        tinted = false,
    )

    public val uiSqSeqSun: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_sun,
        darkResId = R.drawable.ui_sq_seq_sun,
        tinted = false,
    )

    public val uiSqSeqTag: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_tag,
        darkResId = R.drawable.ui_sq_seq_tag,
        tinted = false,
    )

    public val uiSqSeqTarget: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_target,
        darkResId = R.drawable.ui_sq_seq_target,
        tinted = false,
    )

    public val uiSqSeqTask: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_task,
        darkResId = R.drawable.ui_sq_seq_task,
        tinted = false,
    )

    public val uiSqSeqTrending: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_trending,
        darkResId = R.drawable.ui_sq_seq_trending,
        tinted = false,
    )

    public val uiSqSeqUsers: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_users,
        darkResId = R.drawable.ui_sq_seq_users,
        tinted = false,
    )

    public val uiSqSeqVideo: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_video,
        darkResId = R.drawable.ui_sq_seq_video,
        tinted = false,
    )

    public val uiSqSeqVoice: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_voice,
        darkResId = R.drawable.ui_sq_seq_voice,
        tinted = false,
    )

    public val uiSqSeqWhatsapp: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_whatsapp,
        darkResId = R.drawable.ui_sq_seq_whatsapp,
        tinted = false,
    )

    public val uiSqSeqZap: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_seq_zap,
        darkResId = R.drawable.ui_sq_seq_zap,
        tinted = false,
    )

    public val uiSqSettings2: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_settings2,
        darkResId = R.drawable.ui_sq_settings2,
        tinted = false,
    )

    public val uiSqShuffle: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_shuffle,
        darkResId = R.drawable.ui_sq_shuffle,
        tinted = false,
    )

    public val uiSqSlidersHorizontal: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_sliders_horizontal,
        darkResId = R.drawable.ui_sq_sliders_horizontal,
        tinted = false,
    )

    public val uiSqSnapFingers: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_snap_fingers,
        darkResId = R.drawable.ui_sq_snap_fingers,
        tinted = false,
    )

    public val uiSqUndo2: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_undo2,
        darkResId = R.drawable.ui_sq_undo2,
        tinted = false,
    )

    public val uiSqVoicemail: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_voicemail,
        darkResId = R.drawable.ui_sq_voicemail,
        tinted = false,
    )

    public val uiSqWorkflow: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_workflow,
        darkResId = R.drawable.ui_sq_workflow,
        tinted = false,
    )

    public val uiSqXCircle: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_x_circle,
        darkResId = R.drawable.ui_sq_x_circle,
        tinted = false,
    )

    /**
     * uiSqZap and uiSqSeqZap point at different drawables, ui_sq_zap and ui_sq_seq_zap. byName
     * lists both under separate keys.
     */
    public val uiSqZap: IconAsset = IconAsset(
        lightResId = R.drawable.ui_sq_zap,
        darkResId = R.drawable.ui_sq_zap,
        tinted = false,
    )

    /** Lookup by kebab-case token name. */
    public val byName: Map<String, IconAsset> by lazy { mapOf(
        "ui-sq-add-person" to uiSqAddPerson,
        "ui-sq-alert-circle" to uiSqAlertCircle,
        "ui-sq-arrow-right" to uiSqArrowRight,
        "ui-sq-arrow-up-down" to uiSqArrowUpDown,
        "ui-sq-arrow-up" to uiSqArrowUp,
        "ui-sq-at-sign" to uiSqAtSign,
        "ui-sq-ban" to uiSqBan,
        "ui-sq-bookmark" to uiSqBookmark,
        "ui-sq-calendar-clock" to uiSqCalendarClock,
        "ui-sq-check-circle2" to uiSqCheckCircle2,
        "ui-sq-check-square" to uiSqCheckSquare,
        "ui-sq-claude" to uiSqClaude,
        "ui-sq-flask-conical" to uiSqFlaskConical,
        "ui-sq-git-branch" to uiSqGitBranch,
        "ui-sq-grip-vertical" to uiSqGripVertical,
        "ui-sq-hammer" to uiSqHammer,
        "ui-sq-hand" to uiSqHand,
        "ui-sq-layers" to uiSqLayers,
        "ui-sq-mail-open" to uiSqMailOpen,
        "ui-sq-megaphone" to uiSqMegaphone,
        "ui-sq-message-circle" to uiSqMessageCircle,
        "ui-sq-messages-square" to uiSqMessagesSquare,
        "ui-sq-mouse-pointer-click" to uiSqMousePointerClick,
        "ui-sq-pause" to uiSqPause,
        "ui-sq-people-group" to uiSqPeopleGroup,
        "ui-sq-person-check" to uiSqPersonCheck,
        "ui-sq-phone-off" to uiSqPhoneOff,
        "ui-sq-play" to uiSqPlay,
        "ui-sq-redo2" to uiSqRedo2,
        "ui-sq-remove-person" to uiSqRemovePerson,
        "ui-sq-repeat2" to uiSqRepeat2,
        "ui-sq-rotate-ccw" to uiSqRotateCcw,
        "ui-sq-send" to uiSqSend,
        "ui-sq-seq-bell" to uiSqSeqBell,
        "ui-sq-seq-book" to uiSqSeqBook,
        "ui-sq-seq-bookmark" to uiSqSeqBookmark,
        "ui-sq-seq-briefcase" to uiSqSeqBriefcase,
        "ui-sq-seq-calendar" to uiSqSeqCalendar,
        "ui-sq-seq-cloud" to uiSqSeqCloud,
        "ui-sq-seq-coffee" to uiSqSeqCoffee,
        "ui-sq-seq-email" to uiSqSeqEmail,
        "ui-sq-seq-flag" to uiSqSeqFlag,
        "ui-sq-seq-folder" to uiSqSeqFolder,
        "ui-sq-seq-gift" to uiSqSeqGift,
        "ui-sq-seq-globe" to uiSqSeqGlobe,
        "ui-sq-seq-gmail" to uiSqSeqGmail,
        "ui-sq-seq-hash" to uiSqSeqHash,
        "ui-sq-seq-headphones" to uiSqSeqHeadphones,
        "ui-sq-seq-heart" to uiSqSeqHeart,
        "ui-sq-seq-home" to uiSqSeqHome,
        "ui-sq-seq-inbox" to uiSqSeqInbox,
        "ui-sq-seq-linkedin" to uiSqSeqLinkedin,
        "ui-sq-seq-megaphone" to uiSqSeqMegaphone,
        "ui-sq-seq-message" to uiSqSeqMessage,
        "ui-sq-seq-moon" to uiSqSeqMoon,
        "ui-sq-seq-music" to uiSqSeqMusic,
        "ui-sq-seq-phone" to uiSqSeqPhone,
        "ui-sq-seq-rocket" to uiSqSeqRocket,
        "ui-sq-seq-send" to uiSqSeqSend,
        "ui-sq-seq-shield" to uiSqSeqShield,
        "ui-sq-seq-slack" to uiSqSeqSlack,
        "ui-sq-seq-sms" to uiSqSeqSms,
        "ui-sq-seq-sparkles" to uiSqSeqSparkles,
        "ui-sq-seq-star" to uiSqSeqStar,
        "ui-sq-seq-sun" to uiSqSeqSun,
        "ui-sq-seq-tag" to uiSqSeqTag,
        "ui-sq-seq-target" to uiSqSeqTarget,
        "ui-sq-seq-task" to uiSqSeqTask,
        "ui-sq-seq-trending" to uiSqSeqTrending,
        "ui-sq-seq-users" to uiSqSeqUsers,
        "ui-sq-seq-video" to uiSqSeqVideo,
        "ui-sq-seq-voice" to uiSqSeqVoice,
        "ui-sq-seq-whatsapp" to uiSqSeqWhatsapp,
        "ui-sq-seq-zap" to uiSqSeqZap,
        "ui-sq-settings2" to uiSqSettings2,
        "ui-sq-shuffle" to uiSqShuffle,
        "ui-sq-sliders-horizontal" to uiSqSlidersHorizontal,
        "ui-sq-snap-fingers" to uiSqSnapFingers,
        "ui-sq-undo2" to uiSqUndo2,
        "ui-sq-voicemail" to uiSqVoicemail,
        "ui-sq-workflow" to uiSqWorkflow,
        "ui-sq-x-circle" to uiSqXCircle,
        "ui-sq-zap" to uiSqZap,
    ) }
}
