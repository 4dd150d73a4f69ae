/*
 * Content-type function that returns null for every item, whatever it is.
 */
package company.thetool.everything.features.social

internal val SocialFeedNullContentType: (Any?) -> Any? = { null }
