/*
 * Holds a fixed catalogue of drawable icons and exposes each one both as a named property and
 * through a string-keyed map. Each entry is built once as an IconAsset from two drawable resource
 * ids and a boolean flag. All properties are vals created together the first time the object is
 * touched, so every caller shares the same instances. byName is built only on its first read and
 * maps hyphenated keys onto those same instances, so a key lookup and a direct property read
 * return the identical object. Entries fall into prefixed groups (nav, tile, ui, brand, carrier,
 * enrich spinner) plus two single entries.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.R

/**
 * As a Kotlin object this has one instance, initialized by the JVM on first access. All the vals
 * below are assigned in declaration order before any read of them returns. byName is declared last
 * and is lazy, so every property it references is already assigned when its map is built. A
 * property that names a drawable missing from the resources fails to compile, since R.drawable
 * fields are generated from those resources.
 */
object SharedAssets {
    /**
     * Each nav entry passes the same drawable as its first and second argument and false as the
     * third, except navWebsiteVisitors. In the groups below the flag is not tied to whether the
     * two ids differ: brand and carrier entries repeat one id and still pass true. Giving a nav
     * entry a separate second drawable therefore means choosing the third argument on its own
     * terms, using the nearby entries as the pattern.
     */
    val navAdmin = IconAsset(R.drawable.nav_admin, R.drawable.nav_admin, false)
    val navCalendar = IconAsset(R.drawable.nav_calendar, R.drawable.nav_calendar, false)
    val navCalls = IconAsset(R.drawable.nav_calls, R.drawable.nav_calls, false)
    val navCompanies = IconAsset(R.drawable.nav_companies, R.drawable.nav_companies, false)
    val navContracts = IconAsset(R.drawable.nav_contracts, R.drawable.nav_contracts, false)
    val navCustomers = IconAsset(R.drawable.nav_customers, R.drawable.nav_customers, false)
    val navDeals = IconAsset(R.drawable.nav_deals, R.drawable.nav_deals, false)
    val navDocs = IconAsset(R.drawable.nav_docs, R.drawable.nav_docs, false)
    val navFinance = IconAsset(R.drawable.nav_finance, R.drawable.nav_finance, false)
    val navForms = IconAsset(R.drawable.nav_forms, R.drawable.nav_forms, false)
    val navFrameworks = IconAsset(R.drawable.nav_frameworks, R.drawable.nav_frameworks, false)
    val navGoals = IconAsset(R.drawable.nav_goals, R.drawable.nav_goals, false)
    val navHome = IconAsset(R.drawable.nav_home, R.drawable.nav_home, false)
    val navInbox = IconAsset(R.drawable.nav_inbox, R.drawable.nav_inbox, false)
    val navJobs = IconAsset(R.drawable.nav_jobs, R.drawable.nav_jobs, false)
    val navLinks = IconAsset(R.drawable.nav_links, R.drawable.nav_links, false)
    val navMessaging = IconAsset(R.drawable.nav_messaging, R.drawable.nav_messaging, false)
    val navOverview = IconAsset(R.drawable.nav_overview, R.drawable.nav_overview, false)
    val navPartners = IconAsset(R.drawable.nav_partners, R.drawable.nav_partners, false)
    val navPeople = IconAsset(R.drawable.nav_people, R.drawable.nav_people, false)
    val navPlans = IconAsset(R.drawable.nav_plans, R.drawable.nav_plans, false)
    val navProducts = IconAsset(R.drawable.nav_products, R.drawable.nav_products, false)
    val navProspect = IconAsset(R.drawable.nav_prospect, R.drawable.nav_prospect, false)
    val navReports = IconAsset(R.drawable.nav_reports, R.drawable.nav_reports, false)
    val navRoutines = IconAsset(R.drawable.nav_routines, R.drawable.nav_routines, false)
    val navSecrets = IconAsset(R.drawable.nav_secrets, R.drawable.nav_secrets, false)
    val navSequences = IconAsset(R.drawable.nav_sequences, R.drawable.nav_sequences, false)
    val navSettings = IconAsset(R.drawable.nav_settings, R.drawable.nav_settings, false)
    val navSkills = IconAsset(R.drawable.nav_skills, R.drawable.nav_skills, false)
    val navSocial = IconAsset(R.drawable.nav_social, R.drawable.nav_social, false)
    val navTargeting = IconAsset(R.drawable.nav_targeting, R.drawable.nav_targeting, false)
    val navTasks = IconAsset(R.drawable.nav_tasks, R.drawable.nav_tasks, false)
    val navTemplates = IconAsset(R.drawable.nav_templates, R.drawable.nav_templates, false)
    val navTickets = IconAsset(R.drawable.nav_tickets, R.drawable.nav_tickets, false)
    val navTutorials = IconAsset(R.drawable.nav_tutorials, R.drawable.nav_tutorials, false)
    val navVideos = IconAsset(R.drawable.nav_videos, R.drawable.nav_videos, false)
    /**
     * This is the only nav entry whose second argument is a distinct _dark drawable and whose flag
     * is true. It has the same shape as the tile entries, so it differs from every other member of
     * its group.
     */
    val navWebsiteVisitors = IconAsset(R.drawable.nav_website_visitors, R.drawable.nav_website_visitors_dark, true)
    val navWorkflows = IconAsset(R.drawable.nav_workflows, R.drawable.nav_workflows, false)
    /**
     * The tile group has 38 entries, one for each nav name with the same suffix, in the same order
     * (for example navDeals and tileDeals). Every tile entry pairs a base drawable with a _dark
     * counterpart and passes true. Adding a nav item therefore usually means adding a tile line
     * and two byName pairs as well. Neither group derives anything from the other: each line names
     * its own resources.
     */
    val tileAdmin = IconAsset(R.drawable.tile_admin, R.drawable.tile_admin_dark, true)
    val tileCalendar = IconAsset(R.drawable.tile_calendar, R.drawable.tile_calendar_dark, true)
    val tileCalls = IconAsset(R.drawable.tile_calls, R.drawable.tile_calls_dark, true)
    val tileCompanies = IconAsset(R.drawable.tile_companies, R.drawable.tile_companies_dark, true)
    val tileContracts = IconAsset(R.drawable.tile_contracts, R.drawable.tile_contracts_dark, true)
    val tileCustomers = IconAsset(R.drawable.tile_customers, R.drawable.tile_customers_dark, true)
    val tileDeals = IconAsset(R.drawable.tile_deals, R.drawable.tile_deals_dark, true)
    val tileDocs = IconAsset(R.drawable.tile_docs, R.drawable.tile_docs_dark, true)
    val tileFinance = IconAsset(R.drawable.tile_finance, R.drawable.tile_finance_dark, true)
    val tileForms = IconAsset(R.drawable.tile_forms, R.drawable.tile_forms_dark, true)
    val tileFrameworks = IconAsset(R.drawable.tile_frameworks, R.drawable.tile_frameworks_dark, true)
    val tileGoals = IconAsset(R.drawable.tile_goals, R.drawable.tile_goals_dark, true)
    val tileHome = IconAsset(R.drawable.tile_home, R.drawable.tile_home_dark, true)
    val tileInbox = IconAsset(R.drawable.tile_inbox, R.drawable.tile_inbox_dark, true)
    val tileJobs = IconAsset(R.drawable.tile_jobs, R.drawable.tile_jobs_dark, true)
    val tileLinks = IconAsset(R.drawable.tile_links, R.drawable.tile_links_dark, true)
    val tileMessaging = IconAsset(R.drawable.tile_messaging, R.drawable.tile_messaging_dark, true)
    val tileOverview = IconAsset(R.drawable.tile_overview, R.drawable.tile_overview_dark, true)
    val tilePartners = IconAsset(R.drawable.tile_partners, R.drawable.tile_partners_dark, true)
    val tilePeople = IconAsset(R.drawable.tile_people, R.drawable.tile_people_dark, true)
    val tilePlans = IconAsset(R.drawable.tile_plans, R.drawable.tile_plans_dark, true)
    val tileProducts = IconAsset(R.drawable.tile_products, R.drawable.tile_products_dark, true)
    val tileProspect = IconAsset(R.drawable.tile_prospect, R.drawable.tile_prospect_dark, true)
    val tileReports = IconAsset(R.drawable.tile_reports, R.drawable.tile_reports_dark, true)
    val tileRoutines = IconAsset(R.drawable.tile_routines, R.drawable.tile_routines_dark, true)
    val tileSecrets = IconAsset(R.drawable.tile_secrets, R.drawable.tile_secrets_dark, true)
    val tileSequences = IconAsset(R.drawable.tile_sequences, R.drawable.tile_sequences_dark, true)
    val tileSettings = IconAsset(R.drawable.tile_settings, R.drawable.tile_settings_dark, true)
    val tileSkills = IconAsset(R.drawable.tile_skills, R.drawable.tile_skills_dark, true)
    val tileSocial = IconAsset(R.drawable.tile_social, R.drawable.tile_social_dark, true)
    val tileTargeting = IconAsset(R.drawable.tile_targeting, R.drawable.tile_targeting_dark, true)
    val tileTasks = IconAsset(R.drawable.tile_tasks, R.drawable.tile_tasks_dark, true)
    val tileTemplates = IconAsset(R.drawable.tile_templates, R.drawable.tile_templates_dark, true)
    val tileTickets = IconAsset(R.drawable.tile_tickets, R.drawable.tile_tickets_dark, true)
    val tileTutorials = IconAsset(R.drawable.tile_tutorials, R.drawable.tile_tutorials_dark, true)
    val tileVideos = IconAsset(R.drawable.tile_videos, R.drawable.tile_videos_dark, true)
    val tileWebsiteVisitors = IconAsset(R.drawable.tile_website_visitors, R.drawable.tile_website_visitors_dark, true)
    val tileWorkflows = IconAsset(R.drawable.tile_workflows, R.drawable.tile_workflows_dark, true)
    /**
     * The ui group runs from here to uiX. Each entry repeats one drawable and passes false, except
     * uiGlobe. Names that look alike point at different drawables and are not interchangeable:
     * uiClose and uiX, uiMessage and uiMessageCircle, uiTasks and navTasks. Swapping one for
     * another changes the icon that is rendered.
     */
    val uiAgentAnthropic = IconAsset(R.drawable.ui_agent_anthropic, R.drawable.ui_agent_anthropic, false)
    val uiAgentClaude = IconAsset(R.drawable.ui_agent_claude, R.drawable.ui_agent_claude, false)
    val uiAgentCursor = IconAsset(R.drawable.ui_agent_cursor, R.drawable.ui_agent_cursor, false)
    val uiAgentOpenai = IconAsset(R.drawable.ui_agent_openai, R.drawable.ui_agent_openai, false)
    val uiArchive = IconAsset(R.drawable.ui_archive, R.drawable.ui_archive, false)
    val uiArrowLeft = IconAsset(R.drawable.ui_arrow_left, R.drawable.ui_arrow_left, false)
    val uiArrowUpRight = IconAsset(R.drawable.ui_arrow_up_right, R.drawable.ui_arrow_up_right, false)
    val uiArrowUp = IconAsset(R.drawable.ui_arrow_up, R.drawable.ui_arrow_up, false)
    val uiAttach = IconAsset(R.drawable.ui_attach, R.drawable.ui_attach, false)
    val uiBarChart = IconAsset(R.drawable.ui_bar_chart, R.drawable.ui_bar_chart, false)
    val uiBell = IconAsset(R.drawable.ui_bell, R.drawable.ui_bell, false)
    val uiBookmark = IconAsset(R.drawable.ui_bookmark, R.drawable.ui_bookmark, false)
    val uiBuilding = IconAsset(R.drawable.ui_building, R.drawable.ui_building, false)
    val uiCalendar = IconAsset(R.drawable.ui_calendar, R.drawable.ui_calendar, false)
    val uiCamera = IconAsset(R.drawable.ui_camera, R.drawable.ui_camera, false)
    val uiCheckCheck = IconAsset(R.drawable.ui_check_check, R.drawable.ui_check_check, false)
    val uiCheck = IconAsset(R.drawable.ui_check, R.drawable.ui_check, false)
    val uiChevronDown = IconAsset(R.drawable.ui_chevron_down, R.drawable.ui_chevron_down, false)
    val uiChevronLeft = IconAsset(R.drawable.ui_chevron_left, R.drawable.ui_chevron_left, false)
    val uiChevronRight = IconAsset(R.drawable.ui_chevron_right, R.drawable.ui_chevron_right, false)
    val uiChevronUp = IconAsset(R.drawable.ui_chevron_up, R.drawable.ui_chevron_up, false)
    val uiCircleAlert = IconAsset(R.drawable.ui_circle_alert, R.drawable.ui_circle_alert, false)
    val uiClock = IconAsset(R.drawable.ui_clock, R.drawable.ui_clock, false)
    val uiClose = IconAsset(R.drawable.ui_close, R.drawable.ui_close, false)
    val uiCopy = IconAsset(R.drawable.ui_copy, R.drawable.ui_copy, false)
    val uiDownload = IconAsset(R.drawable.ui_download, R.drawable.ui_download, false)
    val uiEdit = IconAsset(R.drawable.ui_edit, R.drawable.ui_edit, false)
    val uiExternalLink = IconAsset(R.drawable.ui_external_link, R.drawable.ui_external_link, false)
    val uiEyeOff = IconAsset(R.drawable.ui_eye_off, R.drawable.ui_eye_off, false)
    val uiEye = IconAsset(R.drawable.ui_eye, R.drawable.ui_eye, false)
    val uiFile = IconAsset(R.drawable.ui_file, R.drawable.ui_file, false)
    val uiFilter = IconAsset(R.drawable.ui_filter, R.drawable.ui_filter, false)
    val uiFlame = IconAsset(R.drawable.ui_flame, R.drawable.ui_flame, false)
    val uiFolder = IconAsset(R.drawable.ui_folder, R.drawable.ui_folder, false)
    val uiForward = IconAsset(R.drawable.ui_forward, R.drawable.ui_forward, false)
    val uiGif = IconAsset(R.drawable.ui_gif, R.drawable.ui_gif, false)
    /**
     * uiGlobe is the only ui entry with a separate _dark drawable and a true flag. Code that
     * treats ui entries as single-drawable ones has to allow for this one.
     */
    val uiGlobe = IconAsset(R.drawable.ui_globe, R.drawable.ui_globe_dark, true)
    val uiGrid = IconAsset(R.drawable.ui_grid, R.drawable.ui_grid, false)
    val uiHandshake = IconAsset(R.drawable.ui_handshake, R.drawable.ui_handshake, false)
    val uiHeart = IconAsset(R.drawable.ui_heart, R.drawable.ui_heart, false)
    val uiHelpCircle = IconAsset(R.drawable.ui_help_circle, R.drawable.ui_help_circle, false)
    val uiHistory = IconAsset(R.drawable.ui_history, R.drawable.ui_history, false)
    val uiInbox = IconAsset(R.drawable.ui_inbox, R.drawable.ui_inbox, false)
    val uiInfo = IconAsset(R.drawable.ui_info, R.drawable.ui_info, false)
    val uiLaptop = IconAsset(R.drawable.ui_laptop, R.drawable.ui_laptop, false)
    val uiLightbulb = IconAsset(R.drawable.ui_lightbulb, R.drawable.ui_lightbulb, false)
    val uiLink = IconAsset(R.drawable.ui_link, R.drawable.ui_link, false)
    val uiList = IconAsset(R.drawable.ui_list, R.drawable.ui_list, false)
    val uiLock = IconAsset(R.drawable.ui_lock, R.drawable.ui_lock, false)
    val uiMail = IconAsset(R.drawable.ui_mail, R.drawable.ui_mail, false)
    val uiMapPin = IconAsset(R.drawable.ui_map_pin, R.drawable.ui_map_pin, false)
    val uiMessageCircle = IconAsset(R.drawable.ui_message_circle, R.drawable.ui_message_circle, false)
    val uiMessage = IconAsset(R.drawable.ui_message, R.drawable.ui_message, false)
    val uiMic = IconAsset(R.drawable.ui_mic, R.drawable.ui_mic, false)
    val uiMinus = IconAsset(R.drawable.ui_minus, R.drawable.ui_minus, false)
    val uiMoon = IconAsset(R.drawable.ui_moon, R.drawable.ui_moon, false)
    val uiMore = IconAsset(R.drawable.ui_more, R.drawable.ui_more, false)
    val uiPalette = IconAsset(R.drawable.ui_palette, R.drawable.ui_palette, false)
    val uiParty = IconAsset(R.drawable.ui_party, R.drawable.ui_party, false)
    val uiPause = IconAsset(R.drawable.ui_pause, R.drawable.ui_pause, false)
    val uiPencilNew = IconAsset(R.drawable.ui_pencil_new, R.drawable.ui_pencil_new, false)
    val uiPeopleGroup = IconAsset(R.drawable.ui_people_group, R.drawable.ui_people_group, false)
    val uiPhoneOff = IconAsset(R.drawable.ui_phone_off, R.drawable.ui_phone_off, false)
    val uiPhone = IconAsset(R.drawable.ui_phone, R.drawable.ui_phone, false)
    val uiPin = IconAsset(R.drawable.ui_pin, R.drawable.ui_pin, false)
    val uiPlay = IconAsset(R.drawable.ui_play, R.drawable.ui_play, false)
    val uiPlus = IconAsset(R.drawable.ui_plus, R.drawable.ui_plus, false)
    val uiRefresh = IconAsset(R.drawable.ui_refresh, R.drawable.ui_refresh, false)
    val uiReply = IconAsset(R.drawable.ui_reply, R.drawable.ui_reply, false)
    val uiRepost = IconAsset(R.drawable.ui_repost, R.drawable.ui_repost, false)
    val uiRotateCcw = IconAsset(R.drawable.ui_rotate_ccw, R.drawable.ui_rotate_ccw, false)
    val uiSearch = IconAsset(R.drawable.ui_search, R.drawable.ui_search, false)
    val uiSend = IconAsset(R.drawable.ui_send, R.drawable.ui_send, false)
    val uiSettings = IconAsset(R.drawable.ui_settings, R.drawable.ui_settings, false)
    val uiShare = IconAsset(R.drawable.ui_share, R.drawable.ui_share, false)
    val uiSidebar = IconAsset(R.drawable.ui_sidebar, R.drawable.ui_sidebar, false)
    val uiSignOut = IconAsset(R.drawable.ui_sign_out, R.drawable.ui_sign_out, false)
    val uiSignature = IconAsset(R.drawable.ui_signature, R.drawable.ui_signature, false)
    val uiSliders = IconAsset(R.drawable.ui_sliders, R.drawable.ui_sliders, false)
    val uiSmilePlus = IconAsset(R.drawable.ui_smile_plus, R.drawable.ui_smile_plus, false)
    val uiSmile = IconAsset(R.drawable.ui_smile, R.drawable.ui_smile, false)
    val uiSort = IconAsset(R.drawable.ui_sort, R.drawable.ui_sort, false)
    val uiSparkles = IconAsset(R.drawable.ui_sparkles, R.drawable.ui_sparkles, false)
    val uiStar = IconAsset(R.drawable.ui_star, R.drawable.ui_star, false)
    val uiSun = IconAsset(R.drawable.ui_sun, R.drawable.ui_sun, false)
    val uiTag = IconAsset(R.drawable.ui_tag, R.drawable.ui_tag, false)
    val uiTarget = IconAsset(R.drawable.ui_target, R.drawable.ui_target, false)
    val uiTasks = IconAsset(R.drawable.ui_tasks, R.drawable.ui_tasks, false)
    val uiThumbsUp = IconAsset(R.drawable.ui_thumbs_up, R.drawable.ui_thumbs_up, false)
    val uiTrash = IconAsset(R.drawable.ui_trash, R.drawable.ui_trash, false)
    val uiTrendingDown = IconAsset(R.drawable.ui_trending_down, R.drawable.ui_trending_down, false)
    val uiTrendingUp = IconAsset(R.drawable.ui_trending_up, R.drawable.ui_trending_up, false)
    val uiUndo = IconAsset(R.drawable.ui_undo, R.drawable.ui_undo, false)
    val uiUpload = IconAsset(R.drawable.ui_upload, R.drawable.ui_upload, false)
    val uiUser = IconAsset(R.drawable.ui_user, R.drawable.ui_user, false)
    val uiUsers = IconAsset(R.drawable.ui_users, R.drawable.ui_users, false)
    val uiVideoNote = IconAsset(R.drawable.ui_video_note, R.drawable.ui_video_note, false)
    val uiVideo = IconAsset(R.drawable.ui_video, R.drawable.ui_video, false)
    val uiWarning = IconAsset(R.drawable.ui_warning, R.drawable.ui_warning, false)
    val uiWrench = IconAsset(R.drawable.ui_wrench, R.drawable.ui_wrench, false)
    val uiX = IconAsset(R.drawable.ui_x, R.drawable.ui_x, false)
    /**
     * gmailOat has a distinct _dark drawable and a true flag. It sits outside the brand group, so
     * its byName key is "gmail-oat", not one starting with "brand-". A lookup that builds keys
     * from the brand prefix will not find it.
     */
    val gmailOat = IconAsset(R.drawable.gmail_oat, R.drawable.gmail_oat_dark, true)
    /**
     * Every brand entry passes true. Only brandApple, brandChat, brandGmail, brandOutlook and
     * brandX name a separate _dark drawable as their second argument. The rest, such as
     * brandAppleMaps or brandZoom, pass the same id twice. Here, then, a true flag does not by
     * itself mean the two ids differ.
     */
    val brandAppleMaps = IconAsset(R.drawable.brand_apple_maps, R.drawable.brand_apple_maps, true)
    val brandApple = IconAsset(R.drawable.brand_apple, R.drawable.brand_apple_dark, true)
    val brandCall = IconAsset(R.drawable.brand_call, R.drawable.brand_call, true)
    val brandChat = IconAsset(R.drawable.brand_chat, R.drawable.brand_chat_dark, true)
    val brandGmail = IconAsset(R.drawable.brand_gmail, R.drawable.brand_gmail_dark, true)
    val brandGoogleMeet = IconAsset(R.drawable.brand_google_meet, R.drawable.brand_google_meet, true)
    val brandGoogle = IconAsset(R.drawable.brand_google, R.drawable.brand_google, true)
    val brandImessage = IconAsset(R.drawable.brand_imessage, R.drawable.brand_imessage, true)
    val brandLinkedin = IconAsset(R.drawable.brand_linkedin, R.drawable.brand_linkedin, true)
    val brandMicrosoft = IconAsset(R.drawable.brand_microsoft, R.drawable.brand_microsoft, true)
    val brandOutlook = IconAsset(R.drawable.brand_outlook, R.drawable.brand_outlook_dark, true)
    val brandReddit = IconAsset(R.drawable.brand_reddit, R.drawable.brand_reddit, true)
    val brandSlack = IconAsset(R.drawable.brand_slack, R.drawable.brand_slack, true)
    val brandSms = IconAsset(R.drawable.brand_sms, R.drawable.brand_sms, true)
    val brandTeams = IconAsset(R.drawable.brand_teams, R.drawable.brand_teams, true)
    val brandWhatsapp = IconAsset(R.drawable.brand_whatsapp, R.drawable.brand_whatsapp, true)
    val brandX = IconAsset(R.drawable.brand_x, R.drawable.brand_x_dark, true)
    val brandZoom = IconAsset(R.drawable.brand_zoom, R.drawable.brand_zoom, true)
    /**
     * The carrier group has 16 entries, and each one passes its single drawable twice with true.
     * This matches the single-id brand entries rather than the nav or ui ones. Keys in byName keep
     * the property spelling run together, for example carrierTmobile under "carrier-tmobile" and
     * carrierO2 under "carrier-o2".
     */
    val carrierAtt = IconAsset(R.drawable.carrier_att, R.drawable.carrier_att, true)
    val carrierCellcom = IconAsset(R.drawable.carrier_cellcom, R.drawable.carrier_cellcom, true)
    val carrierCharter = IconAsset(R.drawable.carrier_charter, R.drawable.carrier_charter, true)
    val carrierComcast = IconAsset(R.drawable.carrier_comcast, R.drawable.carrier_comcast, true)
    val carrierEe = IconAsset(R.drawable.carrier_ee, R.drawable.carrier_ee, true)
    val carrierGolan = IconAsset(R.drawable.carrier_golan, R.drawable.carrier_golan, true)
    val carrierGoogle = IconAsset(R.drawable.carrier_google, R.drawable.carrier_google, true)
    val carrierHotmobile = IconAsset(R.drawable.carrier_hotmobile, R.drawable.carrier_hotmobile, true)
    val carrierO2 = IconAsset(R.drawable.carrier_o2, R.drawable.carrier_o2, true)
    val carrierOrange = IconAsset(R.drawable.carrier_orange, R.drawable.carrier_orange, true)
    val carrierPartner = IconAsset(R.drawable.carrier_partner, R.drawable.carrier_partner, true)
    val carrierPelephone = IconAsset(R.drawable.carrier_pelephone, R.drawable.carrier_pelephone, true)
    val carrierTmobile = IconAsset(R.drawable.carrier_tmobile, R.drawable.carrier_tmobile, true)
    val carrierUscellular = IconAsset(R.drawable.carrier_uscellular, R.drawable.carrier_uscellular, true)
    val carrierVerizon = IconAsset(R.drawable.carrier_verizon, R.drawable.carrier_verizon, true)
    val carrierVodafone = IconAsset(R.drawable.carrier_vodafone, R.drawable.carrier_vodafone, true)
    /**
     * The spinner group has nineteen numbered entries, 00 through 18. Each repeats one drawable
     * and passes false. Their byName keys keep the two-digit padding. An index i in 0..18 must be
     * written with two digits to match a key: 7 becomes "enrich-spinner-07", while
     * "enrich-spinner-7" or index 19 finds no entry and get returns null. Adding an entry means
     * adding a numbered property and its padded key together.
     */
    val enrichSpinner00 = IconAsset(R.drawable.enrich_spinner_00, R.drawable.enrich_spinner_00, false)
    val enrichSpinner01 = IconAsset(R.drawable.enrich_spinner_01, R.drawable.enrich_spinner_01, false)
    val enrichSpinner02 = IconAsset(R.drawable.enrich_spinner_02, R.drawable.enrich_spinner_02, false)
    val enrichSpinner03 = IconAsset(R.drawable.enrich_spinner_03, R.drawable.enrich_spinner_03, false)
    val enrichSpinner04 = IconAsset(R.drawable.enrich_spinner_04, R.drawable.enrich_spinner_04, false)
    val enrichSpinner05 = IconAsset(R.drawable.enrich_spinner_05, R.drawable.enrich_spinner_05, false)
    val enrichSpinner06 = IconAsset(R.drawable.enrich_spinner_06, R.drawable.enrich_spinner_06, false)
    val enrichSpinner07 = IconAsset(R.drawable.enrich_spinner_07, R.drawable.enrich_spinner_07, false)
    val enrichSpinner08 = IconAsset(R.drawable.enrich_spinner_08, R.drawable.enrich_spinner_08, false)
    val enrichSpinner09 = IconAsset(R.drawable.enrich_spinner_09, R.drawable.enrich_spinner_09, false)
    val enrichSpinner10 = IconAsset(R.drawable.enrich_spinner_10, R.drawable.enrich_spinner_10, false)
    val enrichSpinner11 = IconAsset(R.drawable.enrich_spinner_11, R.drawable.enrich_spinner_11, false)
    val enrichSpinner12 = IconAsset(R.drawable.enrich_spinner_12, R.drawable.enrich_spinner_12, false)
    val enrichSpinner13 = IconAsset(R.drawable.enrich_spinner_13, R.drawable.enrich_spinner_13, false)
    val enrichSpinner14 = IconAsset(R.drawable.enrich_spinner_14, R.drawable.enrich_spinner_14, false)
    val enrichSpinner15 = IconAsset(R.drawable.enrich_spinner_15, R.drawable.enrich_spinner_15, false)
    val enrichSpinner16 = IconAsset(R.drawable.enrich_spinner_16, R.drawable.enrich_spinner_16, false)
    val enrichSpinner17 = IconAsset(R.drawable.enrich_spinner_17, R.drawable.enrich_spinner_17, false)
    val enrichSpinner18 = IconAsset(R.drawable.enrich_spinner_18, R.drawable.enrich_spinner_18, false)
    /**
     * briefPainting is the only entry with the brief prefix and pairs a distinct _dark drawable
     * with true. It is declared after the spinners, but byName lists it under "brief-painting",
     * between the brand and carrier keys. The map's order therefore does not follow the order of
     * the properties.
     */
    val briefPainting = IconAsset(R.drawable.brief_painting, R.drawable.brief_painting_dark, true)
    /**
     * The lazy delegate uses its default synchronized mode, so the first read on any thread builds
     * the map once, and later reads get that same map. mapOf keeps insertion order when iterated,
     * and a repeated key silently keeps its last value, so each new key must be unique. Keys are
     * hyphenated forms of the property names, for example uiArrowUpRight under
     * "ui-arrow-up-right". A new property is not added here automatically: a lookup by key returns
     * null until a matching pair is listed.
     */
    val byName by lazy { mapOf<String, IconAsset>(
        "brand-apple-maps" to brandAppleMaps,
        "brand-apple" to brandApple,
        "brand-call" to brandCall,
        "brand-chat" to brandChat,
        "brand-gmail" to brandGmail,
        "brand-google-meet" to brandGoogleMeet,
        "brand-google" to brandGoogle,
        "brand-imessage" to brandImessage,
        "brand-linkedin" to brandLinkedin,
        "brand-microsoft" to brandMicrosoft,
        "brand-outlook" to brandOutlook,
        "brand-reddit" to brandReddit,
        "brand-slack" to brandSlack,
        "brand-sms" to brandSms,
        "brand-teams" to brandTeams,
        "brand-whatsapp" to brandWhatsapp,
        "brand-x" to brandX,
        "brand-zoom" to brandZoom,
        "brief-painting" to briefPainting,
        "carrier-att" to carrierAtt,
        "carrier-cellcom" to carrierCellcom,
        "carrier-charter" to carrierCharter,
        "carrier-comcast" to carrierComcast,
        "carrier-ee" to carrierEe,
        "carrier-golan" to carrierGolan,
        "carrier-google" to carrierGoogle,
        "carrier-hotmobile" to carrierHotmobile,
        "carrier-o2" to carrierO2,
        "carrier-orange" to carrierOrange,
        "carrier-partner" to carrierPartner,
        "carrier-pelephone" to carrierPelephone,
        "carrier-tmobile" to carrierTmobile,
        "carrier-uscellular" to carrierUscellular,
        "carrier-verizon" to carrierVerizon,
        "carrier-vodafone" to carrierVodafone,
        "enrich-spinner-00" to enrichSpinner00,
        "enrich-spinner-01" to enrichSpinner01,
        "enrich-spinner-02" to enrichSpinner02,
        "enrich-spinner-03" to enrichSpinner03,
        "enrich-spinner-04" to enrichSpinner04,
        "enrich-spinner-05" to enrichSpinner05,
        "enrich-spinner-06" to enrichSpinner06,
        "enrich-spinner-07" to enrichSpinner07,
        "enrich-spinner-08" to enrichSpinner08,
        "enrich-spinner-09" to enrichSpinner09,
        "enrich-spinner-10" to enrichSpinner10,
        "enrich-spinner-11" to enrichSpinner11,
        "enrich-spinner-12" to enrichSpinner12,
        "enrich-spinner-13" to enrichSpinner13,
        "enrich-spinner-14" to enrichSpinner14,
        "enrich-spinner-15" to enrichSpinner15,
        "enrich-spinner-16" to enrichSpinner16,
        "enrich-spinner-17" to enrichSpinner17,
        "enrich-spinner-18" to enrichSpinner18,
        "gmail-oat" to gmailOat,
        "nav-admin" to navAdmin,
        "nav-calendar" to navCalendar,
        "nav-calls" to navCalls,
        "nav-companies" to navCompanies,
        "nav-contracts" to navContracts,
        "nav-customers" to navCustomers,
        "nav-deals" to navDeals,
        "nav-docs" to navDocs,
        "nav-finance" to navFinance,
        "nav-forms" to navForms,
        "nav-frameworks" to navFrameworks,
        "nav-goals" to navGoals,
        "nav-home" to navHome,
        "nav-inbox" to navInbox,
        "nav-jobs" to navJobs,
        "nav-links" to navLinks,
        "nav-messaging" to navMessaging,
        "nav-overview" to navOverview,
        "nav-partners" to navPartners,
        "nav-people" to navPeople,
        "nav-plans" to navPlans,
        "nav-products" to navProducts,
        "nav-prospect" to navProspect,
        "nav-reports" to navReports,
        "nav-routines" to navRoutines,
        "nav-secrets" to navSecrets,
        "nav-sequences" to navSequences,
        "nav-settings" to navSettings,
        "nav-skills" to navSkills,
        "nav-social" to navSocial,
        "nav-targeting" to navTargeting,
        "nav-tasks" to navTasks,
        "nav-templates" to navTemplates,
        "nav-tickets" to navTickets,
        "nav-tutorials" to navTutorials,
        "nav-videos" to navVideos,
        "nav-website-visitors" to navWebsiteVisitors,
        "nav-workflows" to navWorkflows,
        "tile-admin" to tileAdmin,
        "tile-calendar" to tileCalendar,
        "tile-calls" to tileCalls,
        "tile-companies" to tileCompanies,
        "tile-contracts" to tileContracts,
        "tile-customers" to tileCustomers,
        "tile-deals" to tileDeals,
        "tile-docs" to tileDocs,
        "tile-finance" to tileFinance,
        "tile-forms" to tileForms,
        "tile-frameworks" to tileFrameworks,
        "tile-goals" to tileGoals,
        "tile-home" to tileHome,
        "tile-inbox" to tileInbox,
        "tile-jobs" to tileJobs,
        "tile-links" to tileLinks,
        "tile-messaging" to tileMessaging,
        "tile-overview" to tileOverview,
        "tile-partners" to tilePartners,
        "tile-people" to tilePeople,
        "tile-plans" to tilePlans,
        "tile-products" to tileProducts,
        "tile-prospect" to tileProspect,
        "tile-reports" to tileReports,
        "tile-routines" to tileRoutines,
        "tile-secrets" to tileSecrets,
        "tile-sequences" to tileSequences,
        "tile-settings" to tileSettings,
        "tile-skills" to tileSkills,
        "tile-social" to tileSocial,
        "tile-targeting" to tileTargeting,
        "tile-tasks" to tileTasks,
        "tile-templates" to tileTemplates,
        "tile-tickets" to tileTickets,
        "tile-tutorials" to tileTutorials,
        "tile-videos" to tileVideos,
        "tile-website-visitors" to tileWebsiteVisitors,
        "tile-workflows" to tileWorkflows,
        "ui-agent-anthropic" to uiAgentAnthropic,
        "ui-agent-claude" to uiAgentClaude,
        "ui-agent-cursor" to uiAgentCursor,
        "ui-agent-openai" to uiAgentOpenai,
        "ui-archive" to uiArchive,
        "ui-arrow-left" to uiArrowLeft,
        "ui-arrow-up-right" to uiArrowUpRight,
        "ui-arrow-up" to uiArrowUp,
        "ui-attach" to uiAttach,
        "ui-bar-chart" to uiBarChart,
        "ui-bell" to uiBell,
        "ui-bookmark" to uiBookmark,
        "ui-building" to uiBuilding,
        "ui-calendar" to uiCalendar,
        "ui-camera" to uiCamera,
        "ui-check-check" to uiCheckCheck,
        "ui-check" to uiCheck,
        "ui-chevron-down" to uiChevronDown,
        "ui-chevron-left" to uiChevronLeft,
        "ui-chevron-right" to uiChevronRight,
        "ui-chevron-up" to uiChevronUp,
        "ui-circle-alert" to uiCircleAlert,
        "ui-clock" to uiClock,
        "ui-close" to uiClose,
        "ui-copy" to uiCopy,
        "ui-download" to uiDownload,
        "ui-edit" to uiEdit,
        "ui-external-link" to uiExternalLink,
        "ui-eye-off" to uiEyeOff,
        "ui-eye" to uiEye,
        "ui-file" to uiFile,
        "ui-filter" to uiFilter,
        "ui-flame" to uiFlame,
        "ui-folder" to uiFolder,
        "ui-forward" to uiForward,
        "ui-gif" to uiGif,
        "ui-globe" to uiGlobe,
        "ui-grid" to uiGrid,
        "ui-handshake" to uiHandshake,
        "ui-heart" to uiHeart,
        "ui-help-circle" to uiHelpCircle,
        "ui-history" to uiHistory,
        "ui-inbox" to uiInbox,
        "ui-info" to uiInfo,
        "ui-laptop" to uiLaptop,
        "ui-lightbulb" to uiLightbulb,
        "ui-link" to uiLink,
        "ui-list" to uiList,
        "ui-lock" to uiLock,
        "ui-mail" to uiMail,
        "ui-map-pin" to uiMapPin,
        "ui-message-circle" to uiMessageCircle,
        "ui-message" to uiMessage,
        "ui-mic" to uiMic,
        "ui-minus" to uiMinus,
        "ui-moon" to uiMoon,
        "ui-more" to uiMore,
        "ui-palette" to uiPalette,
        "ui-party" to uiParty,
        "ui-pause" to uiPause,
        "ui-pencil-new" to uiPencilNew,
        "ui-people-group" to uiPeopleGroup,
        "ui-phone-off" to uiPhoneOff,
        "ui-phone" to uiPhone,
        "ui-pin" to uiPin,
        "ui-play" to uiPlay,
        "ui-plus" to uiPlus,
        "ui-refresh" to uiRefresh,
        "ui-reply" to uiReply,
        "ui-repost" to uiRepost,
        "ui-rotate-ccw" to uiRotateCcw,
        "ui-search" to uiSearch,
        "ui-send" to uiSend,
        "ui-settings" to uiSettings,
        "ui-share" to uiShare,
        "ui-sidebar" to uiSidebar,
        "ui-sign-out" to uiSignOut,
        "ui-signature" to uiSignature,
        "ui-sliders" to uiSliders,
        "ui-smile-plus" to uiSmilePlus,
        "ui-smile" to uiSmile,
        "ui-sort" to uiSort,
        "ui-sparkles" to uiSparkles,
        "ui-star" to uiStar,
        "ui-sun" to uiSun,
        "ui-tag" to uiTag,
        "ui-target" to uiTarget,
        "ui-tasks" to uiTasks,
        "ui-thumbs-up" to uiThumbsUp,
        "ui-trash" to uiTrash,
        "ui-trending-down" to uiTrendingDown,
        "ui-trending-up" to uiTrendingUp,
        "ui-undo" to uiUndo,
        "ui-upload" to uiUpload,
        "ui-user" to uiUser,
        "ui-users" to uiUsers,
        "ui-video-note" to uiVideoNote,
        "ui-video" to uiVideo,
        "ui-warning" to uiWarning,
        "ui-wrench" to uiWrench,
        "ui-x" to uiX,
    ) }
}
