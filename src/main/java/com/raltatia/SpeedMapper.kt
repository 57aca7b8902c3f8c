/*
 * Converts a speed result into a string-keyed map holding one Long SPEED entry.
 */
package com.raltatia

import java.util.HashMap

class SpeedMapper : Converter<SpeedResult, HashMap<String, Any>> {

   override fun convert(input: SpeedResult): HashMap<String, Any> {
      val map = HashMap<String, Any>()
      map.put("SPEED", 0L)
      return map
   }
}
