/*
 * Parses the given text into a JsonElement by delegating to AppJson.parse.
 */
package company.thetool.everything.features.social

import company.thetool.everything.data.AppJson

import kotlinx.serialization.json.JsonElement

fun jsonOfText(text: String): JsonElement = AppJson.parse(text)
