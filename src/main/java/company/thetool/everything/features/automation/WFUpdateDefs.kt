/*
 * Lists, for each record type a workflow update action can target, the fields that action may
 * change, each as a value and label pair. `targets` pairs each type key with its display name.
 * `fields` parses the embedded JSON once, on first access, into option lists keyed by those same
 * type keys.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.AppJson

object WFUpdateDefs {
    /**
     * The five top-level keys match the keys in targets one for one. Values such as "status" and
     * "notes" recur under several types, so a field value is unique only within its own type.
     */
    private const val JSON =
        """{"contact": [{"value": "first_name", "label": "First name"}, {"value": "last_name", "label": "Last name"}, {"value": "phone", "label": "Phone"}, {"value": "job_title", "label": "Job title"}, {"value": "status", "label": "Status"}, {"value": "persona", "label": "Persona"}, {"value": "department", "label": "Department"}, {"value": "location", "label": "Location"}, {"value": "linkedin_url", "label": "LinkedIn URL"}, {"value": "notes", "label": "Notes"}], "company": [{"value": "domain", "label": "Domain"}, {"value": "industry", "label": "Industry"}, {"value": "employee_count", "label": "Employee count"}, {"value": "status", "label": "Status"}, {"value": "headquarters", "label": "Headquarters"}, {"value": "company_type", "label": "Company type"}, {"value": "notes", "label": "Notes"}], "deal": [{"value": "name", "label": "Name"}, {"value": "stage", "label": "Stage"}, {"value": "amount", "label": "Amount"}, {"value": "priority", "label": "Priority"}, {"value": "source", "label": "Source"}, {"value": "next_step", "label": "Next step"}, {"value": "expected_close_date", "label": "Expected close date"}, {"value": "notes", "label": "Notes"}], "task": [{"value": "title", "label": "Title"}, {"value": "description", "label": "Description"}, {"value": "task_type", "label": "Type"}, {"value": "status", "label": "Status"}, {"value": "due_at", "label": "Due date"}], "ticket": [{"value": "subject", "label": "Subject"}, {"value": "description", "label": "Description"}, {"value": "stage", "label": "Stage"}, {"value": "priority", "label": "Priority"}]}"""

    /**
     * The first element of each pair is the key to look up in fields. The second is the name shown
     * for that type.
     */
    val targets: List<Pair<String, String>> = listOf(
        "contact" to "Person",
        "company" to "Company",
        "deal" to "Deal",
        "task" to "Task",
        "ticket" to "Ticket",
    )

    // Updatable fields per target type, parsed once from JSON on first access.
    val fields: Map<String, List<WFOption>> by lazy {
        // mapValues keeps the JSON's top-level keys, so fields["contact"] holds ten options and
        // fields["ticket"] four. A key not present in the JSON gives null from the map.
        J(AppJson.parse(JSON)).obj.mapValues { (_, v) -> options(v) }
    }
}
