/*
 * Event carrying an upload state int, meant to be START (0) or END (1), fixed by the constructor.
 */
package com.brivora.shoto.lib.eventbus.events.profile;

import com.brivora.shoto.lib.eventbus.events.Event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ProfileUploadEvent extends Event
{
   public static final int START = 0;
   public static final int END = 1;

   @UploadState int uploadState;

   public ProfileUploadEvent(@UploadState int uploadState)
   {
      this.uploadState = uploadState;
   }

   public int getUploadState()
   {
      return uploadState;
   }

   /**
    * Source-retained marker annotation; the compiler discards it, and it places no limit on the
    * int passed.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface UploadState {}
}
