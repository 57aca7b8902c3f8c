/*
 * Runs the task's preparation, then checks each trigger in order and returns false at the first
 * one that fails.
 */
package com.raltatia

import java.util.Objects

class TaskTriggerChecker {

    fun checkTriggers(task: Task, triggers: List<BaseTrigger>): Boolean {
        task.prepare()

        for (trigger in triggers) {
            if (!trigger.check(task)) {
                Objects.toString(trigger.getDescription())
                return false
            }
        }

        return true
    }
}
