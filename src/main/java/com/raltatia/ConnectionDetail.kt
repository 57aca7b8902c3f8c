package com.raltatia

/**
 * A model of the response code and header details of a connection
 */
data class ConnectionDetail(
    val responseCode: Int? = null,
    val headers: Map<String, List<String>>? = null
)
