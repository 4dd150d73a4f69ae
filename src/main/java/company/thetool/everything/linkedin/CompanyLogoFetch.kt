package company.thetool.everything.linkedin

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Run the logo lookups concurrently + yield the non-null results.
 * Backs the logo fetch in [LinkedInProfileDetail.attachCompanyLogos].
 */
internal suspend fun companyLogoFetch(
    limited: List<String>,
    io: LinkedInIO,
): List<Triple<String, LinkedInProfileDetail.Info, String?>> =
    coroutineScope { limited.map { async { companyLogoLookup(io, it) } }.awaitAll().filterNotNull() }
