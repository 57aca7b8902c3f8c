/*
 * Pairs a throughput test config with a mutable, initially null current TestCallback.
 */
package com.raltatia

class ThroughputTestState(val throughputTestConfig: ThroughputTestConfig) {
    var currentTest: TestCallback? = null
}
