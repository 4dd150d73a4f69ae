package company.thetool.everything.features.settings
