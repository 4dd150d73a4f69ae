/*
 * Holds the condition-editor vocabulary as one embedded JSON string and turns it into typed Kotlin
 * lists on demand. The whole string is parsed once, the first time anything reads it. Each public
 * list or map then reads one top-level key of that parsed tree and builds its own result, also
 * only once. Operators become Operator records, and every other array becomes a list of WFOption
 * value/label pairs. There is no mutable state here, so callers can read any property in any
 * order.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.AppJson

/**
 * Condition definitions (operators, value sources and per-record field options),
 * parsed once from the embedded JSON. Consumed by the editor UI.
 */
object WFConditionDefs {

    /**
     * In the embedded data, changeOnly is true for just three operators: changed, changed_to and
     * changed_from. needsValue is false for five: is_empty, is_not_empty, is_true, is_false and
     * changed. So "changed" is the one operator that is change-only and needs no value.
     */
    data class Operator(val value: String, val label: String, val needsValue: Boolean, val changeOnly: Boolean)

    /**
     * Raw string, so the quotes inside need no escaping. Top-level keys are operators, sources,
     * eight per-record arrays (contact through engagement) and an entity object keyed by table
     * names such as contacts and meetings. The contact, company and deal arrays repeat the entries
     * under entity.contacts, entity.companies and entity.deals as separate copies, so a field
     * added to one copy does not show up in the other.
     */
    private const val JSON = """{"operators":[{"value":"equals","label":"equals","needsValue":true,"changeOnly":false},{"value":"not_equals","label":"does not equal","needsValue":true,"changeOnly":false},{"value":"contains","label":"contains","needsValue":true,"changeOnly":false},{"value":"not_contains","label":"does not contain","needsValue":true,"changeOnly":false},{"value":"starts_with","label":"starts with","needsValue":true,"changeOnly":false},{"value":"ends_with","label":"ends with","needsValue":true,"changeOnly":false},{"value":"is_empty","label":"is empty","needsValue":false,"changeOnly":false},{"value":"is_not_empty","label":"is not empty","needsValue":false,"changeOnly":false},{"value":"greater_than","label":"is greater than","needsValue":true,"changeOnly":false},{"value":"less_than","label":"is less than","needsValue":true,"changeOnly":false},{"value":"is_true","label":"is true","needsValue":false,"changeOnly":false},{"value":"is_false","label":"is false","needsValue":false,"changeOnly":false},{"value":"in_list","label":"is any of (comma-separated)","needsValue":true,"changeOnly":false},{"value":"changed","label":"changed","needsValue":false,"changeOnly":true},{"value":"changed_to","label":"changed to","needsValue":true,"changeOnly":true},{"value":"changed_from","label":"changed from","needsValue":true,"changeOnly":true}],"sources":[{"value":"trigger","label":"Triggering record"},{"value":"submission","label":"Form answer"},{"value":"contact","label":"Linked person"},{"value":"company","label":"Linked company"},{"value":"deal","label":"Linked deal"},{"value":"ai","label":"AI step result"}],"contact":[{"value":"name","label":"Name"},{"value":"first_name","label":"First name"},{"value":"last_name","label":"Last name"},{"value":"email","label":"Email"},{"value":"phone","label":"Phone"},{"value":"job_title","label":"Job title"},{"value":"status","label":"Status"},{"value":"persona","label":"Persona"},{"value":"department","label":"Department"},{"value":"location","label":"Location"},{"value":"linkedin_url","label":"LinkedIn URL"},{"value":"notes","label":"Notes"}],"company":[{"value":"name","label":"Name"},{"value":"domain","label":"Domain"},{"value":"industry","label":"Industry"},{"value":"employee_count","label":"Employee count"},{"value":"status","label":"Status"},{"value":"headquarters","label":"Headquarters"},{"value":"company_type","label":"Company type"},{"value":"notes","label":"Notes"}],"deal":[{"value":"name","label":"Name"},{"value":"stage","label":"Stage"},{"value":"amount","label":"Amount"},{"value":"priority","label":"Priority"},{"value":"source","label":"Source"},{"value":"next_step","label":"Next step"},{"value":"expected_close_date","label":"Expected close date"},{"value":"notes","label":"Notes"}],"message":[{"value":"channel","label":"Channel"},{"value":"from_email","label":"From email"},{"value":"from_name","label":"From name"},{"value":"sender_name","label":"Sender name"},{"value":"subject","label":"Subject (email)"},{"value":"snippet","label":"Snippet (email)"},{"value":"body_text","label":"Body (email)"},{"value":"content","label":"Message text"}],"call":[{"value":"direction","label":"Direction"},{"value":"status","label":"Status"},{"value":"answered_by","label":"Answered by"},{"value":"duration_seconds","label":"Duration (seconds)"},{"value":"disposition","label":"Disposition"},{"value":"from_number","label":"From number"},{"value":"to_number","label":"To number"}],"activity":[{"value":"action","label":"Action"},{"value":"entity_type","label":"Record type"}],"payment":[{"value":"event","label":"Billing event"},{"value":"amount","label":"Amount"},{"value":"currency","label":"Currency"},{"value":"interval","label":"Billing interval"},{"value":"product_name","label":"Product"},{"value":"status","label":"Stripe status"},{"value":"customer_email","label":"Customer email"},{"value":"customer_name","label":"Customer name"}],"engagement":[{"value":"network","label":"Network"},{"value":"kind","label":"Comment or reaction"},{"value":"text","label":"Comment text"},{"value":"reaction_type","label":"Reaction type"},{"value":"actor_name","label":"Engager name"},{"value":"actor_headline","label":"Engager headline"},{"value":"actor_handle","label":"Engager handle (X)"},{"value":"post_excerpt","label":"Post text"},{"value":"post_url","label":"Post URL"},{"value":"occurred_at","label":"Happened at"}],"entity":{"contacts":[{"value":"name","label":"Name"},{"value":"first_name","label":"First name"},{"value":"last_name","label":"Last name"},{"value":"email","label":"Email"},{"value":"phone","label":"Phone"},{"value":"job_title","label":"Job title"},{"value":"status","label":"Status"},{"value":"persona","label":"Persona"},{"value":"department","label":"Department"},{"value":"location","label":"Location"},{"value":"linkedin_url","label":"LinkedIn URL"},{"value":"notes","label":"Notes"}],"companies":[{"value":"name","label":"Name"},{"value":"domain","label":"Domain"},{"value":"industry","label":"Industry"},{"value":"employee_count","label":"Employee count"},{"value":"status","label":"Status"},{"value":"headquarters","label":"Headquarters"},{"value":"company_type","label":"Company type"},{"value":"notes","label":"Notes"}],"deals":[{"value":"name","label":"Name"},{"value":"stage","label":"Stage"},{"value":"amount","label":"Amount"},{"value":"priority","label":"Priority"},{"value":"source","label":"Source"},{"value":"next_step","label":"Next step"},{"value":"expected_close_date","label":"Expected close date"},{"value":"notes","label":"Notes"}],"record_tasks":[{"value":"title","label":"Title"},{"value":"description","label":"Description"},{"value":"task_type","label":"Type"},{"value":"status","label":"Status"},{"value":"due_at","label":"Due date"}],"support_tickets":[{"value":"subject","label":"Subject"},{"value":"description","label":"Description"},{"value":"stage","label":"Stage"},{"value":"priority","label":"Priority"}],"meetings":[{"value":"title","label":"Title"},{"value":"status","label":"Status"},{"value":"start_at","label":"Start time"},{"value":"location","label":"Location"},{"value":"calendar_source","label":"Source"},{"value":"booking_link_id","label":"Booking link"},{"value":"meeting_url","label":"Meeting URL"}]}}"""

    /**
     * Kotlin's default lazy is synchronized, so the string is parsed a single time even if several
     * threads ask first at once. Every property below goes through this value, so the parse
     * happens on whichever property is read first.
     */
    private val all: J by lazy { J(AppJson.parse(JSON)) }

    /** Maps a JSON array of {value, label} objects to options. */
    private fun options(v: J): List<WFOption> =
        v.array.map { WFOption(it.get("value").string ?: "", it.get("label").string ?: "") }

    /**
     * The list keeps the JSON array order, so the editor sees operators in the order written, from
     * equals to changed_from. A missing value or label becomes an empty string rather than null.
     */
    val operators: List<Operator> by lazy {
        // Reads only the operators key. Adding a new key to the JSON has no effect here until a
        // property reads it.
        all.get("operators").array.map {
            Operator(
                it.get("value").string ?: "",
                it.get("label").string ?: "",
                it.get("needsValue").bool,
                it.get("changeOnly").bool,
            )
        }
    }
    /**
     * Six entries, from trigger to ai. The value strings are what the code stores, and the labels
     * are what the editor shows.
     */
    val sources: List<WFOption> by lazy { options(all.get("sources")) }
    /**
     * Each per-record list below builds its options the same way, when it is first read. Reading
     * one of them parses the JSON but does not build the other lists.
     */
    val contact: List<WFOption> by lazy { options(all.get("contact")) }
    val company: List<WFOption> by lazy { options(all.get("company")) }
    val deal: List<WFOption> by lazy { options(all.get("deal")) }
    val message: List<WFOption> by lazy { options(all.get("message")) }
    val call: List<WFOption> by lazy { options(all.get("call")) }
    val activity: List<WFOption> by lazy { options(all.get("activity")) }
    val payment: List<WFOption> by lazy { options(all.get("payment")) }
    /**
     * Ten entries. The value strings, such as kind and actor_handle, must match the field names
     * the condition is later checked against, so renaming one here changes what gets matched.
     */
    val engagement: List<WFOption> by lazy { options(all.get("engagement")) }

    /** entityType -> field options */
    val entity: Map<String, List<WFOption>> by lazy {
        // mapValues keeps every key of the entity object and replaces each array with its option
        // list. For example, meetings maps to seven options and support_tickets to four. A caller
        // looking up a key that is not in the JSON gets null from the map.
        all.get("entity").obj.mapValues { options(it.value) }
    }
}
