package company.thetool.everything.ui.kit

/// A routable launcher entry: route, name and icon. [navApps] are the product
/// pages; [extras] adds the settings/utility items.
data class NavApp(val href: String, val label: String, val icon: Icon) {
  // Home-card icon: the "tile-" variant of the glyph, falling back to the
  // monochrome glyph when there is none.
  val tileIcon: Icon
    get() = Icon.of("tile-" + icon.rawValue.removePrefix("nav-")) ?: icon

  // Home-card label: the override from [CARD_LABELS] when one exists,
  // otherwise [label].
  val cardLabel: String
    get() = CARD_LABELS[href] ?: label

  companion object {
    /**
     * Keys must equal an href. Only cardLabel changes, so "/secrets" shows "Passwords" on its card
     * but keeps "Passwords & secrets" as its label.
     */
    private val CARD_LABELS = mapOf(
      "/skills" to "Skills",
      "/social" to "Social",
      "/secrets" to "Passwords",
    )

    val navApps: List<NavApp> = listOf(
      NavApp("/home", "Brief", Icon.navHome),
      NavApp("/overview", "Overview", Icon.navOverview),
      NavApp("/contracts", "Contracts", Icon.navContracts),
      NavApp("/templates", "Templates", Icon.navTemplates),
      NavApp("/frameworks", "Frameworks", Icon.navFrameworks),
      NavApp("/docs", "Docs", Icon.navDocs),
      NavApp("/forms", "Forms", Icon.navForms),
      NavApp("/products", "Products", Icon.navProducts),

      NavApp("/people", "People", Icon.navPeople),
      NavApp("/companies", "Companies", Icon.navCompanies),
      NavApp("/deals", "Deals", Icon.navDeals),
      NavApp("/tickets", "Tickets", Icon.navTickets),
      NavApp("/customers", "Customers", Icon.navCustomers),
      NavApp("/partners", "Partners", Icon.navPartners),
      NavApp("/plans", "Plans", Icon.navPlans),
      NavApp("/sequences", "Sequences", Icon.navSequences),
      NavApp("/workflows", "Workflows", Icon.navWorkflows),
      NavApp("/skills", "Agent Skills", Icon.navSkills),
      NavApp("/routines", "Routines", Icon.navRoutines),
      NavApp("/jobs", "Job Board", Icon.navJobs),
      NavApp("/prospect", "Prospect", Icon.navProspect),
      NavApp("/social", "Social selling", Icon.navSocial),

      NavApp("/tasks", "To-do", Icon.navTasks),
      NavApp("/calendar", "Meetings", Icon.navCalendar),
      NavApp("/videos", "Media", Icon.navVideos),
      NavApp("/inbox", "Inbox", Icon.navInbox),
      NavApp("/messaging", "Messaging", Icon.navMessaging),
      NavApp("/website-visitors", "Website", Icon.navWebsiteVisitors),
      NavApp("/links", "Links", Icon.navLinks),
      NavApp("/calls", "Calls", Icon.navCalls),
      NavApp("/targeting", "Targeting", Icon.navTargeting),

      NavApp("/goals", "Goals", Icon.navGoals),
      NavApp("/reports", "Reports", Icon.navReports),
      NavApp("/finance", "Finance", Icon.navFinance),
    )

    // Settings, tutorials and secrets — global utilities, kept apart from
    // the product pages.
    val extras: List<NavApp> = listOf(
      NavApp("/settings", "Settings", Icon.navSettings),
      NavApp("/tutorials", "Tutorials", Icon.navTutorials),
      NavApp("/secrets", "Passwords & secrets", Icon.navSecrets),
    )

    /**
     * associateBy keeps the last entry for a repeated href, so an extra sharing a route with a
     * product page would win.
     */
    val byHref: Map<String, NavApp> = (navApps + extras).associateBy { it.href }

    /// Resolve an arbitrary route to its launcher entry, ignoring any query or
    /// fragment. Exact match walks the catalogue + extras; any deeper route
    /// (e.g. `/contracts/acme`, `/overview/subscriptions/foo`) matches on its
    /// first path segment.
    fun find(href: String): NavApp? {
      // Strips the query and then the fragment, so "/docs?x=1#top" becomes "/docs".
      val clean = href.substringBefore('?').substringBefore('#')
      byHref[clean]?.let { return it }
      // Empty segments from leading, trailing or doubled slashes are dropped.
      val parts = clean.split('/').filter { it.isNotEmpty() }
      // A lone segment that matched nothing above, such as "/nope", returns null rather than
      // falling back; "/" and "" give no segments and also return null.
      if (parts.size <= 1) return null
      // For example, "/contracts/acme" looks up "/contracts". An unknown first segment returns
      // null.
      return byHref["/" + parts[0]]
    }
  }
}
