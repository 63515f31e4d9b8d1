/*
 * An SQLDelight Query that runs its fixed SQL text through the driver with no bound arguments;
 * toString shows the query as file and label.
 */
package app.db.query

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver

class DriverQuery<out RowType : Any>(
  private val queryId: Int,
  queries: MutableList<Query<*>>,
  val driver: SqlDriver,
  private val fileName: String,
  val label: String,
  val query: String,
  mapper: (SqlCursor) -> RowType
) : Query<RowType>(queries, mapper) {
  /**
   * queryId lets the driver reuse a cached statement; zero parameters means nothing is bound.
   */
  override fun execute(): SqlCursor =
    driver.executeQuery(queryId, query, 0, null)

  override fun toString() = "$fileName:$label"
}
