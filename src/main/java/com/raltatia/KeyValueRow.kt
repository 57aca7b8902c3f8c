/*
 * Holds a key and value pair with value equality: rows are equal when both strings match, and the
 * hash is key hash times 31 plus value hash.
 */
package com.raltatia

class KeyValueRow(val key: String, val value: String) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    return when (other) {
      is KeyValueRow -> key == other.key && value == other.value
      else -> false
    }
  }

  override fun hashCode(): Int {
    return key.hashCode() * 31 + value.hashCode()
  }

  override fun toString(): String {
    return "KeyValueTableRow(key=$key, value=$value)"
  }
}
