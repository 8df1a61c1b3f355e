/*
 * Event carrying a list of asset objects given at construction. The private field has no setter,
 * but the getter returns the same list reference, so callers can still modify its contents.
 */
package com.brivora.shoto.lib.eventbus.events.social;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.eventbus.events.Event;

import java.util.List;

public class FetchAssetCommentTaskListEvent extends Event
{
   private List<AssetInterface> assets;
   public FetchAssetCommentTaskListEvent(List<AssetInterface> assets)
   {
	  this.assets = assets;
   }

   public List<AssetInterface> getAssets()
   {
	  return assets;
   }
}
