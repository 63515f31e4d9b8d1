package app.messages

import kotlinx.coroutines.Deferred

// MessageFetcher is an interface that defines the behavior of a message fetcher.
interface MessageFetcher {
    // fetchMessages returns a Deferred ValueBase that wraps the messages response.
    suspend fun fetchMessages(): Deferred<ValueBase<MessagesResponse>>
}
