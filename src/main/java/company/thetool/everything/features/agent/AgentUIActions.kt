/*
 * Main-thread coroutine scope where AgentUI's clear timers and watchdogs run.
 */
package company.thetool.everything.features.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failed child from cancelling the others.
 */
val agentScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
