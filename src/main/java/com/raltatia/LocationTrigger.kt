/*
 * Matches a task against the data source's location validity: LOCATION_HAS_IMPROVED matches when
 * the location is valid, and LOCATION_EXPIRED when it is not.
 */
package com.raltatia

import com.raltatia.sdk.data.trigger.LocationTriggerType
import com.raltatia.sdk.data.trigger.TriggerType

class LocationTrigger(
    private val locationTriggerType: LocationTriggerType,
    private val dataSource: TriggerDataSource
) : BaseTrigger(dataSource) {

    override fun getTriggerType(): TriggerType = triggerType

    private val triggerType = locationTriggerType.triggerType

    override fun matches(task: SdkTask) = when (locationTriggerType) {
        LocationTriggerType.LOCATION_HAS_IMPROVED -> dataSource.isLocationValid(task)
        LocationTriggerType.LOCATION_EXPIRED -> !dataSource.isLocationValid(task)
    }
}
