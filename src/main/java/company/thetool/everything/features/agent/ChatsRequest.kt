package company.thetool.everything.features.agent

import company.thetool.everything.data.Db

// Most recently updated chats first, archived ones left out. A failed read
// yields an empty list instead of crashing the screen.
internal suspend fun chatsRequest(): List<AgentChat> =
  runCatching {
    // Only four columns are selected, so AgentChat must decode without the rest. At most 50 chats.
    Db.from("claude_chats")
      .select("id, title, agent, updated_at")
      .isNull("archived_at")
      .order("updated_at", false)
      .limit(50)
      .execute()
      .list(AgentChat.serializer())
  }.getOrDefault(emptyList())
