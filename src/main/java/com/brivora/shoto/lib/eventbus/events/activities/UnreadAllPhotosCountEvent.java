/*
 * Event carrying one int count, fixed by the constructor; no setter exists and no range is
 * checked.
 */
package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

public class UnreadAllPhotosCountEvent extends Event
{
   int count;

   public UnreadAllPhotosCountEvent(int count)
   {
	  this.count = count;
   }

   public int getCount()
   {
	  return count;
   }
}
