/*
 * Gathers a set of icons into one Kotlin object of IconAsset values. Each value pairs a light and
 * a dark drawable resource id from the app's R class with a multicolor flag. Callers either read a
 * property directly, such as SequencesIcons.uiSqPlay, or look an icon up by its string token
 * through byName. The properties are plain vals set when the object is first initialized, while
 * byName is built only on its first read and then reused, so the map always hands out the same
 * IconAsset instances as the properties. Adding an icon takes two edits kept in step: a new
 * property and a matching key in byName.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

/**
 * Being an object, it has a single instance and holds no mutable state, so every read of a
 * property returns the same IconAsset. The byName map at the bottom lists every property declared
 * here exactly once, in the same order, and mapOf keeps that insertion order when the map is
 * iterated. A property left out of byName stays reachable only by name in code. Lookups match the
 * literal key string, so a key that breaks the naming rule described on the first entry still
 * works but no longer matches its drawable name.
 */
public object SequencesIcons {
    /**
     * Every entry follows one naming rule. The property is the camelCase form of the drawable
     * name, and its byName key is the drawable name with underscores turned into hyphens. Here
     * ui_sq_add_person gives the property uiSqAddPerson and the key "ui-sq-add-person". Both light
     * and dark hold the same resource id, so this entry points at one drawable whichever field is
     * read.
     */
    public val uiSqAddPerson: IconAsset = IconAsset(
        light = R.drawable.ui_sq_add_person,
        dark = R.drawable.ui_sq_add_person,
        multicolor = false,
    )

    public val uiSqAlertCircle: IconAsset = IconAsset(
        light = R.drawable.ui_sq_alert_circle,
        dark = R.drawable.ui_sq_alert_circle,
        multicolor = false,
    )

    public val uiSqArrowRight: IconAsset = IconAsset(
        light = R.drawable.ui_sq_arrow_right,
        dark = R.drawable.ui_sq_arrow_right,
        multicolor = false,
    )

    /**
     * The order here is not strictly alphabetical: arrow-right, then arrow-up-down, then arrow-up.
     * byName repeats exactly this order. Lookup by key does not depend on position, so a new entry
     * may go anywhere, but keeping the property list and the map in the same sequence lets them be
     * compared line by line.
     */
    public val uiSqArrowUpDown: IconAsset = IconAsset(
        light = R.drawable.ui_sq_arrow_up_down,
        dark = R.drawable.ui_sq_arrow_up_down,
        multicolor = false,
    )

    public val uiSqArrowUp: IconAsset = IconAsset(
        light = R.drawable.ui_sq_arrow_up,
        dark = R.drawable.ui_sq_arrow_up,
        multicolor = false,
    )

    public val uiSqAtSign: IconAsset = IconAsset(
        light = R.drawable.ui_sq_at_sign,
        dark = R.drawable.ui_sq_at_sign,
        multicolor = false,
    )

    public val uiSqBan: IconAsset = IconAsset(
        light = R.drawable.ui_sq_ban,
        dark = R.drawable.ui_sq_ban,
        multicolor = false,
    )

    /**
     * uiSqBookmark and uiSqSeqBookmark are separate entries backed by different drawables,
     * ui_sq_bookmark and ui_sq_seq_bookmark, under different keys. The same split exists for
     * megaphone, send and zap, so choose the property by its full name rather than by its last
     * word.
     */
    public val uiSqBookmark: IconAsset = IconAsset(
        light = R.drawable.ui_sq_bookmark,
        dark = R.drawable.ui_sq_bookmark,
        multicolor = false,
    )

    public val uiSqCalendarClock: IconAsset = IconAsset(
        light = R.drawable.ui_sq_calendar_clock,
        dark = R.drawable.ui_sq_calendar_clock,
        multicolor = false,
    )

    /**
     * A trailing digit stays attached to the last word in all three names: uiSqCheckCircle2,
     * ui_sq_check_circle2 and the key "ui-sq-check-circle2", with no hyphen before the 2. Looking
     * up "ui-sq-check-circle-2" therefore returns null from byName. The same holds for redo2,
     * repeat2, settings2 and undo2.
     */
    public val uiSqCheckCircle2: IconAsset = IconAsset(
        light = R.drawable.ui_sq_check_circle2,
        dark = R.drawable.ui_sq_check_circle2,
        multicolor = false,
    )

    public val uiSqCheckSquare: IconAsset = IconAsset(
        light = R.drawable.ui_sq_check_square,
        dark = R.drawable.ui_sq_check_square,
        multicolor = false,
    )

    public val uiSqClaude: IconAsset = IconAsset(
        light = R.drawable.ui_sq_claude,
        dark = R.drawable.ui_sq_claude,
        multicolor = false,
    )

    public val uiSqFlaskConical: IconAsset = IconAsset(
        light = R.drawable.ui_sq_flask_conical,
        dark = R.drawable.ui_sq_flask_conical,
        multicolor = false,
    )

    public val uiSqGitBranch: IconAsset = IconAsset(
        light = R.drawable.ui_sq_git_branch,
        dark = R.drawable.ui_sq_git_branch,
        multicolor = false,
    )

    public val uiSqGripVertical: IconAsset = IconAsset(
        light = R.drawable.ui_sq_grip_vertical,
        dark = R.drawable.ui_sq_grip_vertical,
        multicolor = false,
    )

    public val uiSqHammer: IconAsset = IconAsset(
        light = R.drawable.ui_sq_hammer,
        dark = R.drawable.ui_sq_hammer,
        multicolor = false,
    )

    public val uiSqHand: IconAsset = IconAsset(
        light = R.drawable.ui_sq_hand,
        dark = R.drawable.ui_sq_hand,
        multicolor = false,
    )

    public val uiSqLayers: IconAsset = IconAsset(
        light = R.drawable.ui_sq_layers,
        dark = R.drawable.ui_sq_layers,
        multicolor = false,
    )

    public val uiSqMailOpen: IconAsset = IconAsset(
        light = R.drawable.ui_sq_mail_open,
        dark = R.drawable.ui_sq_mail_open,
        multicolor = false,
    )

    /**
     * This is the plain megaphone. uiSqSeqMegaphone further down uses ui_sq_seq_megaphone and the
     * key "ui-sq-seq-megaphone", so the two can differ visually even though both are named
     * megaphone.
     */
    public val uiSqMegaphone: IconAsset = IconAsset(
        light = R.drawable.ui_sq_megaphone,
        dark = R.drawable.ui_sq_megaphone,
        multicolor = false,
    )

    public val uiSqMessageCircle: IconAsset = IconAsset(
        light = R.drawable.ui_sq_message_circle,
        dark = R.drawable.ui_sq_message_circle,
        multicolor = false,
    )

    public val uiSqMessagesSquare: IconAsset = IconAsset(
        light = R.drawable.ui_sq_messages_square,
        dark = R.drawable.ui_sq_messages_square,
        multicolor = false,
    )

    /**
     * Multi-word names split at every capital letter: MousePointerClick becomes
     * mouse_pointer_click in the drawable and "ui-sq-mouse-pointer-click" in the key, one hyphen
     * per word boundary.
     */
    public val uiSqMousePointerClick: IconAsset = IconAsset(
        light = R.drawable.ui_sq_mouse_pointer_click,
        dark = R.drawable.ui_sq_mouse_pointer_click,
        multicolor = false,
    )

    public val uiSqPause: IconAsset = IconAsset(
        light = R.drawable.ui_sq_pause,
        dark = R.drawable.ui_sq_pause,
        multicolor = false,
    )

    public val uiSqPeopleGroup: IconAsset = IconAsset(
        light = R.drawable.ui_sq_people_group,
        dark = R.drawable.ui_sq_people_group,
        multicolor = false,
    )

    public val uiSqPersonCheck: IconAsset = IconAsset(
        light = R.drawable.ui_sq_person_check,
        dark = R.drawable.ui_sq_person_check,
        multicolor = false,
    )

    public val uiSqPhoneOff: IconAsset = IconAsset(
        light = R.drawable.ui_sq_phone_off,
        dark = R.drawable.ui_sq_phone_off,
        multicolor = false,
    )

    public val uiSqPlay: IconAsset = IconAsset(
        light = R.drawable.ui_sq_play,
        dark = R.drawable.ui_sq_play,
        multicolor = false,
    )

    /**
     * uiSqRedo2 and uiSqUndo2 are independent entries, each with its own drawable. Both keep the
     * digit rule, giving the keys "ui-sq-redo2" and "ui-sq-undo2".
     */
    public val uiSqRedo2: IconAsset = IconAsset(
        light = R.drawable.ui_sq_redo2,
        dark = R.drawable.ui_sq_redo2,
        multicolor = false,
    )

    public val uiSqRemovePerson: IconAsset = IconAsset(
        light = R.drawable.ui_sq_remove_person,
        dark = R.drawable.ui_sq_remove_person,
        multicolor = false,
    )

    public val uiSqRepeat2: IconAsset = IconAsset(
        light = R.drawable.ui_sq_repeat2,
        dark = R.drawable.ui_sq_repeat2,
        multicolor = false,
    )

    /**
     * Ccw counts as one word, so the drawable is rotate_ccw and the key "ui-sq-rotate-ccw", not
     * split letter by letter.
     */
    public val uiSqRotateCcw: IconAsset = IconAsset(
        light = R.drawable.ui_sq_rotate_ccw,
        dark = R.drawable.ui_sq_rotate_ccw,
        multicolor = false,
    )

    /**
     * Not the same icon as uiSqSeqSend. That entry maps to ui_sq_seq_send and the key
     * "ui-sq-seq-send", while this one is ui_sq_send and "ui-sq-send".
     */
    public val uiSqSend: IconAsset = IconAsset(
        light = R.drawable.ui_sq_send,
        dark = R.drawable.ui_sq_send,
        multicolor = false,
    )

    /**
     * From here through uiSqSeqZap, every property carries an extra Seq segment, so the drawable
     * is ui_sq_seq_ plus a word and the key is "ui-sq-seq-" plus the same word. Dropping the
     * segment selects a different entry or none at all. For example, "ui-sq-bell" is not a key in
     * byName, so it yields null.
     */
    public val uiSqSeqBell: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_bell,
        dark = R.drawable.ui_sq_seq_bell,
        multicolor = false,
    )

    public val uiSqSeqBook: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_book,
        dark = R.drawable.ui_sq_seq_book,
        multicolor = false,
    )

    public val uiSqSeqBookmark: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_bookmark,
        dark = R.drawable.ui_sq_seq_bookmark,
        multicolor = false,
    )

    public val uiSqSeqBriefcase: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_briefcase,
        dark = R.drawable.ui_sq_seq_briefcase,
        multicolor = false,
    )

    public val uiSqSeqCalendar: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_calendar,
        dark = R.drawable.ui_sq_seq_calendar,
        multicolor = false,
    )

    public val uiSqSeqCloud: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_cloud,
        dark = R.drawable.ui_sq_seq_cloud,
        multicolor = false,
    )

    public val uiSqSeqCoffee: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_coffee,
        dark = R.drawable.ui_sq_seq_coffee,
        multicolor = false,
    )

    public val uiSqSeqEmail: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_email,
        dark = R.drawable.ui_sq_seq_email,
        multicolor = false,
    )

    public val uiSqSeqFlag: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_flag,
        dark = R.drawable.ui_sq_seq_flag,
        multicolor = false,
    )

    public val uiSqSeqFolder: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_folder,
        dark = R.drawable.ui_sq_seq_folder,
        multicolor = false,
    )

    /**
     * The next entry, uiSqSeqGlobe, must not be regenerated in this shape. A bulk edit that sets
     * dark equal to light would make it read ui_sq_seq_globe in both fields, leave
     * ui_sq_seq_globe_dark unreferenced by this object, and flip its flag if multicolor were reset
     * to false.
     */
    public val uiSqSeqGift: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_gift,
        dark = R.drawable.ui_sq_seq_gift,
        multicolor = false,
    )

    /**
     * This is the only entry with a separate dark drawable and the only one with multicolor = true.
     * Every other entry reuses the same drawable for light and dark and is untinted. When copying
     * an entry as a template, check which of the two shapes it follows.
     */
    public val uiSqSeqGlobe: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_globe,
        dark = R.drawable.ui_sq_seq_globe_dark,
        multicolor = true,
    )

    /**
     * Back to the common shape, with one drawable id in both fields and multicolor false, which
     * continues to the end of the list.
     */
    public val uiSqSeqGmail: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_gmail,
        dark = R.drawable.ui_sq_seq_gmail,
        multicolor = false,
    )

    public val uiSqSeqHash: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_hash,
        dark = R.drawable.ui_sq_seq_hash,
        multicolor = false,
    )

    public val uiSqSeqHeadphones: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_headphones,
        dark = R.drawable.ui_sq_seq_headphones,
        multicolor = false,
    )

    public val uiSqSeqHeart: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_heart,
        dark = R.drawable.ui_sq_seq_heart,
        multicolor = false,
    )

    public val uiSqSeqHome: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_home,
        dark = R.drawable.ui_sq_seq_home,
        multicolor = false,
    )

    public val uiSqSeqInbox: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_inbox,
        dark = R.drawable.ui_sq_seq_inbox,
        multicolor = false,
    )

    public val uiSqSeqLinkedin: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_linkedin,
        dark = R.drawable.ui_sq_seq_linkedin,
        multicolor = false,
    )

    public val uiSqSeqMegaphone: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_megaphone,
        dark = R.drawable.ui_sq_seq_megaphone,
        multicolor = false,
    )

    public val uiSqSeqMessage: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_message,
        dark = R.drawable.ui_sq_seq_message,
        multicolor = false,
    )

    public val uiSqSeqMoon: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_moon,
        dark = R.drawable.ui_sq_seq_moon,
        multicolor = false,
    )

    public val uiSqSeqMusic: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_music,
        dark = R.drawable.ui_sq_seq_music,
        multicolor = false,
    )

    public val uiSqSeqPhone: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_phone,
        dark = R.drawable.ui_sq_seq_phone,
        multicolor = false,
    )

    public val uiSqSeqRocket: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_rocket,
        dark = R.drawable.ui_sq_seq_rocket,
        multicolor = false,
    )

    public val uiSqSeqSend: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_send,
        dark = R.drawable.ui_sq_seq_send,
        multicolor = false,
    )

    public val uiSqSeqShield: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_shield,
        dark = R.drawable.ui_sq_seq_shield,
        multicolor = false,
    )

    public val uiSqSeqSlack: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_slack,
        dark = R.drawable.ui_sq_seq_slack,
        multicolor = false,
    )

    public val uiSqSeqSms: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_sms,
        dark = R.drawable.ui_sq_seq_sms,
        multicolor = false,
    )

    public val uiSqSeqSparkles: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_sparkles,
        dark = R.drawable.ui_sq_seq_sparkles,
        multicolor = false,
    )

    public val uiSqSeqStar: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_star,
        dark = R.drawable.ui_sq_seq_star,
        multicolor = false,
    )

    public val uiSqSeqSun: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_sun,
        dark = R.drawable.ui_sq_seq_sun,
        multicolor = false,
    )

    public val uiSqSeqTag: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_tag,
        dark = R.drawable.ui_sq_seq_tag,
        multicolor = false,
    )

    public val uiSqSeqTarget: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_target,
        dark = R.drawable.ui_sq_seq_target,
        multicolor = false,
    )

    public val uiSqSeqTask: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_task,
        dark = R.drawable.ui_sq_seq_task,
        multicolor = false,
    )

    public val uiSqSeqTrending: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_trending,
        dark = R.drawable.ui_sq_seq_trending,
        multicolor = false,
    )

    public val uiSqSeqUsers: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_users,
        dark = R.drawable.ui_sq_seq_users,
        multicolor = false,
    )

    public val uiSqSeqVideo: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_video,
        dark = R.drawable.ui_sq_seq_video,
        multicolor = false,
    )

    public val uiSqSeqVoice: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_voice,
        dark = R.drawable.ui_sq_seq_voice,
        multicolor = false,
    )

    public val uiSqSeqWhatsapp: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_whatsapp,
        dark = R.drawable.ui_sq_seq_whatsapp,
        multicolor = false,
    )

    public val uiSqSeqZap: IconAsset = IconAsset(
        light = R.drawable.ui_sq_seq_zap,
        dark = R.drawable.ui_sq_seq_zap,
        multicolor = false,
    )

    /**
     * This is the first entry after the Seq group, so the key switches back to the plain "ui-sq-"
     * prefix. The trailing digit again stays attached, giving "ui-sq-settings2".
     */
    public val uiSqSettings2: IconAsset = IconAsset(
        light = R.drawable.ui_sq_settings2,
        dark = R.drawable.ui_sq_settings2,
        multicolor = false,
    )

    public val uiSqShuffle: IconAsset = IconAsset(
        light = R.drawable.ui_sq_shuffle,
        dark = R.drawable.ui_sq_shuffle,
        multicolor = false,
    )

    public val uiSqSlidersHorizontal: IconAsset = IconAsset(
        light = R.drawable.ui_sq_sliders_horizontal,
        dark = R.drawable.ui_sq_sliders_horizontal,
        multicolor = false,
    )

    public val uiSqSnapFingers: IconAsset = IconAsset(
        light = R.drawable.ui_sq_snap_fingers,
        dark = R.drawable.ui_sq_snap_fingers,
        multicolor = false,
    )

    public val uiSqUndo2: IconAsset = IconAsset(
        light = R.drawable.ui_sq_undo2,
        dark = R.drawable.ui_sq_undo2,
        multicolor = false,
    )

    public val uiSqVoicemail: IconAsset = IconAsset(
        light = R.drawable.ui_sq_voicemail,
        dark = R.drawable.ui_sq_voicemail,
        multicolor = false,
    )

    public val uiSqWorkflow: IconAsset = IconAsset(
        light = R.drawable.ui_sq_workflow,
        dark = R.drawable.ui_sq_workflow,
        multicolor = false,
    )

    /**
     * The single letter stays its own word: XCircle becomes x_circle in the drawable and
     * "ui-sq-x-circle" in the key.
     */
    public val uiSqXCircle: IconAsset = IconAsset(
        light = R.drawable.ui_sq_x_circle,
        dark = R.drawable.ui_sq_x_circle,
        multicolor = false,
    )

    /**
     * This is the last property. It differs from uiSqSeqZap, which has its own drawable and the
     * key "ui-sq-seq-zap". byName follows and is declared lazy, so its mapOf runs only on the
     * first read of byName. By then the object's vals are already set, and the map is built once
     * and cached. Kotlin's default lazy is synchronized, so concurrent first reads still produce a
     * single map. A missing key gives null from byName[key], while getValue throws
     * NoSuchElementException.
     */
    public val uiSqZap: IconAsset = IconAsset(
        light = R.drawable.ui_sq_zap,
        dark = R.drawable.ui_sq_zap,
        multicolor = false,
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
