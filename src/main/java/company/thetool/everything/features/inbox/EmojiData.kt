/*
 * Holds the inbox emoji set as raw text blocks, one or more per picker category. It exposes each
 * block as a category id paired with a function that yields that category's blocks. Nothing is
 * parsed here: each block is plain lines of three fields separated by the pipe sign.
 */
package company.thetool.everything.features.inbox

/**
 * The emoji the inbox pickers offer, by category. Each block holds "emoji|name|keywords" lines;
 * [EmojiCatalog] parses them on first use.
 */
internal object EmojiData {
    /**
     * Each lambda returns a one-block list, and that list is built only when the lambda is called.
     */
    val categories: List<Pair<String, () -> List<String>>> = listOf(
        "smileys" to { listOf(SMILEYS) },
        "people" to { listOf(PEOPLE) },
        "nature" to { listOf(NATURE) },
        "food" to { listOf(FOOD) },
        "activities" to { listOf(ACTIVITIES) },
        "travel" to { listOf(TRAVEL) },
        "objects" to { listOf(OBJECTS) },
        "symbols" to { listOf(SYMBOLS) },
    )

    /**
     * Continuation lines start at column 0 because a raw string keeps any indentation, which would
     * put spaces before the emoji. Each line is the emoji, then a name, then keywords separated by
     * spaces.
     */
    private const val SMILEYS = """😀|grinning|smile happy
😃|smiley|happy joy
😄|smile|happy laugh
😁|grin|happy teeth
😆|laughing|happy lol
😅|sweat_smile|relief nervous
😂|joy|laugh tears lol
🙂|slightly_smiling_face|smile
😉|wink|flirt
😊|blush|smile proud
😍|heart_eyes|love crush
😘|kissing_heart|love kiss
😎|sunglasses|cool
🤔|thinking|hmm wonder
😐|neutral_face|meh
🙄|roll_eyes|whatever
😴|sleeping|tired zzz
😮|open_mouth|surprise wow
😢|cry|sad tear
😭|sob|sad cry
😡|rage|angry mad
🤯|exploding_head|mind blown
🥳|partying_face|party celebrate"""

    /**
     * Keywords are not only words: this block has +1 and -1.
     */
    private const val PEOPLE = """👍|thumbs_up|yes ok like +1
👎|thumbs_down|no dislike -1
👏|clap|applause bravo
🙌|raised_hands|hooray celebrate
🙏|pray|please thanks
👋|wave|hello hi bye
🤝|handshake|deal agreement
💪|muscle|strong flex
👀|eyes|look see
🤷|shrug|dunno whatever
✌️|v|peace victory
👌|ok_hand|perfect fine"""

    private const val NATURE = """🐶|dog|puppy pet
🐱|cat|kitten pet
🦄|unicorn|magic
🌱|seedling|plant grow
🌸|cherry_blossom|flower spring
🌞|sun_with_face|sunny
🌈|rainbow|weather
❄️|snowflake|cold winter
🔥|fire|hot lit"""

    private const val FOOD = """☕|coffee|cafe morning
🍕|pizza|food
🍔|hamburger|burger food
🍩|doughnut|donut sweet
🍎|apple|fruit
🍰|cake|dessert birthday
🍺|beer|drink cheers
🍷|wine_glass|drink"""

    private const val ACTIVITIES = """🎉|tada|party celebrate congrats
🎊|confetti_ball|party
🏆|trophy|win award
⚽|soccer|football sport
🏀|basketball|sport
🎯|dart|target goal
🎮|video_game|game play"""

    private const val TRAVEL = """🚀|rocket|launch ship fast
✈️|airplane|flight travel
🚗|car|drive
🏠|house|home
🏢|office|work building
🌍|earth_africa|world globe"""

    private const val OBJECTS = """💡|bulb|idea light
📅|date|calendar
📞|telephone_receiver|phone call
📧|email|mail
💼|briefcase|work business
📈|chart_with_upwards_trend|growth up
💰|moneybag|money cash
🔑|key|lock password
📎|paperclip|attachment"""

    /**
     * Names are not always words either: one here is 100.
     */
    private const val SYMBOLS = """❤️|heart|love
💯|100|perfect score
✅|white_check_mark|done yes
❌|x|no cancel
⭐|star|favourite
⚠️|warning|alert caution
❓|question|what help
❗|exclamation|important"""
}
