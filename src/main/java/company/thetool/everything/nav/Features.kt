/*
 * Turns an href into a screen by asking the registered features in a fixed order. Resolution makes
 * up to two passes: first the href as given, then its bare path. The second pass runs only when
 * the href had a query or a fragment, and had no `web=1` parameter. A feature listed earlier
 * shadows any later feature that claims the same route. Null means neither pass found an owner.
 */
package company.thetool.everything.nav

import company.thetool.everything.features.account.AccountFeature
import company.thetool.everything.features.agent.AgentFeature
import company.thetool.everything.features.automation.AutomationFeature
import company.thetool.everything.features.brief.BriefFeature
import company.thetool.everything.features.calls.CallsFeature
import company.thetool.everything.features.contracts.ContractsFeature
import company.thetool.everything.features.deals.DealsFeature
import company.thetool.everything.features.docs.DocsFeature
import company.thetool.everything.features.finance.FinanceFeature
import company.thetool.everything.features.growth.GrowthFeature
import company.thetool.everything.features.inbox.InboxFeature
import company.thetool.everything.features.insights.InsightsFeature
import company.thetool.everything.features.linkedin.LinkedInFeature
import company.thetool.everything.features.media.MediaFeature
import company.thetool.everything.features.meetings.MeetingsFeature
import company.thetool.everything.features.messaging.MessagingFeature
import company.thetool.everything.features.records.RecordsFeature
import company.thetool.everything.features.search.SearchFeature
import company.thetool.everything.features.sequences.SequencesFeature
import company.thetool.everything.features.settings.SettingsFeature
import company.thetool.everything.features.social.SocialFeature
import company.thetool.everything.features.support.SupportFeature
import company.thetool.everything.features.tasks.TasksFeature

/**
 * The composed feature registry — the place every feature is enumerated.
 * Routes resolve through [screen].
 */
object Features {

    /**
     * Order matters here, because screen() asks features from top to bottom. Moving an entry can
     * change which feature claims a shared route.
     */
    val all: List<Feature> = listOf(
        LinkedInFeature,
        BriefFeature,
        InboxFeature,
        MessagingFeature,
        SocialFeature,
        RecordsFeature,
        DealsFeature,
        TasksFeature,
        AgentFeature,
        InsightsFeature,
        MeetingsFeature,
        DocsFeature,
        MediaFeature,
        ContractsFeature,
        SequencesFeature,
        AutomationFeature,
        FinanceFeature,
        SettingsFeature,
        SupportFeature,
        GrowthFeature,
        CallsFeature,
        SearchFeature,
        AccountFeature,
    )

    /** First feature that owns [href] wins, in registry order. */
    fun screen(href: Href): Screen? {
        // The loop stops at the first non-null screen, so later features are never asked about
        // this href.
        for (feature in all) feature.screen(href)?.let { return it }
        // If the full href (with a query or fragment) matched nothing, retry
        // with the bare path.
        // `?web=1` asks for the web page, so it gets no bare-path retry.
        if ((href.query.isNotEmpty() || href.fragment != null) && href.param("web") != "1") {
            // This href is built from href.path alone, without the query or fragment the first
            // pass carried.
            val bare = Href(href.path)
            // The retry uses the same registry order as the first pass.
            for (feature in all) feature.screen(bare)?.let { return it }
        }
        // The result is null when no feature matched either pass, or when an href with `?web=1`
        // matched nothing as given.
        return null
    }
}
