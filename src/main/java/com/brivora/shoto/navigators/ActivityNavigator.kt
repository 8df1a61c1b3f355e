/*
 * Declares an empty singleton object with no members.
 */
package com.brivora.shoto.navigators

object ActivityNavigator
