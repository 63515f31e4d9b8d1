/*
 * Represents one stored cookie, keyed by domain-and-path and name, with its Set-Cookie header kept
 * as text.
 */
package app.cookies

class CookieItem(
    val domainAndPath: String,
    val name: String,
    val setCookieHeader: String
) {
    // Identity is domain/path plus name; the header value is not compared
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItem

        if (domainAndPath != other.domainAndPath) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Uses the same two fields as equals, so equal items hash alike; set lookups and the
     * repository's remove-then-add rely on this.
     */
    override fun hashCode(): Int {
        var result = domainAndPath.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "CookieItem(domainAndPath=$domainAndPath, name=$name, setCookieHeader=$setCookieHeader)"
    }
}
