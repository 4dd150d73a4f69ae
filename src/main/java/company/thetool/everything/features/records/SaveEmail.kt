package company.thetool.everything.features.records

public suspend fun saveEmail(model: RecordDetailModel, value: String) {
  model.save("email", value.takeUnless(String::isEmpty)?.lowercase())
}
