package ai.casper.cybersecurities.agent

/** Who wrote a chat message. */
enum class Author { USER, AGENT }
