package company.thetool.everything.data

/** Company projection joined alongside a mail thread: the same fields as [CompanyJoin]. */
typealias ThreadCompanyJoin = CompanyJoin
