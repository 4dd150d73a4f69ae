/*
 * Holds a fixed catalogue of automation triggers and picker options as embedded JSON text and
 * turns it into Kotlin lists when they are first read. The text in JSON is parsed once into all,
 * the first time any public list is read. Each public list is then built from one top-level key of
 * that parse and cached by its own lazy delegate. Triggers become Trigger records, the five option
 * lists go through options, and activityActions keeps the plain strings. No list depends on
 * another, so they can be read in any order, and their element order follows the JSON arrays.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.AppJson

/**
 * The trigger + option catalogue for the Workflow Builder: which events can
 * start an automation, the entities/channels/networks a trigger lists, the
 * payment-history options, and the activity actions. Parsed once from the
 * embedded JSON below.
 */
object WFTriggerDefs {

    /**
     * One entry of the "triggers" array. value is the event key, for example "deal_stage_changed",
     * while label, group and description are the display texts. Several triggers share a group
     * string, such as the four that carry "People".
     */
    data class Trigger(
        val value: String,
        val label: String,
        val group: String,
        val description: String,
        /** The entity this trigger listens on, if any. */
        val entity: String?
    )

    /**
     * Lazy, so the text is parsed at most once and only on first use. It also matters for order:
     * object properties initialise top to bottom and JSON is declared below, so an eager parse
     * here would read JSON before it is assigned.
     */
    private val all: J by lazy { J(AppJson.parse(JSON)) }

    /**
     * Built on first read, with one Trigger per element of "triggers" in array order, 17 with the
     * current text. The four display fields fall back to an empty string when the lookup yields
     * null, so they are never null. entity is read with text instead and kept nullable:
     * "record_created" carries "contacts", and "form_submitted" has JSON null there.
     */
    val triggers: List<Trigger> by lazy {
        // all.get("triggers") is the same operator call as the all["..."] lookups used by the
        // lists below.
        all.get("triggers").array.map {
            Trigger(
                value = it["value"].string.orEmpty(),
                label = it["label"].string.orEmpty(),
                group = it["group"].string.orEmpty(),
                description = it["description"].string.orEmpty(),
                entity = it["entity"].text
            )
        }
    }

    /**
     * Each option list is parsed on its own first read from the matching top-level key through
     * options. Its values are the codes the triggers point at: entityOptions pairs "contacts" with
     * "Person", the same string that record_created carries as its entity.
     */
    val entityOptions: List<WFOption> by lazy { options(all["entityOptions"]) }
    /**
     * Eight channels in the order written; "imessage" and "sms" are separate values, labelled
     * "iMessage/SMS" and "SMS".
     */
    val channelOptions: List<WFOption> by lazy { options(all["channelOptions"]) }
    /**
     * Nine billing events, each a snake_case value with a readable label, for example
     * "payment_failed" with "Payment failed".
     */
    val paymentOptions: List<WFOption> by lazy { options(all["paymentOptions"]) }
    /**
     * Two networks, "linkedin" and "x", the same value strings that channelOptions uses for those
     * services.
     */
    val networkOptions: List<WFOption> by lazy { options(all["networkOptions"]) }
    /**
     * Two engagement kinds, "comment" and "reaction", whose labels also cover replies and likes.
     */
    val kindOptions: List<WFOption> by lazy { options(all["kindOptions"]) }

    /** Activity action names from the catalogue; non-string entries are skipped. */
    val activityActions: List<String> by lazy {
        // With the current text all 25 entries are strings, so the list holds 25 names in the
        // order written. Some share a name with a trigger value, for example "form_submitted" and
        // "task_completed".
        all["activityActions"].array.mapNotNull { it.string }
    }

    /**
     * In this raw string, quotes need no escaping, and a dollar sign would start a string
     * template. trimIndent strips the indentation common to all lines before the text is handed to
     * AppJson.parse.
     */
    private val JSON = """
        {
          "triggers": [
            {"value":"form_submitted","label":"Form submitted","group":"Forms","description":"Runs when someone submits a form.","entity":null,"entities":null},
            {"value":"record_created","label":"Record created","group":"People","description":"Runs when a record of the chosen type is created.","entity":"contacts","entities":null},
            {"value":"record_updated","label":"Record updated","group":"People","description":"Runs when a record of the chosen type is edited.","entity":"contacts","entities":null},
            {"value":"record_deleted","label":"Record deleted","group":"People","description":"Runs when a record of the chosen type is deleted.","entity":"contacts","entities":null},
            {"value":"contact_status_changed","label":"Person status changed","group":"People","description":"Runs when a person's status changes.","entity":"contacts","entities":null},
            {"value":"company_status_changed","label":"Company status changed","group":"Companies","description":"Runs when a company's status changes.","entity":"companies","entities":null},
            {"value":"deal_stage_changed","label":"Deal stage changed","group":"Deals","description":"Runs when a deal moves to a different stage.","entity":"deals","entities":null},
            {"value":"ticket_stage_changed","label":"Ticket stage changed","group":"Tickets","description":"Runs when a support ticket moves to a different stage.","entity":"support_tickets","entities":null},
            {"value":"task_completed","label":"Task completed","group":"Tasks","description":"Runs when a task is marked complete.","entity":"record_tasks","entities":null},
            {"value":"meeting_booked","label":"Meeting booked","group":"Meetings","description":"Runs when a new meeting is created: booking links, calendar sync or manual.","entity":"meetings","entities":null},
            {"value":"meeting_cancelled","label":"Meeting cancelled","group":"Meetings","description":"Runs when a meeting's status changes to cancelled.","entity":"meetings","entities":null},
            {"value":"message_reply_received","label":"Message reply received","group":"Inbox","description":"Runs when someone replies on any channel: email, LinkedIn, X, Reddit, WhatsApp, iMessage/SMS or Slack.","entity":null,"entities":["gmail_messages","outlook_messages","linkedin_messages","whatsapp_messages","sms_messages","slack_messages","x_messages","imessage_messages","reddit_messages"]},
            {"value":"call_logged","label":"Call logged","group":"Calls","description":"Runs when a call finishes: completed, no answer, busy or failed. Filter by direction or outcome with conditions.","entity":null,"entities":["call_logs"]},
            {"value":"activity_logged","label":"Platform activity","group":"Activity","description":"Runs on any activity-timeline event: email sent, WhatsApp sent, website visit, sequence enrolled, and more.","entity":null,"entities":["activity_logs"]},
            {"value":"payment_activity","label":"Payment or subscription","group":"Billing","description":"Runs when billing moves in connected Stripe: a trial starts, a subscription begins, renews or cancels, a payment succeeds, fails or is refunded.","entity":null,"entities":["stripe_subscriptions","stripe_payments"]},
            {"value":"post_engagement_received","label":"Comment or reaction on a post","group":"Social","description":"Runs when someone comments on, replies to, reacts to or likes one of your LinkedIn or X posts.","entity":null,"entities":["post_engagement"]},
            {"value":"schedule","label":"On a schedule","group":"Time","description":"Runs hourly, daily, weekly or monthly at a set time, no event needed.","entity":null,"entities":null}
          ],
          "entityOptions": [
            {"value":"contacts","label":"Person"},
            {"value":"companies","label":"Company"},
            {"value":"deals","label":"Deal"},
            {"value":"record_tasks","label":"Task"},
            {"value":"support_tickets","label":"Ticket"},
            {"value":"meetings","label":"Meeting"}
          ],
          "channelOptions": [
            {"value":"email","label":"Email"},
            {"value":"linkedin","label":"LinkedIn"},
            {"value":"whatsapp","label":"WhatsApp"},
            {"value":"imessage","label":"iMessage/SMS"},
            {"value":"sms","label":"SMS"},
            {"value":"slack","label":"Slack"},
            {"value":"x","label":"X (Twitter)"},
            {"value":"reddit","label":"Reddit"}
          ],
          "channelTables": {
            "email": ["gmail_messages","outlook_messages"],
            "linkedin": ["linkedin_messages"],
            "whatsapp": ["whatsapp_messages"],
            "sms": ["sms_messages"],
            "slack": ["slack_messages"],
            "x": ["x_messages"],
            "imessage": ["imessage_messages"],
            "reddit": ["reddit_messages"]
          },
          "allMessageTables": ["gmail_messages","outlook_messages","linkedin_messages","whatsapp_messages","sms_messages","slack_messages","x_messages","imessage_messages","reddit_messages"],
          "paymentOptions": [
            {"value":"trial_started","label":"Trial started"},
            {"value":"subscription_started","label":"Subscription started"},
            {"value":"trial_converted","label":"Trial converted"},
            {"value":"subscription_renewed","label":"Subscription renewed"},
            {"value":"cancel_scheduled","label":"Cancellation scheduled"},
            {"value":"subscription_canceled","label":"Subscription cancelled"},
            {"value":"payment_succeeded","label":"Payment succeeded"},
            {"value":"payment_failed","label":"Payment failed"},
            {"value":"payment_refunded","label":"Payment refunded"}
          ],
          "paymentEventTables": {
            "trial_started":"stripe_subscriptions",
            "subscription_started":"stripe_subscriptions",
            "trial_converted":"stripe_subscriptions",
            "subscription_renewed":"stripe_subscriptions",
            "cancel_scheduled":"stripe_subscriptions",
            "subscription_canceled":"stripe_subscriptions",
            "payment_succeeded":"stripe_payments",
            "payment_failed":"stripe_payments",
            "payment_refunded":"stripe_payments"
          },
          "paymentTables": ["stripe_subscriptions","stripe_payments"],
          "networkOptions": [
            {"value":"linkedin","label":"LinkedIn"},
            {"value":"x","label":"X (Twitter)"}
          ],
          "kindOptions": [
            {"value":"comment","label":"Comments and replies"},
            {"value":"reaction","label":"Reactions and likes"}
          ],
          "activityActions": [
            "email_sent","email_opened","email_clicked","email_bounced","email_complaint",
            "whatsapp_sent","sms_sent","call_initiated",
            "record_created","field_updated","stage_updated",
            "task_created","task_assigned","task_completed",
            "sequence_enrolled","sequence_step_executed","sequence_completed",
            "form_submitted","website_visit","website_identified","website_intent",
            "link_click","plan_created","plan_viewed","workflow_note"
          ]
        }
    """.trimIndent()
}
