/*
 * UrlFilter whose check accepts every URL, whatever its content.
 */
package com.raltatia

class AllowAllUrlFilter : UrlFilter {
    override fun isUrlAllowed(url: String) = true
}
