/*
 * Names the two directory kinds, People and Companies, as enum constants.
 */
package company.thetool.everything.features.inbox

enum class DirectoryKind { People, Companies }
