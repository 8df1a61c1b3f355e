/*
 * Drives a feed card through restoring a backup, with three stored flags for restoring, processing
 * and restored deciding what the card shows and what its button does. A tap first marks the
 * restore as running; each RestoredDeltaProcessedEvent then reposts runnableRestore, which reads
 * the Delta table and animates the progress bar. At 100 percent the runnable switches the flags to
 * processing and starts processRestoredBackup. That task strips the "processed_" prefix from
 * stored row statuses off the UI thread, then posts bus events and marks the backup restored. A
 * later tap on the button dismisses the card and opens TimelineActivity.
 */
package com.brivora.shoto.views.listElements.feed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.RestoreBackupCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.RestoredDeltaProcessedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Delta;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.AnimatingProgressView;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestoreBackupCard extends FeedElement {

	private AppCompatImageView closeBtn;
	private AnimatingProgressView progressView;
	private RelativeLayout progressWrap;
	private View cardDivider;
	private AlphaBaseText actionButton;

	/**
	 * Built once by setupCountFetcher and only run when setNotificationData or updateCounts posts
	 * it; it never reposts itself, so progress refreshes only when one of those is called.
	 */
	Runnable runnableRestore;
	/**
	 * A Handler made without a Looper argument uses the Looper of the constructing thread, so
	 * runnableRestore and its view updates run on that thread.
	 */
	private Handler handlerRestore = new Handler();

	protected String date;

	protected RestoreBackupCard(View itemView) {
		super(itemView);
	}

	public static RestoreBackupCard init(Context context){
		return new RestoreBackupCard(LayoutInflater.from(context).inflate(R.layout.list_item_feed_restore_backup_card_demo, null));
	}

	/**
	 * Tracks a view only for an unread notification with a kind; marking it read and saving it
	 * first makes later binds of the same notification skip the analytics call.
	 */
	@Override
	protected void sendCardViewedEvent(final NotificationData notificationData) {
		if(notificationData.getNotification() == null){
			return;
		}
		if(notificationData.getNotification().unread() && !TextUtils.isEmpty(notificationData.getNotification().kind)) {
			notificationData.getNotification().read = true;
			notificationData.getNotification().save();
			AnalyticsLib.track("Card viewed", new EventProperties("card type", notificationData.getNotification().kind+"_"+notificationData.getNotification().getTargetType()));
			LogUtil.controlledLog("NOX", "send card viewed for id : "+notificationData.getNotification().notificationId);
		}
	}

	@Override
	public void setNotificationData(NotificationData notificationData) {
		sendCardViewedEvent(notificationData);
		// The card is rebound only when resetElement returns true; otherwise fields, texts and the
		// pending runnable stay as they were.
		if(resetElement(notificationData.getNotification())) {
			notification = notificationData.getNotification();
			this.notificationData = notificationData;

			date = notificationData.getDate();

			setDescription(notificationData.getLabel());

			setCardColor();

			// Checks run in order restored, restoring, processing; a restore still marked running
			// when the card is rebound is cancelled, not resumed.
			if(PreferencesUtil.backupRestored()){
				title.setText(Util.getString(R.string.backup_restored));
				subtitle.setText(Util.getString(R.string.backup_restored_dialog_subtitle));
				message.setText(Util.getString(R.string.delta_backup_title_complete));
				progressWrap.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setText(Util.getString(R.string.relaunch_shoto));
			}
			else if(PreferencesUtil.restoringBackup()) {
				cancelRestore();
			}
			else if (PreferencesUtil.processingRestoredBackup()){
				setupForProcessing();
			}

			// Removing first leaves at most one pending run however often the card is rebound; the
			// runnable itself returns at once unless a restore is running.
			handlerRestore.removeCallbacks(runnableRestore);
			handlerRestore.postDelayed(runnableRestore, 10);
		}

	}

	@Override
	protected void setupElements(View view) {
		super.setupElements(view);

		progressWrap = view.findViewById(R.id.progressWrap);
		cardDivider = view.findViewById(R.id.card_divider);
		progressView = view.findViewById(R.id.animatingProgressBar);
		closeBtn = view.findViewById(R.id.image_close);
		progressWrap.setVisibility(View.GONE);

		actionButton = view.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRestoreButtonClick();
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRestore();
			}
		});

		// Registration lets onEvent receive RestoredDeltaProcessedEvent, the trigger that keeps
		// the progress count updating.
		EventBus.getDefault().register(this);

		setupCountFetcher();
	}

	@Override
	protected void setAvatar(Friend friend) {

	}

	@Override
	protected void setDescription(SpannableString desc) {
		title.setText(desc);
		subtitle.setText(notification.getnCardSubtitle());
		message.setText(notification.getnCoverSubtitle());
	}

	@Override
	protected void setupAvatarView() {

	}

	@Override
	protected void launchTextTask() {

	}

	@Override
	public void handleClick() {
		AnalyticsLib.track("backuptapped");
	}

	/**
	 * One button serves three states: restored relaunches, processing applies the restored
	 * statuses, and otherwise a restore is marked as running. It returns early with a toast when
	 * there is no network.
	 */
	private void onRestoreButtonClick() {
		if(!Util.getNetworkAvailable()){
			ToastUtil.makeShortToast(Util.getString(R.string.restore_backup_no_network));
			return;
		}
		// The progress row is shown and reset to 5 before the state is checked, so the restored
		// branch has to hide it again.
		progressWrap.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.GONE);
		cardDivider.setVisibility(View.GONE);

		startRestore();

		if(PreferencesUtil.backupRestored()){
			progressWrap.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			cardDivider.setVisibility(View.GONE);
			AnalyticsLib.track("relaunch");
			// Hiding the notification before the dismiss animation keeps the card from coming
			// back; both null checks are needed because notificationData may not have been bound.
			if(notificationData!=null && notificationData.getNotification()!=null) {
				notificationData.getNotification().hide();//immediately hide this card.
			}
			dismissAnimated();
			ThreadUtil.postToUiThreadDelayed(new Runnable() {
				@Override
				public void run() {
					Intent feedActivityIntent = new Intent(itemView.getContext(), TimelineActivity.class);
					itemView.getContext().startActivity(feedActivityIntent);
				}
			}, 200);

			AnalyticsLib.track("RestoreBackup_Relaunch");
		}

		else if(!PreferencesUtil.processingRestoredBackup()) {
			PreferencesUtil.setRestoringBackup(true);
			title.setText(Util.getString(R.string.delta_backup_title_processing));
			subtitle.setText(Util.getString(R.string.delta_backup_subtitle_processing));
		}
		else if(PreferencesUtil.processingRestoredBackup()){
			processRestoredBackup();
			AnalyticsLib.track("RestoreBackup_Restore");
		}
	}

	/**
	 * Moves the flags from restoring to processing and offers a button whose next tap reaches the
	 * processing branch of onRestoreButtonClick.
	 */
	private void setupForProcessing(){
		PreferencesUtil.setRestoringBackup(false);
		PreferencesUtil.setProcessingRestoredBackup(true);
		progressWrap.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		cardDivider.setVisibility(View.VISIBLE);
		actionButton.setText(Util.getString(R.string.show_my_files));
		title.setText(Util.getString(R.string.delta_backup_title_complete));
		subtitle.setText(Util.getString(R.string.show_my_files_message));
		message.setText(Util.getString(R.string.restored));
	}

	private void setupCountFetcher() {
		// Guards against building a second runnable, since setupElements may run again on the same
		// card.
		if(runnableRestore!=null){
			return;
		}
		runnableRestore = new Runnable() {
			@Override
			public void run() {
				if(!PreferencesUtil.restoringBackup()) return;
				int lastDeltaIndex = PreferencesUtil.getLastDeltaIndexBeforeOB();
				// Fallback when no processed delta is found: half the total, so the bar shows 50
				// percent.
				int lastProcessedDeltaIndex = lastDeltaIndex / 2;
				int percent;
				String whereCondition =   "1 = 1";
				// With a positive total only processed deltas below it count; otherwise the filter
				// is dropped and the fallback is 0, so any stored index of 0 or more gives 100
				// percent.
				if(lastDeltaIndex > 0){
					whereCondition = "DeltaIndex < '"+lastDeltaIndex+"' AND Processed = '1'";
				}
				Delta lastProcessedDelta = new Select().from(Delta.class).where(whereCondition).orderBy("DeltaIndex DESC").executeSingle();
				if(lastProcessedDelta!=null){
					lastProcessedDeltaIndex = lastProcessedDelta.deltaIndex;
				}
				// Example: a total of 200 and a latest processed index of 50 give (50 / 200) * 100
				// = 25; an index at or above the total gives 100.
				if(lastProcessedDeltaIndex < lastDeltaIndex){
					percent = (int)(((float)lastProcessedDeltaIndex / lastDeltaIndex)*100);
				}
				else{
					percent = 100;
				}
				// A stored processed restore state forces completion whatever the Delta table
				// holds.
				if(PreferencesUtil.getProcessedRestoreState()){
					percent = 100;
				}
				// Views change only while a restore is running and the card is on screen; runs at
				// other times compute the percent and discard it.
				if(PreferencesUtil.restoringBackup() && itemView.isShown()){
					if(percent == 100){
						// At 100 percent the bar animates to full, and 200 ms after the animation
						// ends the flags switch from restoring to processing.
						setProgressAnimationWithCallback(100, new AnimationCallbacks() {
							@Override
							public void onAnimationEnd(Animator animation) {
								ThreadUtil.postToUiThreadDelayed(new Runnable() {
									@Override
									public void run() {
										// Only the first completion proceeds; later ones find the flag already cleared.
										if(!PreferencesUtil.restoringBackup()) return;
										PreferencesUtil.setRestoringBackup(false);
										PreferencesUtil.setProcessingRestoredBackup(true);
										actionButton.setText(Util.getString(R.string.show_my_files));
										title.setText(Util.getString(R.string.delta_backup_title_processing));
										subtitle.setText("");
										message.setText(Util.getString(R.string.delta_backup_title_processing2));
										progressWrap.setVisibility(View.VISIBLE);
										actionButton.setVisibility(View.GONE);
										cardDivider.setVisibility(View.GONE);
										// The processing step starts straight away here, with no
										// second tap, unlike the path through setupForProcessing.
										processRestoredBackup();
									}
								}, 200);

							}
						});
					}
					else {
						// Below 100 the bar animates to the percent and the message shows
						// processed and total counts.
						progressView.setProgressAnimated(percent);

						int totalDeltaCount = PreferencesUtil.getLastDeltaIndexBeforeOB();
						// A negative stored total is replaced by the processed count, so the label
						// never shows a negative total.
						if(totalDeltaCount < 0) totalDeltaCount = lastProcessedDeltaIndex;
						String processedCountString = Util.getFormattedNumber(lastProcessedDeltaIndex);
						String totalDeltaCountString = Util.getFormattedNumber(totalDeltaCount);

						DynamicLabel dynamicLabel = new DynamicLabel("", Util.getString(R.string.delta_backup_files_processing),
								new DynamicLabel.Context("count", totalDeltaCountString, "processed", processedCountString));
						String coverSubtitle = dynamicLabel.getBody();
						message.setText(coverSubtitle);
					}
				}
			}
		};

	}

	/**
	 * Runs on FullViewLoaderExecutor so the five table scans and saves stay off the UI thread;
	 * onPostExecute does the view updates and event posts.
	 */
	private void processRestoredBackup(){
		new VoidTask() {

			// Filled by doInBackground and read by onPostExecute; a Set posts one change event per
			// album even when many rows share it.
			Set<String> albumIds;
			@Override
			protected Void doInBackground(Void... params) {
				albumIds = new HashSet<>();
				List<Album> restoredAlbums = new Select().from(Album.class).where("Status LIKE 'processed_%'").execute();
				List<Photo> restoredPhotos = new Select().from(Photo.class).where("Status LIKE 'processed_%'").execute();
				List<Video> restoredVideos = new Select().from(Video.class).where("Status LIKE 'processed_%'").execute();
				List<Face> restoredFaces = new Select().from(Face.class).where("Status LIKE 'processed_%'").execute();
				List<Share> restoredShares = new Select().from(Share.class).where("Status LIKE 'processed_%'").execute();
				for(Album album : restoredAlbums){
					// The text left after removing the prefix must name a States.status constant,
					// or valueOf throws IllegalArgumentException.
					album.setStatus(States.status.valueOf(album.getStatus().replace("processed_", "")));
					album.save();
					albumIds.add(album.albumId);
				}

				for(Photo photo : restoredPhotos){
					photo.setStatus(States.status.valueOf(photo.getStatus().replace("processed_", "")));
					photo.save();
					albumIds.add(photo.albumId);
				}

				for(Video video : restoredVideos){
					video.setStatus(States.status.valueOf(video.getStatus().replace("processed_", "")));
					video.save();
					albumIds.add(video.albumId);
				}

				// Shares and faces only get their status restored and add no album ids.
				for(Share share : restoredShares){
					share.setStatus(States.status.valueOf(share.getStatus().replace("processed_", "")));
					share.save();
				}

				for(Face face : restoredFaces){
					face.setStatus(States.status.valueOf(face.getStatus().replace("processed_", "")));
					face.save();
				}

				// Adds a 200 ms pause before onPostExecute; an interrupt is reported and the task
				// still finishes normally.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					ExceptionHandler.sendException(e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				AnalyticsLib.track("backuprestoredone");
				// Albums, photos and videos add ids, so each affected album gets one
				// AlbumPhotosChangedEvent before the overall completion event.
				for(String albumId : albumIds){
					EventBus.getDefault().post(new AlbumPhotosChangedEvent(albumId));
				}
				EventBus.getDefault().post(new RestoreBackupCompleteEvent());
				title.setText(Util.getString(R.string.backup_restored));
				subtitle.setText(Util.getString(R.string.backup_restored_dialog_subtitle));
				message.setText(Util.getString(R.string.delta_backup_title_complete));
				progressWrap.setVisibility(View.GONE);
				actionButton.setVisibility(View.VISIBLE);
				cardDivider.setVisibility(View.VISIBLE);
				actionButton.setText(Util.getString(R.string.relaunch_shoto));
				// Set last, so the next button tap takes the relaunch branch.
				PreferencesUtil.setBackupRestored(true);

			}
		}.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
	}

	/**
	 * Animates over 300 ms and forwards only onAnimationEnd to the callback; a null callback just
	 * plays the animation.
	 */
	public void setProgressAnimationWithCallback(int progress, Animator.AnimatorListener callback){
		ObjectAnimator me = progressView.getProgressAnimation(progress);
		me.setDuration(300);
		me.addListener(new AnimationCallbacks() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(callback!=null) callback.onAnimationEnd(animation);
			}
		});
		me.start();
	}

	/**
	 * Repost only while a restore is running and the card is shown, so events arriving off screen
	 * cause no database reads.
	 */
	public void updateCounts(){
		LogUtil.controlledLog("ZEUS", "updateCounts processed! shown : "+itemView.isShown());
		if(PreferencesUtil.restoringBackup() && itemView.isShown()) {
			handlerRestore.removeCallbacks(runnableRestore);
			handlerRestore.postDelayed(runnableRestore, 10);
		}
	}

	/**
	 * Clears only the restoring flag and shows the restore button again; processing or restored
	 * flags are left unchanged.
	 */
	private void cancelRestore(){
		PreferencesUtil.setRestoringBackup(false);
		progressWrap.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		cardDivider.setVisibility(View.VISIBLE);
		actionButton.setText(Util.getString(R.string.restore_files));

	}

	/**
	 * Resets the bar to 5 of 100 so a new restore starts with some visible progress.
	 */
	private void startRestore(){
		progressView.setMax(100);
		progressView.setProgress(5);
	}

	/**
	 * Each processed delta event triggers one progress refresh through updateCounts.
	 */
	public void onEvent(RestoredDeltaProcessedEvent event){
		updateCounts();
	}
}
