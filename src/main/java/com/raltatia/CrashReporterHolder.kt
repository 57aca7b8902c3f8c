/*
 * Holds one CrashReporter, exposed as a read-only property.
 */
package com.raltatia

class CrashReporterHolder(
    val crashReporter: CrashReporter
)
