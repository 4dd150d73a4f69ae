/*
 * Describes the built-in routine templates. Each one pairs a key, a display name, a description
 * and a prompt with a preset schedule map, an icon name and a hex colour string. The schedule maps
 * use the keys that `RoutineSchedule.summary` reads, so a template's schedule can go straight into
 * its map overload to get a label. The prompts are plain text that names the connector tools to
 * call. Most of them ask only for research or drafts. Some allow actions: accepting or ignoring
 * LinkedIn invitations, fixing unambiguous record problems, adding tasks and checking that
 * unsubscribed people are no longer enrolled.
 */
package company.thetool.everything.features.automation

/**
 * Built-in routine templates, each with a prompt and a preset schedule.
 */
data class RoutineTemplate(
    val key: String,
    val name: String,
    val description: String,
    val prompt: String,
    val schedule: Map<String, Any>,  // daily/weekly preset only
    val icon: String,
    val iconColor: String,
) {
    /**
     * The list lives in the companion, so callers read `RoutineTemplate.all` without an instance,
     * and it is built once when the companion is first used.
     */
    companion object {
        /**
         * There are 18 templates, in declaration order, each with a distinct key. Every schedule
         * is daily or weekly. Weekly ones set day_of_week on the Sunday-first index used by
         * `RoutineSchedule.days`. For example, day_of_week 1 with time "09:00" reads "Every Monday
         * at 9:00 AM", and day_of_week 0 with "17:00" reads "Every Sunday at 5:00 PM". Times are
         * 24-hour "HH:mm" strings, as `time12` expects.
         */
        val all: List<RoutineTemplate> = listOf(
            RoutineTemplate(
                "connection-request-triage",
                "Connection request triage",
                "Reviews pending LinkedIn connection requests against your criteria and accepts the ones that fit.",
                "Review my pending LinkedIn connection requests with the everything connector list_linkedin_invitations tool (direction: received). For each person look at their name, headline and any note they sent.\n\nAccept requests from people who look like customers or peers: founders, sales and revenue leaders, and operators at B2B software companies. Ignore obvious recruiters, lead-generation and outsourcing vendors, and anyone whose note is a pitch. Leave anyone you are unsure about untouched so I can decide.\n\nUse accept_linkedin_invitation and ignore_linkedin_invitation with the invitation ids, in batches. Finish with three short lists: accepted, ignored, and left for me, each with one line on why.",
                mapOf("interval" to "daily", "time" to "08:30"), "users", "#DCE8F0",
            ),
            RoutineTemplate(
                "reddit-lead-sweep",
                "Reddit lead sweep",
                "Every morning, find fresh Reddit posts from people shopping for a tool like yours.",
                "Search Reddit for posts from the last 24 hours where someone is asking for recommendations for a tool to track leads, deals, or customer conversations. Use the everything connector search_reddit_posts tool with a few different phrasings, and check the subreddits where this comes up (r/smallbusiness, r/startups, r/sales, r/Entrepreneur, r/SaaS).\n\nFor each promising post: summarize what they are asking for, include the link, and check whether the author is already in my records with find_records_by_reddit_username.\n\nFinish with a ranked shortlist of the posts worth replying to and a suggested comment for each. Do not post or reply to anything yourself.",
                mapOf("interval" to "daily", "time" to "09:00"), "search", "#DCE8F0",
            ),
            RoutineTemplate(
                "morning-inbox-brief",
                "Morning inbox brief",
                "A digest of what came in overnight and which messages actually need you.",
                "Go through my unified inbox and unread email using the everything connector tools (get_unified_inbox, list_emails). Summarize what arrived since yesterday morning, grouped by sender. Flag the messages that genuinely need a reply from me, and for the three most important ones draft a suggested reply. Do not send anything, and do not mark anything read.",
                mapOf("interval" to "daily", "time" to "08:00"), "mail", "#F5EBC8",
            ),
            RoutineTemplate(
                "reply-chaser",
                "Reply chaser",
                "Surfaces outbound emails that went quiet and drafts the nudge for each.",
                "Find outbound emails I sent 3 or more days ago that never got a reply, using the everything connector email tools. Skip threads where a follow-up is already scheduled or the other side clearly closed the loop.\n\nFor each one worth chasing: who it is, what the thread was about, and a short drafted follow-up in my voice. Do not send anything - leave the drafts for me.",
                mapOf("interval" to "daily", "time" to "09:30"), "zap", "#FBE4D8",
            ),
            RoutineTemplate(
                "monday-pipeline-review",
                "Monday pipeline review",
                "Start the week knowing what moved, what stalled, and the next step per deal.",
                "Review my open deals with the everything connector tools. Summarize: (1) what moved last week, with the change; (2) deals with no activity for 14+ days and why they look stalled; (3) a concrete suggested next step for each open deal. Keep it tight enough to read in two minutes, most urgent first.",
                mapOf("interval" to "weekly", "time" to "09:00", "day_of_week" to 1),
                "chart", "#DCEAD8",
            ),
            RoutineTemplate(
                "website-visitor-briefing",
                "Website visitor briefing",
                "Who showed up on your site yesterday, researched and ranked.",
                "List the companies identified on my website yesterday using the everything connector tools (list_website_visitors, list_website_sessions, get_website_intent). For each new or notably active company: what they looked at, a quick line on who they are, and whether we already have people from that company in my records. End with the two or three best accounts to reach out to and who I'd contact there. Research only - do not send anything.",
                mapOf("interval" to "daily", "time" to "08:30"), "globe", "#D5E5E5",
            ),
            RoutineTemplate(
                "meeting-prep",
                "Meeting prep",
                "A briefing on every external meeting on today’s calendar before the day starts.",
                "Look at my calendar for today with the everything connector tools. For each meeting with external attendees: who they are (pull from my records, and research anyone new), the history we have with them (recent email threads, past meetings, open deals), and three suggested talking points. Skip internal-only meetings. If there are no external meetings today, just say so.",
                mapOf("interval" to "daily", "time" to "07:30"), "users", "#E5E0EE",
            ),
            RoutineTemplate(
                "records-tidy-up",
                "Records tidy-up",
                "A weekly sweep for duplicates and gaps across people and companies.",
                "Sweep my people and companies for hygiene problems using the everything connector tools: likely duplicates, people missing an email or company link, and companies missing a domain. Fix the unambiguous cases (obvious duplicate with one clear survivor, missing company link where the email domain matches an existing company) and list what you fixed. For anything ambiguous, list it with your recommendation instead of acting.",
                mapOf("interval" to "weekly", "time" to "17:00", "day_of_week" to 0),
                "database", "#E5DCC8",
            ),
            RoutineTemplate(
                "x-listening",
                "Listening on X",
                "Daily scan of X conversations in your space, with drafted replies.",
                "Search X for conversations from the last day that are relevant to my product and the problems it solves, using the everything connector search_x_posts tool with a few different angles. Rank the posts worth engaging with, and for each one draft a reply that adds something real (no pitch). Do not post, reply, or like anything yourself - just hand me the drafts.",
                mapOf("interval" to "daily", "time" to "12:00"), "message", "#F5D5CE",
            ),
            RoutineTemplate(
                "task-triage",
                "Task triage",
                "What is overdue, what is due today, and what can wait, sorted before you start.",
                "Pull my open tasks with the everything connector list_tasks tool. Group them into: overdue, due today, and due this week. For each overdue task, say whether it still matters (check the linked person, company or deal for recent activity) and suggest one of: do today, reschedule to a specific date, or drop.\n\nFinish with the three tasks I should do first today and why. Do not complete, reschedule or delete anything yourself - just give me the plan.",
                mapOf("interval" to "daily", "time" to "07:45"), "list", "#DCEAD8",
            ),
            RoutineTemplate(
                "meeting-follow-ups",
                "Meeting follow-ups",
                "Recap emails and action items from yesterday’s calls, drafted and ready to send.",
                "Find the meetings I held yesterday with external attendees using the everything connector list_meetings tool (status: held), and read each one with get_meeting_summary and list_meeting_action_items.\n\nFor each meeting: a two-line summary, the action items that are mine, and a short recap email to the attendees in my voice that confirms next steps. Create a task for each of my action items with add_task, linked to the person or deal, unless a matching task already exists. Do not send the recap emails - leave them as drafts for me.",
                mapOf("interval" to "daily", "time" to "08:15"), "document", "#E5E0EE",
            ),
            RoutineTemplate(
                "sequence-reply-triage",
                "Sequence reply triage",
                "Every reply to your sequences sorted into interested, objection and not now, with answers drafted.",
                "Review replies to my sequences from the last day with the everything connector list_reply_classifications tool, and open each thread for context. Sort them into: interested, has a question or objection, not now, wrong person (with a referral if they gave one), and unsubscribe.\n\nFor interested and question replies, draft a response in my voice that moves to a meeting. For wrong-person replies with a referral, note who to contact instead. Make sure anyone who asked to stop is no longer enrolled, and list them. Do not send anything.",
                mapOf("interval" to "daily", "time" to "10:00"), "filter", "#FBE4D8",
            ),
            RoutineTemplate(
                "sequence-health-check",
                "Sequence health check",
                "A weekly look at bounces, stuck enrollments and which steps actually get replies.",
                "Check every active sequence with the everything connector list_sequences, get_sequence_stats and get_sequence_health tools. Report: bounce rate and any mailbox that looks unhealthy, enrollments that are stuck or erroring, and reply rate per step so I can see which steps work and which do nothing.\n\nEnd with up to three concrete fixes, most impactful first (for example rewrite a dead step, pause a mailbox, or retry stuck enrollments). Do not change any sequence yourself - recommend only.",
                mapOf("interval" to "weekly", "time" to "09:30", "day_of_week" to 1),
                "trending", "#DCE8F0",
            ),
            RoutineTemplate(
                "post-engagers-to-leads",
                "Post engagers to leads",
                "People who liked or commented on your LinkedIn posts this week, filtered to the ones worth a message.",
                "List my LinkedIn posts from the last 7 days with the everything connector list_linkedin_posts tool, then pull who reacted and commented with list_linkedin_post_reactions and list_linkedin_post_comments.\n\nKeep only people who look like buyers for my product (check their headline and company; skip recruiters, vendors and my own teammates). For each one: who they are, how they engaged, whether they are already in my records, and a short personal LinkedIn message that references what they engaged with. Rank the strongest five first. Do not send messages or connection requests yourself.",
                mapOf("interval" to "weekly", "time" to "10:00", "day_of_week" to 5),
                "target", "#F5D5CE",
            ),
            RoutineTemplate(
                "target-account-signals",
                "Target account signals",
                "Hiring, headcount and site visits across your target accounts, so you know who to reach this week.",
                "Go through my target accounts with the everything connector list_my_target_accounts tool. For each one check for new signals from the last week: open roles that suggest they need what I sell (list_linkedin_company_jobs), headcount growth (get_company_employee_growth), and visits to my website (get_company_website_visits).\n\nRank the accounts by how strong and fresh the signals are. For the top five, name the best person to contact there (from my records or list_target_account_people) and suggest an opening line tied to the signal. Research only - do not send anything.",
                mapOf("interval" to "weekly", "time" to "08:30", "day_of_week" to 2),
                "telescope", "#D5E5E5",
            ),
            RoutineTemplate(
                "usage-drop-watch",
                "Usage drop watch",
                "Customers whose product usage fell off this week, caught before they churn.",
                "Compare product usage for my customer companies this week against the previous few weeks using the everything connector list_product_usage_by_company and get_product_usage tools. Flag accounts where usage dropped sharply, went to zero, or where a key user stopped showing up.\n\nFor each flagged account: what changed, the last conversation we had with them (email, meetings, tickets), any open deal or renewal, and a suggested check-in message from me. Most at-risk first. Do not send anything.",
                mapOf("interval" to "weekly", "time" to "09:00", "day_of_week" to 3),
                "chart", "#F5EBC8",
            ),
            RoutineTemplate(
                "unsigned-documents",
                "Unsigned documents",
                "Contracts and order forms still waiting on a signature, with the nudge drafted.",
                "Find documents I sent for signature that are still not fully signed, using the everything connector manage_record tool on the document resource. For each one: what it is, who still has to sign, how long it has been waiting, and the linked deal and its value.\n\nFor anything waiting more than 3 days, draft a short, friendly nudge to the signer in my voice. Do not send reminders or emails yourself - leave the drafts for me. Biggest deals first.",
                mapOf("interval" to "daily", "time" to "11:00"), "document", "#E5DCC8",
            ),
            RoutineTemplate(
                "friday-week-in-review",
                "Friday week in review",
                "What you got done this week, what slipped, and what to line up for Monday.",
                "Summarize my week using the everything connector tools: deals that moved or closed, meetings held, emails and messages sent, tasks completed, and new people added to my records (get_analytics, list_activity, list_tasks). Then list what slipped: tasks still overdue, promised follow-ups not sent, deals that went quiet.\n\nEnd with a short plan for Monday: the three things to do first. Keep the whole thing readable in two minutes.",
                mapOf("interval" to "weekly", "time" to "16:00", "day_of_week" to 5), "book", "#DCEAD8",
            ),
        )
    }
}
