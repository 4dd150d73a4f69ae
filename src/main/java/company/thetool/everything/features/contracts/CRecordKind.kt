/*
 * Distinguishes whether a record is a person or a company.
 */
package company.thetool.everything.features.contracts

enum class CRecordKind { Person, Company }
