/*
 * Names the five states a document save can be in.
 */
package company.thetool.everything.features.docs

enum class DocSaveState { Idle, Dirty, Saving, Saved, Failed }
