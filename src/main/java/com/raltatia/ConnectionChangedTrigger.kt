/*
 * Trigger that takes its type from the given ConnectionChangedTriggerType and whose check accepts
 * every task unconditionally.
 */
package com.raltatia

import com.raltatia.sdk.data.trigger.ConnectionChangedTriggerType

class ConnectionChangedTrigger(
    connectionChangedTriggerType: ConnectionChangedTriggerType,
    dataSource: DataSource
) : Trigger<Task>(dataSource) {

    override val triggerType = connectionChangedTriggerType.triggerType

    override fun check(task: Task) = true
}
