package app.messages

// MessagesResponse wraps a list of message items and an optional error.
data class MessagesResponse(
    val response: List<MessageResponseDataItem>,
    val error: Throwable? = null
)
