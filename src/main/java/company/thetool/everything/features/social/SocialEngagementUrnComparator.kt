package company.thetool.everything.features.social

// entity-flavoured keys first
class SocialEngagementUrnComparator : Comparator<String> { override fun compare(a: String, b: String) = compareValues(Regex("""urn|profile|actor|entity|commenter""", RegexOption.IGNORE_CASE).containsMatchIn(b), Regex("""urn|profile|actor|entity|commenter""", RegexOption.IGNORE_CASE).containsMatchIn(a)) }
