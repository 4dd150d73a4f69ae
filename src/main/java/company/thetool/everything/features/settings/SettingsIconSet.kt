/*
 * Gives the Settings screens short names for icon assets. Each property forwards, on every read,
 * to one getter of the shared SettingsIcons set. Most read uiSt* getters, and the brand marks at
 * the end read brandSt* getters. The one exception is bell, which is taken from Icon instead. No
 * state is shared, so properties can be read in any order.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.SettingsIcons

/**
 * Accessor over the bundled Settings-page icon set, reachable via [SettingsIcons]'s `uiSt*` and
 * `brandSt*` getters. Each value is an [IconAsset].
 */
internal object SettingsIconSet {
    /**
     * Each property has a custom getter and no backing field. The asset is therefore looked up on
     * SettingsIcons at every access, not captured when the object is first initialized.
     */
    val activity: IconAsset get() = SettingsIcons.uiStActivity
    val alertCircle: IconAsset get() = SettingsIcons.uiStAlertCircle
    /**
     * Not an alias of circleAlert below. The two read separate getters, uiStAlertCircle and
     * uiStCircleAlert, so swapping one for the other changes the asset shown.
     */
    val alertTriangle: IconAsset get() = SettingsIcons.uiStAlertTriangle
    val arrowDown: IconAsset get() = SettingsIcons.uiStArrowDown
    val blocks: IconAsset get() = SettingsIcons.uiStBlocks
    /**
     * Several names drop a suffix from their source getter: building reads uiStBuilding2,
     * checkCircle uiStCheckCircle2, and code uiStCode2. Search by the source name when tracing an
     * asset.
     */
    val building: IconAsset get() = SettingsIcons.uiStBuilding2
    val camera: IconAsset get() = SettingsIcons.uiStCamera
    val chevronsUpDown: IconAsset get() = SettingsIcons.uiStChevronsUpDown
    val circleAlert: IconAsset get() = SettingsIcons.uiStCircleAlert
    val circleDot: IconAsset get() = SettingsIcons.uiStCircleDot
    val circle: IconAsset get() = SettingsIcons.uiStCircle
    val checkCircle: IconAsset get() = SettingsIcons.uiStCheckCircle2
    val code: IconAsset get() = SettingsIcons.uiStCode2
    val creditCard: IconAsset get() = SettingsIcons.uiStCreditCard
    val fileText: IconAsset get() = SettingsIcons.uiStFileText
    val github: IconAsset get() = SettingsIcons.uiStGithub
    val graduationCap: IconAsset get() = SettingsIcons.uiStGraduationCap
    val hash: IconAsset get() = SettingsIcons.uiStHash
    val image: IconAsset get() = SettingsIcons.uiStImage
    val keyRound: IconAsset get() = SettingsIcons.uiStKeyRound
    val keyboard: IconAsset get() = SettingsIcons.uiStKeyboard
    val laptop: IconAsset get() = SettingsIcons.uiStLaptop
    val layers: IconAsset get() = SettingsIcons.uiStLayers
    val lockOpen: IconAsset get() = SettingsIcons.uiStLockOpen
    val monitor: IconAsset get() = SettingsIcons.uiStMonitor
    val moon: IconAsset get() = SettingsIcons.uiStMoon
    /**
     * Named packageBox because package is a hard Kotlin keyword and would need backticks as a
     * property name.
     */
    val packageBox: IconAsset get() = SettingsIcons.uiStPackage
    val play: IconAsset get() = SettingsIcons.uiStPlay
    val pause: IconAsset get() = SettingsIcons.uiStPause
    val radio: IconAsset get() = SettingsIcons.uiStRadio
    val rotateCcw: IconAsset get() = SettingsIcons.uiStRotateCcw
    val send: IconAsset get() = SettingsIcons.uiStSend
    val shield: IconAsset get() = SettingsIcons.uiStShield
    val shieldCheck: IconAsset get() = SettingsIcons.uiStShieldCheck
    val slash: IconAsset get() = SettingsIcons.uiStSlash
    /**
     * Reads uiStSlidersHorizontal, so the short name hides the orientation that the source getter
     * carries.
     */
    val sliders: IconAsset get() = SettingsIcons.uiStSlidersHorizontal
    val smartphone: IconAsset get() = SettingsIcons.uiStSmartphone
    /**
     * The only property not backed by SettingsIcons. It reads the asset of Icon.bell, written
     * fully qualified because Icon is not imported here, and so follows that icon rather than this
     * set.
     */
    val bell: IconAsset get() = company.thetool.everything.ui.kit.Icon.bell.asset
    val split: IconAsset get() = SettingsIcons.uiStSplit
    val square: IconAsset get() = SettingsIcons.uiStSquare
    val sun: IconAsset get() = SettingsIcons.uiStSun
    val type: IconAsset get() = SettingsIcons.uiStType
    val unplug: IconAsset get() = SettingsIcons.uiStUnplug
    /**
     * Reads uiStVolume2, another getter whose numeric suffix is dropped here.
     */
    val volume: IconAsset get() = SettingsIcons.uiStVolume2
    val webhook: IconAsset get() = SettingsIcons.uiStWebhook
    val xCircle: IconAsset get() = SettingsIcons.uiStXCircle

    /**
     * Every line references its getter directly. Adding an icon therefore needs the matching uiSt*
     * getter on SettingsIcons, or this object fails to compile.
     */
    val messageCircle: IconAsset get() = SettingsIcons.uiStMessageCircle
    val plug: IconAsset get() = SettingsIcons.uiStPlug
    val lifeBuoy: IconAsset get() = SettingsIcons.uiStLifeBuoy
    val mousePointerClick: IconAsset get() = SettingsIcons.uiStMousePointerClick
    val palette: IconAsset get() = SettingsIcons.uiStPalette
    val penLine: IconAsset get() = SettingsIcons.uiStPenLine
    val ticket: IconAsset get() = SettingsIcons.uiStTicket

    val minus: IconAsset get() = SettingsIcons.uiStMinus
    /**
     * Reads uiStWand2; the suffix is dropped as with building and code above.
     */
    val wand: IconAsset get() = SettingsIcons.uiStWand2

    val peopleGroup: IconAsset get() = SettingsIcons.uiStPeopleGroup

    /**
     * These vendor-named entries read uiSt* getters, unlike the brand marks at the end, which come
     * from the separate brandSt* family.
     */
    val claude: IconAsset get() = SettingsIcons.uiStClaude
    val openai: IconAsset get() = SettingsIcons.uiStOpenai
    val cursor: IconAsset get() = SettingsIcons.uiStCursor

    val chatBubble: IconAsset get() = SettingsIcons.uiStChatBubble

    val sendMail: IconAsset get() = SettingsIcons.uiStSendMail
    val addPerson: IconAsset get() = SettingsIcons.uiStAddPerson
    val removePerson: IconAsset get() = SettingsIcons.uiStRemovePerson
    val signature: IconAsset get() = SettingsIcons.uiStSignature

    val linkedin: IconAsset get() = SettingsIcons.uiStLinkedin
    val x: IconAsset get() = SettingsIcons.uiStX
    val reddit: IconAsset get() = SettingsIcons.uiStReddit
    val spotify: IconAsset get() = SettingsIcons.uiStSpotify

    // Brand marks.
    val brandGmail: IconAsset get() = SettingsIcons.brandStGmail
    /**
     * Brand entries map one-to-one from brandX to brandStX. Keep that naming when adding one, so
     * the two sets stay easy to cross-check.
     */
    val brandOutlook: IconAsset get() = SettingsIcons.brandStOutlook
    val brandPosthog: IconAsset get() = SettingsIcons.brandStPosthog
    val brandMercury: IconAsset get() = SettingsIcons.brandStMercury
    val brandGoogleAds: IconAsset get() = SettingsIcons.brandStGoogleAds
    val brandImessage: IconAsset get() = SettingsIcons.brandStImessage
    val brandWhatsapp: IconAsset get() = SettingsIcons.brandStWhatsapp
    val brandSlack: IconAsset get() = SettingsIcons.brandStSlack
    val brandGreenInvoice: IconAsset get() = SettingsIcons.brandStGreenInvoice
    val brandStripe: IconAsset get() = SettingsIcons.brandStStripe
}
