package company.thetool.everything.features.brief

/** A segment of a headline — plain text or a named reference. */
sealed class HeadlineSegment {
    /**
     * Plain headline text carrying no reference, unlike the Company and Person segments.
     */
    data class Text(val text: String) : HeadlineSegment()

    /** A company reference with its display text. */
    data class Company(val company: RefCompany, val text: String) : HeadlineSegment()

    /** A person reference with its display text. */
    data class Person(val person: RefPerson, val text: String) : HeadlineSegment()
}
