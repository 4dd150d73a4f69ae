package company.thetool.everything.features.settings

/** The bundled help content: the guides library and the screen walkthroughs, as JSON. */
internal object TutorialsData {
    val library: String = """
{
  "paintings": [],
  "stages": [
    {"id": "start", "label": "Getting started"},
    {"id": "sell", "label": "Selling"},
    {"id": "support", "label": "Supporting customers"}
  ],
  "tours": [
    {"id": "inbox", "name": "Inbox", "summary": "Read and answer mail, chats and messages in one list.", "area": "Inbox", "steps": 3},
    {"id": "settings", "name": "Settings", "summary": "Find every setting from the search field.", "area": "Settings", "steps": 2}
  ],
  "guides": [
    {
      "slug": "first-steps", "title": "First steps", "summary": "Set up your profile, invite your team and connect your mailbox.",
      "category": "Basics", "stage": "start", "keywords": ["setup", "profile", "invite"], "related": ["connect-mailbox"],
      "body": [
        {"kind": "lead", "text": "A workspace is ready in a few minutes."},
        {"kind": "steps", "items": ["Fill in your profile.", "Invite your team from Settings, Team.", "Connect your mailbox from Settings, Integrations."]},
        {"kind": "cta", "href": "/settings?tab=team", "label": "Invite your team"}
      ]
    },
    {
      "slug": "connect-mailbox", "title": "Connect your mailbox", "summary": "Send and receive mail from the app.",
      "category": "Mail", "stage": "start", "keywords": ["gmail", "outlook", "mail"], "related": ["first-steps"],
      "body": [
        {"kind": "text", "text": "Gmail and Outlook mailboxes connect with a sign-in; nothing to configure."},
        {"kind": "note", "title": "Shared mailboxes", "text": "A support mailbox is connected from Settings, Support."},
        {"kind": "cta", "href": "/settings?tab=integrations", "label": "Open integrations"}
      ]
    },
    {
      "slug": "support-tickets", "title": "Support tickets", "summary": "Turn customer mail and chats into tickets with an SLA.",
      "category": "Support", "stage": "support", "keywords": ["tickets", "sla", "support"], "related": [],
      "body": [
        {"kind": "heading", "text": "Where tickets come from"},
        {"kind": "bullets", "items": ["Mail to your support inbox.", "Website chats on a Support channel.", "Tickets you create by hand."]},
        {"kind": "faq", "items": [{"q": "Can a ticket have no customer?", "a": "Yes; link a company or person later."}]},
        {"kind": "cta", "href": "/tickets", "label": "Open tickets"}
      ]
    }
  ]
}
"""

    val walkthroughs: String = """
[
  {"id": "settings", "href": "/settings", "steps": [{"title": "Search", "blurb": "Type what you look for."}, {"title": null, "blurb": "Tap a tab to open it."}]}
]
"""
}
