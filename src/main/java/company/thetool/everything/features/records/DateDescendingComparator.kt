package company.thetool.everything.features.records
