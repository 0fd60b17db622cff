package messageactions

/** Actions on a message; each is enabled by the `action_<name>` setting. */
enum class MessageAction { Copy, Reply, Edit, Delete, Retry }
