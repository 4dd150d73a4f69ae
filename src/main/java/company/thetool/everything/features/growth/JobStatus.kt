package company.thetool.everything.features.growth

/** A job status: key, label and color. */
data class JobStatus(val value: String, val label: String, val color: String)
