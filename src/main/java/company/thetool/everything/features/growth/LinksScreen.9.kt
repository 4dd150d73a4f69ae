package company.thetool.everything.features.growth
