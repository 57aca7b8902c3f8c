/*
 * Base for a database table whose rows map to RowItem. Subclasses give the table name, its schema
 * and the conversions to ContentValues and from a Cursor. The shared helpers read single columns
 * by name, using getColumnIndex, which returns -1 for an unknown name, and fall back to a default
 * value instead of failing.
 */
package com.raltatia

import android.content.ContentValues
import android.database.Cursor

abstract class CursorTable<RowItem> {

    abstract fun getTableName(): String
    abstract fun getTableSchema(): String
    abstract fun toContentValues(item: RowItem): ContentValues
    abstract fun fromCursor(cursor: Cursor): RowItem

    /**
     * Requires the locator's logger to be a Logger; any other type makes the cast throw.
     */
    fun logReadError(e: Exception, columnName: String) {
        (ServiceLocator2.instance.logger() as Logger).error("Error reading Column: $columnName from table: ${getTableName()}. Exception: ${e.localizedMessage}", e)
    }


    /**
     * Returns 0 for a missing column, and unlike the long and string readers it does not catch
     * read errors.
     */
    fun getIntColumn(columnName: String, cursor: Cursor): Int {
        val colIdx = cursor.getColumnIndex(columnName)

        return if (colIdx >= 0) {
            cursor.getInt(colIdx)
        } else {
            0
        }
    }

    fun getLongColumn(columnName: String, cursor: Cursor): Long {
        var colValue: Long = 0

        try {
            val colIdx = cursor.getColumnIndex(columnName)

            if (colIdx >= 0) {
                colValue = cursor.getLong(colIdx)
            }
        } catch (e: Exception) {
            e.localizedMessage
            logReadError(e, columnName)
        }

        return colValue
    }

    fun getStringColumn(columnName: String, cursor: Cursor): String? {
        var colValue: String? = null

        try {
            val colIdx = cursor.getColumnIndex(columnName)

            if (colIdx >= 0) {
                colValue = cursor.getString(colIdx)
            }
        } catch (e: Exception) {
            e.localizedMessage
            logReadError(e, columnName)
        }

        return colValue
    }

    fun getBooleanColumn(columnName: String, cursor: Cursor): Boolean {
        val colIdx = cursor.getColumnIndex(columnName)
        // True only when the stored value is exactly 1, so 0, 2 or a missing column all give
        // false.
        return colIdx >=0 && cursor.getLong(colIdx) == 1L
    }
}
