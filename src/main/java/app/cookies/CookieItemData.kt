/*
 * Wraps the cookie collection and looks cookies up by exact domain-and-path key and name. The
 * lookup functions take the collection as a parameter rather than reading the field.
 */
package app.cookies

import okhttp3.HttpUrl

class CookieItemData(val cookieItems: MutableCollection<CookieItem>) {
    /**
     * Defaults to a set, where equal items cannot repeat; data loaded by the repository uses a
     * list instead.
     */
    constructor() : this(mutableSetOf())

    // Tries the host root first, then each successively longer path prefix
    fun findCookie(cookieItems: Collection<CookieItem>, url: HttpUrl, name: String) : CookieItem? {
        findCookieByDomainAndName(cookieItems, url.host + "/", name)?.let {
            return it
        }

        var path = ""

        for (segment in url.pathSegments) {
            path += "/$segment"
            findCookieByDomainAndName(cookieItems, url.host + path, name)?.let {
                return it
            }
        }

        return null
    }

    fun findCookieByDomainAndName(cookieItems: Collection<CookieItem>, domainAndPath: String, name: String) : CookieItem? {
        return cookieItems.firstOrNull { cookieItem ->
            cookieItem.domainAndPath == domainAndPath && cookieItem.name == name
        }
    }

    /**
     * A set never equals a list here, because collection equality depends on the kind of
     * collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItemData

        if (cookieItems != other.cookieItems) return false

        return true
    }

    override fun hashCode(): Int {
        return cookieItems.hashCode()
    }
}
