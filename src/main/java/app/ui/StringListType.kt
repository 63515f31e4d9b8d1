/*
 * Captures the List<String> type for Jackson, which generic erasure would otherwise lose.
 */
package app.ui

import com.fasterxml.jackson.core.type.TypeReference

internal class StringListType : TypeReference<List<String>>()
