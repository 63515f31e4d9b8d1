package app.db.query

/**
 * Converts values between a first-class type [T] and an encoded type [S].
 */
interface ColumnAdapter<T : Any, S : Any> {
  /** Converts a first-class object to its encoded form. */
  fun encode(value: T): S

  /** Converts an encoded value back to a first-class object. */
  fun decode(value: S): T
}
