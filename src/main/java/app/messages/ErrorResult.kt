package app.messages

// ErrorResult is a ValueBase class that represents an error when fetching data.
class ErrorResult<T>(val code: Int, val message: String?) : ValueBase<T>()
