package com.brivora.shoto.pojo

/**
 * [ResultData] is a generic class that holds an optional value.
 */

class ResultData<out T>(
  val data: T? = null
)
