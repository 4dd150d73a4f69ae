/*
 * Inserts one row into the email_components table through CAPI, stamping user_id with the id that
 * CAPI.me() returns on each call.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

/** Creates the workspace's shared messaging components as the signed-in user. */
object OrgClient {
    /**
     * A null subject is passed into the row map as is; the function returns the J that CAPI.insert
     * yields.
     */
    suspend fun createComponent(name: String, type: String, subject: String?, body: String, visibility: String): J =
        CAPI.insert(
            "email_components",
            mapOf(
                "user_id" to CAPI.me().id, "name" to name, "type" to type, "subject" to subject,
                "body" to body, "visibility" to visibility,
            ),
        )
}
