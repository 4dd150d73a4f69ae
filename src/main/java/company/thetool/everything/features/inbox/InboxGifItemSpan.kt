package company.thetool.everything.features.inbox
