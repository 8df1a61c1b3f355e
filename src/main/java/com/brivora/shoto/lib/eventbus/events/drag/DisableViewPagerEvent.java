/*
 * Event carrying a disable flag, a hidden flag and a class name. The disable flag comes from
 * either constructor and can be changed later, and hidden is set only by the two-argument
 * constructor.
 */
package com.brivora.shoto.lib.eventbus.events.drag;

import com.brivora.shoto.lib.eventbus.events.Event;

public class DisableViewPagerEvent extends Event {

   private boolean isDisable = false;
   private boolean isHidden = false;
   /**
    * Starts as an empty string, so getClassName returns an empty string rather than null until
    * setClassName is called.
    */
   private String className = "";

   public DisableViewPagerEvent(boolean isDisable) {
      this.isDisable = isDisable;
   }

   public DisableViewPagerEvent(boolean isDisable, boolean isHidden) {
      this.isDisable = isDisable;
      this.isHidden = isHidden;
   }

   public boolean isDisable() {
      return isDisable;
   }

   public boolean isHidden() {
      return isHidden;
   }

   public void setDisable(boolean isDisable) {
      this.isDisable = isDisable;
   }

   public void setClassName(String className) {
      this.className = className;
   }

   public String getClassName() {
      return className;
   }

}
