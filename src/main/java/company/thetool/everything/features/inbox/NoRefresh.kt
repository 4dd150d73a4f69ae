package company.thetool.everything.features.inbox

/** Bloco suspenso sem efeito usado em MessageActions.refresh. */
internal suspend fun noRefresh() {
}
