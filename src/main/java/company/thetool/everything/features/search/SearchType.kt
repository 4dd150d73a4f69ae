package company.thetool.everything.features.search

import company.thetool.everything.ui.kit.Icon

/**
 * One entry per source the search can return, with the label, category and icon we render for
 * it. A type missing here falls back to its own capitalized name with the "all" category, so an
 * unknown source still shows up.
 */
data class SearchType(val label: String, val category: String, val icon: Icon) {
    companion object {
        // Stable index per type id, used as the type tiebreak; a type absent from the list ranks
        // after every known one.
        val order: List<String> = listOf(
            // People outrank Deals so a person wins a tie against a deal.
            "contact", "deal", "customer",
            "company", "email", "whatsapp_message", "linkedin_message", "message",
            "community", "call", "ticket", "doc", "comment", "document", "purchase_order", "form",
            "template", "email_template", "product", "sequence", "workflow", "task", "plan",
            "plan_template", "skill", "meeting", "video", "recording", "tutorial", "social_post",
            "goal", "job", "resume", "icp_company", "icp_persona", "vendor", "receipt", "income",
            "visitor",
        )

        /**
         * Several ids share one category, and "video" and "recording" share a label too. This lets
         * the UI group related sources under one heading.
         */
        val registry: Map<String, SearchType> = buildMap {
            put("contact", SearchType("People", "people", Icon.navPeople))
            put("deal", SearchType("Deals", "deals", Icon.navDeals))
            put("customer", SearchType("Customers", "companies", Icon.navCustomers))
            put("company", SearchType("Companies", "companies", Icon.navCompanies))
            put("email", SearchType("Emails", "emails", Icon.mail))
            put("whatsapp_message", SearchType("WhatsApp", "conversations", Icon.navMessaging))
            put("linkedin_message", SearchType("LinkedIn", "conversations", Icon.navMessaging))
            put("message", SearchType("Conversations", "conversations", Icon.navMessaging))
            put("community", SearchType("Messaging", "messaging", Icon.navMessaging))
            put("call", SearchType("Calls", "calls", Icon.phone))
            put("ticket", SearchType("Tickets", "tickets", Icon.navTickets))
            put("doc", SearchType("Docs", "docs", Icon.navDocs))
            put("comment", SearchType("Comments", "docs", Icon.message))
            put("document", SearchType("Contracts", "contracts", Icon.navContracts))
            put("purchase_order", SearchType("Orders & invoices", "finance", Icon.navFinance))
            put("form", SearchType("Forms", "forms", Icon.navForms))
            put("template", SearchType("Templates", "templates", Icon.navTemplates))
            put("email_template", SearchType("Message templates", "templates", Icon.mail))
            put("product", SearchType("Products", "products", Icon.navProducts))
            put("sequence", SearchType("Sequences", "sequences", Icon.navSequences))
            put("workflow", SearchType("Workflows", "workflows", Icon.navWorkflows))
            put("task", SearchType("Tasks", "tasks", Icon.navTasks))
            put("plan", SearchType("Plans", "plans", Icon.navPlans))
            put("plan_template", SearchType("Plan templates", "plans", Icon.navPlans))
            put("skill", SearchType("Skills", "skills", Icon.sparkles))
            put("meeting", SearchType("Meetings", "meetings", Icon.calendar))
            put("video", SearchType("Videos", "videos", Icon.navVideos))
            put("recording", SearchType("Videos", "videos", Icon.navVideos))
            put("tutorial", SearchType("Tutorials", "help", Icon.navTutorials))
            put("social_post", SearchType("Social posts", "social", Icon.navSocial))
            put("goal", SearchType("Goals", "goals", Icon.navGoals))
            put("job", SearchType("Jobs", "jobs", Icon.navJobs))
            put("resume", SearchType("Resumes", "jobs", Icon.file))
            put("icp_company", SearchType("ICP - Companies", "icp", Icon.navTargeting))
            put("icp_persona", SearchType("ICP - Personas", "icp", Icon.navTargeting))
            put("vendor", SearchType("Vendors", "finance", Icon.navFinance))
            put("receipt", SearchType("Receipts", "finance", Icon.navFinance))
            put("income", SearchType("Income", "finance", Icon.navFinance))
            put("visitor", SearchType("Website visitors", "website", Icon.globe))
        }

        /**
         * The everyday-noun tier, ranked ahead of every other type. Order matters — the index is
         * the priority, so People come first.
         */
        val primary = listOf("contact", "deal", "meeting", "company", "customer")

        /**
         * Message-like types. They rank after every other type and never get a tier better
         * than 3.
         */
        val tail = setOf("email", "whatsapp_message", "linkedin_message", "message",
                         "community", "call", "comment")

        fun of(type: String): SearchType {
            val known = registry[type]
            if (known != null) return known
            var label = type
            if (label.isNotEmpty()) {
                // This guard prevents indexing an empty id. Only the first character is
                // uppercased, so "foo_bar" becomes "Foo_bar".
                label = label[0].toString().uppercase() + label.substring(1)
            }
            return SearchType(label, "all", Icon.file)
        }

        /** Stable index for a type; unknown types sort last. */
        private fun rank(type: String): Int {
            val i = order.indexOf(type)
            return if (i < 0) order.size else i
        }

        /** Full placement rank — primary types first, then the rest by [order], tail types last. */
        fun priority(type: String): Int {
            // Primary types return their primary index (0..4) before the order index is consulted.
            // This means "meeting" beats "customer" even though order lists it much later.
            val p = primary.indexOf(type)
            if (p >= 0) return p
            // Tail types are pushed past primary.size + order.size, so every tail type sorts after
            // every other type, even an unknown one. With 5 primary and 39 ordered ids, "ticket"
            // gets 5 + 10 = 15, an unknown type gets 5 + 39 = 44, and "email" gets 5 + 39 + 4 =
            // 48.
            return (if (tail.contains(type)) primary.size + order.size else primary.size) + rank(type)
        }

        /** Ranking words: split on whitespace and common punctuation. */
        private fun words(text: String): List<String> =
            text.lowercase().split(Regex("[\\s,.\\-_/@()]+")).filter { it.isNotEmpty() }

        /**
         * 0 exact title, 1 title prefix, 1.75 title prefix ending mid-word ("con" -> Contacts),
         * 2 every query word starts a title word, 3 the same with the secondary words added,
         * 4 no match. An empty query is 4.
         */
        fun tier(query: String, title: String, secondary: String = ""): Double {
            // Both sides are trimmed and lowercased, so case and outer spaces never change the
            // tier.
            val q = query.trim().lowercase()
            if (q.isEmpty()) return 4.0
            val t = title.trim().lowercase()
            if (t == q) return 0.0
            if (t.startsWith(q)) {
                val next = t.getOrNull(q.length)
                // Reaching this branch means the title is longer than the query, so next is never
                // null here. "con" against "contacts" stops before a letter and scores 1.75.
                // "acme" against "acme corp" stops before a space and scores 1. Either way it
                // still beats a word-prefix match at 2.
                return if (next != null && next.isLetterOrDigit()) 1.75 else 1.0
            }
            // Query words split on whitespace only, while title words also split on punctuation. A
            // query like "j.s" stays one word and cannot match the separate parts of a title.
            val qWords = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (startsWords(qWords, t)) return 2.0
            // Subtitle and company words may complete the match.
            if (secondary.isNotEmpty() && startsWords(qWords, "$t $secondary")) return 3.0
            return 4.0
        }

        /** Every query word starts some title word. */
        private fun startsWords(qWords: List<String>, title: String): Boolean {
            val tWords = words(title)
            return qWords.all { qw -> tWords.any { tw -> tw.startsWith(qw) } }
        }

        /** Subtitle, company name and company domain of a row, space-joined. */
        private fun secondary(r: SearchResult): String =
            listOf(r.subtitle ?: "", r.companyName ?: "", r.companyDomain ?: "").joinToString(" ")

        fun tierOf(r: SearchResult, query: String): Double {
            // A tail row can still reach 3, so an exact email subject match ranks ahead of a
            // non-match at 4.
            val base = tier(query, r.title, secondary(r))
            // Tail types never rank better than tier 3.
            return if (tail.contains(r.type)) maxOf(3.0, base) else base
        }

        /**
         * Stable order: match tier, then recently opened first, then type priority, then the
         * original position as the final tiebreak.
         */
        fun ordered(results: List<SearchResult>, query: String): List<SearchResult> {
            val recent = SearchRecents.load().map { "${it.type}-${it.id}" }.toSet()
            // Pairing each result with its input index makes the last key unique, so equal results
            // keep their original order.
            return results.withIndex().sortedWith(
                compareBy(
                    { tierOf(it.value, query) },
                    { if (recent.contains(it.value.id)) 0 else 1 },
                    { priority(it.value.type) },
                    { it.index },
                ),
            ).map { it.value }
        }

        /** Best tier among primary-type results; 4.0 when there are none. */
        fun bestPrimaryTier(results: List<SearchResult>, query: String): Double =
            results.filter { primary.contains(it.type) }.minOfOrNull { tierOf(it, query) } ?: 4.0
    }
}
