/*
 * Converts between a JSON array and an ArrayList of Connection by handing each element, in order,
 * to the injected single-connection mapper in both directions.
 */
package com.raltatia

import org.json.JSONArray
import org.json.JSONObject

class DeviceConnectionListMapper(private val deviceConnectionJsonMapper: Mapper<Connection, JSONObject>) :
   Mapper<ArrayList<Connection>, JSONArray> {

   override fun fromJson(input: JSONArray): ArrayList<Connection> {
      val list = ArrayList<Connection>()
      // Each element must be a JSON object, because getJSONObject throws on anything else, so one
      // bad entry fails the whole list.
      for (index in 0 until input.length()) {
         val jsonConnection = input.getJSONObject(index)
         val connection = deviceConnectionJsonMapper.fromJson(jsonConnection)
         list.add(connection)
      }
      return list
   }

   override fun toJson(input: ArrayList<Connection>): JSONArray {
      val jsonArray = JSONArray()
      for (connection in input) {
         val jsonConnection = deviceConnectionJsonMapper.toJson(connection)
         jsonArray.put(jsonConnection)
      }
      return jsonArray
   }
}
