/*
 * Fetches the plan's newest access token that has not been revoked, as at most one row.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db

internal suspend fun loadAccessTokens(m: PlanModel) = rows(
    Db.from("plan_access_tokens")
        .select("token")
        .eq("plan_id", m.id).isNull("revoked_at")
        .order("created_at", false).limit(1),
)
