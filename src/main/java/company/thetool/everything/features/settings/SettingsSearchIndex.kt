/*
 * Holds a fixed, in-memory list of settings search entries and ranks them against a free-text
 * query. The list is built once, when the object is first used, through the private helper that
 * fills in default fields. `search` breaks the query into lowercase tokens, drops admin-only
 * entries for non-admins, and scores every remaining entry with `score`. It then keeps the
 * positive scores, sorts them, and cuts the list to a limit. Nothing mutable is shared, so calls
 * need no particular order.
 */
package company.thetool.everything.features.settings

/**
 * Static, searchable index of the settings sections and of individual
 * controls within them. Entries are matched by label, tab label,
 * description and keywords. Section-level entries have no [hash]; the
 * others carry the anchor of their control within the tab.
 */
object SettingsSearchIndex {

  /**
   * Passes its arguments straight to the `SettingsSearchEntry` constructor. By default `hash` is
   * null, which makes a section-level entry that gets the +3 bonus in `score`, and `adminOnly` is
   * false. `tabLabel` is given separately from `tab` and is never derived from it: the Team tab,
   * for example, is labelled "Users".
   */
  private fun entry(
    tab: SettingsTab,
    tabLabel: String,
    label: String,
    description: String,
    keywords: List<String>,
    hash: String? = null,
    adminOnly: Boolean = false,
  ) = SettingsSearchEntry(
    tab = tab,
    tabLabel = tabLabel,
    label = label,
    description = description,
    hash = hash,
    keywords = keywords,
    adminOnly = adminOnly,
  )

  /**
   * Insertion order only matters between entries that tie on both score and label, because
   * `search` uses a stable sort. Grouping by the comments below is just for reading.
   */
  val entries: List<SettingsSearchEntry> = buildList {
    // Profile
    add(entry(SettingsTab.Profile, "Profile", "Profile",
      "Your name, email, phone, headline and photo.",
      listOf("account", "avatar", "nickname", "bio", "about", "linkedin sync", "me")))
    add(entry(SettingsTab.Profile, "Profile", "Mail signatures",
      "Signatures used when you send email.",
      listOf("signature", "sign off", "footer"), hash = "signatures"))
    // A query of "delete" gives this entry a label-prefix hit worth 50. "Erase" only reaches it
    // through a keyword, worth 15.
    add(entry(SettingsTab.Profile, "Profile", "Delete account",
      "Permanently delete your account.",
      listOf("remove account", "close account", "erase"), hash = "delete-account"))

    // Notifications
    add(entry(SettingsTab.Notifications, "Notifications", "Notifications",
      "Choose what alerts you, and where.",
      listOf("alerts", "bell", "toast", "sound", "email me")))
    add(entry(SettingsTab.Notifications, "Notifications", "Push on this device",
      "Get alerts when Everything is closed.",
      listOf("push", "browser notifications", "mobile"), hash = "push-device"))

    // Workspace
    add(entry(SettingsTab.Workspace, "Workspace", "Workspace",
      "Workspace name, logo and defaults.",
      listOf("company", "organization", "logo", "name")))
    add(entry(SettingsTab.Workspace, "Workspace", "Currency",
      "Default currency for deals and invoices.",
      listOf("money", "usd", "ils", "eur"), hash = "currency"))
    add(entry(SettingsTab.Workspace, "Workspace", "Brand color",
      "Accent color used across the workspace.",
      listOf("theme", "accent", "colour"), hash = "brand-color"))
    add(entry(SettingsTab.Workspace, "Workspace", "Task cleanup",
      "Auto-clear completed tasks.",
      listOf("tasks", "archive", "housekeeping"), hash = "task-cleanup"))
    add(entry(SettingsTab.Workspace, "Workspace", "Send limits",
      "Daily email and per-domain sending caps.",
      listOf("daily email limit", "throttle", "per domain", "sending"), hash = "send-limits"))
    // A query of "footer" ranks this entry at 30, because "footer" is a substring of its label.
    // Mail signatures gets 15, because "footer" is only one of its keywords.
    add(entry(SettingsTab.Workspace, "Workspace", "Unsubscribe footer",
      "Wording of the opt-out line on outbound mail.",
      listOf("opt out", "compliance", "footer"), hash = "unsubscribe-footer"))
    add(entry(SettingsTab.Workspace, "Workspace", "Out of office",
      "How long to wait after an auto-reply.",
      listOf("ooo", "auto reply", "vacation"), hash = "out-of-office"))
    add(entry(SettingsTab.Workspace, "Workspace", "Entities",
      "Legal entities that issue documents.",
      listOf("legal entity", "billing entity", "company details"), hash = "entities"))
    add(entry(SettingsTab.Workspace, "Workspace", "Meeting notes template",
      "Default structure for meeting notes.",
      listOf("meetings", "notes", "template"), hash = "meeting-notes-template"))
    add(entry(SettingsTab.Workspace, "Workspace", "Status colors",
      "Colors for record statuses.",
      listOf("statuses", "colours", "records"), hash = "status-colors"))

    // Team
    add(entry(SettingsTab.Team, "Users", "Users",
      "Invite teammates and manage roles.",
      listOf("team", "members", "seats", "invite", "roles")))

    // Permissions (admin only)
    add(entry(SettingsTab.Permissions, "Permissions", "Permissions",
      "Permission profiles and per-member overrides.",
      listOf("access", "roles", "profiles", "restrict", "grants"), adminOnly = true))

    // Integrations
    add(entry(SettingsTab.Integrations, "Integrations", "Integrations",
      "Connect external services.",
      listOf("connect", "apps", "oauth")))
    add(entry(SettingsTab.Integrations, "Integrations", "Gmail",
      "Send, receive and track email tied to your contacts.",
      listOf("google", "mail", "mailbox", "inbox"), hash = "gmail"))
    add(entry(SettingsTab.Integrations, "Integrations", "Outlook / Microsoft 365",
      "Sync Outlook mail and calendar alongside Gmail.",
      listOf("microsoft", "office", "exchange", "mail"), hash = "outlook"))
    add(entry(SettingsTab.Integrations, "Integrations", "Stripe",
      "Sync products, subscriptions and payments.",
      listOf("payments", "finance", "subscriptions"), hash = "stripe"))
    add(entry(SettingsTab.Integrations, "Integrations", "Green Invoice",
      "Sync invoices and income records.",
      listOf("invoices", "income", "finance", "israel"), hash = "green-invoice"))
    add(entry(SettingsTab.Integrations, "Integrations", "WhatsApp",
      "Message contacts over WhatsApp.",
      listOf("messaging", "chat"), hash = "whatsapp"))
    add(entry(SettingsTab.Integrations, "Integrations", "iMessage / SMS",
      "Sync and send iMessages through your paired Mac.",
      listOf("apple", "texts", "mac", "sms"), hash = "imessage"))
    // This entry sits among the Integrations entries but points at the Workspace tab. Its `tab`
    // and `tabLabel` decide where it leads, not its position in the list.
    add(entry(SettingsTab.Workspace, "Workspace", "Business registration",
      "Register your business once for US SMS (10DLC) and SHAKEN/STIR call attestation.",
      listOf("a2p", "twilio", "registration", "compliance", "sms", "10dlc", "shaken", "stir", "business profile"),
      hash = "business-registration"))
    add(entry(SettingsTab.Integrations, "Integrations", "Slack",
      "Connect channels and mirror threads to contacts.",
      listOf("messaging", "channels"), hash = "slack"))
    add(entry(SettingsTab.Integrations, "Integrations", "LinkedIn",
      "Sync your profile, messages and posts.",
      listOf("sales", "social", "extension"), hash = "linkedin"))
    // A query of "x" gives this entry 100, since the lowercased label equals the token. Any
    // haystack that merely contains the letter also matches: Outlook gets 15 through the keyword
    // "exchange".
    add(entry(SettingsTab.Integrations, "Integrations", "X",
      "Sync your DMs, posts and profile.",
      listOf("twitter", "social"), hash = "x"))
    add(entry(SettingsTab.Integrations, "Integrations", "Reddit",
      "Track subreddits, post, comment and vote.",
      listOf("social", "subreddit"), hash = "reddit"))
    add(entry(SettingsTab.Integrations, "Integrations", "Google Ads",
      "Pull campaign spend and performance into reports.",
      listOf("marketing", "ppc", "campaigns", "spend"), hash = "google-ads"))
    // The anchor "claude" differs from the label, so a query of "mcp" finds this entry by its
    // exact label (100) and still leads to the "claude" anchor. The token "ai" gives it only 15
    // here, through a keyword. Gmail gets 30 for "ai", because "gmail" contains it as a label
    // substring.
    add(entry(SettingsTab.Integrations, "Integrations", "MCP",
      "Let ChatGPT, Cursor or another agent reach into Everything.",
      listOf("ai", "anthropic", "claude", "chatgpt", "openai", "cursor", "connector"), hash = "claude"))
    add(entry(SettingsTab.Integrations, "Integrations", "Agent Harness",
      "Choose which harness the assistant runs on: Claude Code, Codex or Cursor.",
      listOf("ai", "cli", "codex", "cursor", "agent", "assistant"), hash = "agent"))
    add(entry(SettingsTab.Integrations, "Integrations", "Spotify",
      "Control playback from the sidebar.",
      listOf("music", "player"), hash = "spotify"))
    add(entry(SettingsTab.Integrations, "Integrations", "Everything desktop app",
      "Mac and Windows app for assistant, dictation and recording.",
      listOf("mac", "windows", "download", "helper"), hash = "mac-app"))

    // Apps
    add(entry(SettingsTab.Apps, "Apps", "Apps", "Built-in and custom messaging apps.",
      listOf("messaging apps", "capabilities", "custom app")))

    // Custom domains
    add(entry(SettingsTab.CustomDomains, "Custom domains", "Custom domains",
      "Serve documents and links from your own domain.",
      listOf("dns", "cname", "domain", "branding", "links")))

    // Website chat
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Website chat",
      "Live chat widget for your site.",
      listOf("chat widget", "live chat", "visitors")))
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Slack destination",
      "Where chats land in Slack.",
      listOf("slack channel", "routing"), hash = "chat-slack-destination"))
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Install snippet",
      "Script tag to embed the chat widget.",
      listOf("embed", "script", "code"), hash = "chat-install-snippet"))
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Channels & routing",
      "Chat channels and who they route to.",
      listOf("routing", "assignment", "channels"), hash = "chat-channels"))
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Working hours",
      "When chat is staffed, and the offline message.",
      listOf("hours", "timezone", "offline message"), hash = "chat-working-hours"))
    add(entry(SettingsTab.WebsiteChat, "Website chat", "Display",
      "Brand name, accent colors, welcome message and icon.",
      listOf("appearance", "colors", "welcome", "shape", "icon"), hash = "chat-display"))

    // Support
    add(entry(SettingsTab.Support, "Support", "Support",
      "Tickets, inbox and SLA settings.",
      listOf("tickets", "helpdesk", "service")))
    add(entry(SettingsTab.Support, "Support", "Ticket workflow",
      "Create tickets automatically from inbound mail.",
      listOf("auto create", "tickets"), hash = "ticket-workflow"))
    add(entry(SettingsTab.Support, "Support", "Support inbox",
      "Mailbox tickets come from, and the default assignee.",
      listOf("mailbox", "assignee", "inbox"), hash = "support-inbox"))
    add(entry(SettingsTab.Support, "Support", "Categories & SLA",
      "Ticket categories and response targets.",
      listOf("sla", "categories", "priority"), hash = "categories-sla"))
    add(entry(SettingsTab.Support, "Support", "Stale-ticket alerts",
      "Slack channel and email for aging tickets.",
      listOf("alerts", "stale", "slack", "reminder"), hash = "stale-alerts"))

    // Calls
    add(entry(SettingsTab.Calls, "Calls", "Calls",
      "Dialer behavior, dispositions and purposes.",
      listOf("dialer", "phone", "twilio")))
    add(entry(SettingsTab.Calls, "Calls", "Dialer behavior",
      "How the dialer moves through a list.",
      listOf("dialer", "auto dial"), hash = "dialer-behavior"))
    add(entry(SettingsTab.Calls, "Calls", "Pre-recorded messages",
      "Voicemail drops you can leave in one click.",
      listOf("voicemail", "drop", "recording"), hash = "pre-recorded-messages"))
    add(entry(SettingsTab.Calls, "Calls", "Call dispositions",
      "Outcomes you can log after a call.",
      listOf("outcome", "disposition", "no answer"), hash = "call-dispositions"))
    add(entry(SettingsTab.Calls, "Calls", "Call purposes",
      "Reasons a call was placed.",
      listOf("purpose", "reason"), hash = "call-purposes"))
    add(entry(SettingsTab.Calls, "Calls", "Auto-select by outcome",
      "Pick a disposition automatically from the outcome.",
      listOf("workflow", "outcome"), hash = "auto-select-outcome"))

    // Tasks
    add(entry(SettingsTab.Tasks, "Tasks", "Automatic tasks",
      "Let the app put work on your Tasks page.",
      listOf("to-do", "todo", "auto create", "automation"), hash = "automatic-tasks"))
    // Every Tasks entry carries a hash, so the Tasks tab has no section-level entry and none of
    // its entries gets the +3 bonus.
    add(entry(SettingsTab.Tasks, "Tasks", "Tasks from your daily brief",
      "Brief to-dos become tasks and stay current.",
      listOf("brief", "daily brief", "home", "to-do"), hash = "tasks-from-brief"))
    // Multi-word keywords such as "call notes" still match single tokens, because keyword matching
    // is by substring. A query of "call notes" scores this entry 30 + 30 = 60 through its label.
    // Calls gets 0 for the same query, because "notes" is missing from its haystack.
    add(entry(SettingsTab.Tasks, "Tasks", "Tasks from call notes",
      "Action items from meetings and calls become tasks.",
      listOf(
        "note taker", "notetaker", "meeting", "recording", "action items", "call notes",
        "transcript",
      ), hash = "tasks-from-calls"))

    // Enrichment
    add(entry(SettingsTab.Enrichment, "Enrichment", "Phone enrichment",
      "Find and verify phone numbers, and set limits.",
      listOf(
        "enrichment", "phone numbers", "credits", "limits", "verify",
        "waterfall",
      )))

    // Website tracking
    add(entry(SettingsTab.WebsiteTracking, "Website tracking", "Website tracking",
      "See which contacts visit your site.",
      listOf("analytics", "visitors", "intent", "pixel")))
    add(entry(SettingsTab.WebsiteTracking, "Website tracking", "Tracking snippet",
      "Script tag to install on your site.",
      listOf("embed", "script", "pixel", "code"), hash = "tracking-snippet"))
    add(entry(SettingsTab.WebsiteTracking, "Website tracking", "Identify visitors",
      "Tie sessions to known people.",
      listOf("identify", "deanonymize", "visitors"), hash = "identify-visitors"))
    add(entry(SettingsTab.WebsiteTracking, "Website tracking", "Origin allowlist",
      "Domains allowed to send tracking events.",
      listOf("allowlist", "origins", "domains", "cors"), hash = "origin-allowlist"))

    // Forms
    add(entry(SettingsTab.Forms, "Forms", "Forms",
      "Public forms that create records on submit.",
      listOf("form builder", "lead capture", "submissions")))
  }

  /**
   * Lowercased tokens must ALL appear somewhere in the haystack, so a query
   * narrows monotonically (adding a word never widens the results); 0 means
   * no match. Otherwise each token adds: exact label > label prefix > label
   * substring > keyword match > elsewhere.
   */
  fun score(entry: SettingsSearchEntry, tokens: List<String>): Int {
    // Tokens are compared as given and never lowercased here. Callers must pass lowercase tokens,
    // or any token with uppercase letters will never be found in the lowercased haystack.
    val label = entry.label.lowercase()
    // Every field is joined with single spaces. A token that contains no whitespace, which is all
    // `search` ever produces, can only match inside one field, never across two.
    val haystack = (listOf(entry.label, entry.tabLabel, entry.description.orEmpty()) + entry.keywords)
      .joinToString(" ").lowercase()
    // An empty token list passes this check. `score` then returns 3 for section-level entries and
    // 0 for the others, which is why `search` returns early on an empty token list.
    if (!tokens.all { haystack.contains(it) }) return 0
    var score = 0
    // Each token is scored on its own and the results are added, so a label that matches two
    // tokens collects both amounts.
    for (token in tokens) {
      // Only the first matching tier counts for each token. For "slack", the Slack integration
      // scores 100 (exact label), Slack destination 50 (label prefix), and Stale-ticket alerts 15
      // (keyword).
      score += when {
        label == token -> 100
        label.startsWith(token) -> 50
        // Substring matching also catches fragments: "ai" hits the label "gmail" for 30.
        label.contains(token) -> 30
        // Keywords are lowercased again on every check. The final 5 covers a token that appears
        // only in the tab label or the description.
        entry.keywords.any { it.lowercase().contains(token) } -> 15
        else -> 5
      }
    }
    // Section-level entries (no hash) rank above control entries with the same score.
    if (entry.hash == null) score += 3
    // At most 100 per token plus 3, so a two-token query can reach 203.
    return score
  }

  /**
   * Returns the best-scoring entries for [query], at most [limit] of them.
   * Admin-only entries are hidden from non-admins.
   */
  fun search(query: String, isAdmin: Boolean, limit: Int = 12): List<SettingsSearchEntry> {
    // Splitting on runs of whitespace leaves an empty string when the query has leading
    // whitespace, and the filter removes it. Punctuation stays part of a token: "sla," has to
    // appear with its comma to match.
    val tokens = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // A blank or whitespace-only query returns nothing rather than every entry.
    if (tokens.isEmpty()) return emptyList()
    // Admin-only entries are removed before scoring, so non-admins never see them, whatever they
    // score. Results are sorted by score from high to low, and ties are broken by label in
    // case-sensitive ascending string order. `take` throws for a negative `limit`, and `take(0)`
    // returns an empty list.
    return entries
      .filter { isAdmin || !it.adminOnly }
      .map { it to score(it, tokens) }
      .filter { it.second > 0 }
      .sortedWith(compareByDescending<Pair<SettingsSearchEntry, Int>> { it.second }.thenBy { it.first.label })
      .take(limit)
      .map { it.first }
  }
}
