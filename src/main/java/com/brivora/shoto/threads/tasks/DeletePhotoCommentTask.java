/*
 * Deletes one comment on a photo or video through the API. On success it removes the comment
 * locally, posts an AssetCommentLikeEvent and shows a confirmation toast; on failure it does
 * nothing visible.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;

public class DeletePhotoCommentTask extends VoidTask {
	WeakReference<Context> context;
	PhotoComment comment;
	AssetInterface asset;
	Boolean success = false;

	public DeletePhotoCommentTask(WeakReference<Context> context, PhotoComment comment, AssetInterface asset) {
		this.context = context;
		this.comment = comment;
		this.asset = asset;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The analytics call happens before the request, so it is recorded even when the deletion
		// fails.
		AnalyticsLib.deletedComment(this.comment.photoCommentId);
		SyncAPI api = SyncAPI.getInstance();

		String urlParam = "/photo_comments/";
		// Video comments use the video_comments path. Every other asset type uses photo_comments,
		// and both paths take the comment's photoCommentId.
		if (this.asset instanceof Video) {
			urlParam = "/video_comments/";
		}
		api.delete(new Request(SyncAPI.getUserUrl(urlParam + this.comment.photoCommentId)), context);
		if (api.getSuccess()) {
			// The local copy is removed only after the server confirms the delete, so the two
			// never disagree after a failed request.
			this.comment.cleanDelete();
			success = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (success) {
			// The event carries the asset id, the album id and the envelope id that GlobalCache
			// holds for this asset, so listeners can refresh whichever screen shows it.
			EventBus.getDefault().post(new AssetCommentLikeEvent(asset.getAssetId(), asset.getAlbumId(), GlobalCache.getInstance().getEnvelopeId(asset.getAssetId()), true, false));
			ToastUtil.makeShortToast(Util.getString(R.string.toast_comment_delete_success));
		}
	}
}
