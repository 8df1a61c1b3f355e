/*
 * Wraps one activity-list row and picks the adapter view type the row is drawn with. The
 * notification constructor keeps the notification and its presenter, takes the friend and the
 * label from the presenter's parsed data, and maps the notification kind to a numeric type through
 * one ordered if/else chain. The (type, date) constructor instead builds a row whose type is given
 * directly and which has no notification. Every field can be replaced later through the setters.
 */
package com.brivora.shoto.adapters.lists.data;

import android.text.SpannableString;
import android.util.Log;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;

public class ActivityData
{
	
	
	private Notification notification;
	private SpannableString label;
	private Friend friend;
	
	private int type;
	private String date;
	private boolean forceReset = false;
	/**
	 * Only set by the notification constructor or setPresenter; the (type, date) constructor
	 * leaves it, friend, label and notification null.
	 */
	private NotificationPresenter presenter;
	private Envelope envelope;
	
	/**
	 * Builds a row with no notification: the caller's type is kept exactly as given, with no
	 * mapping applied, and the date is stored for display.
	 */
	public ActivityData(int type, String date)
	{
		this.type = type;
		this.date = date;
		forceReset = false;
	}
	
	/**
	 * A null notification is accepted and gives type 1; date stays null for rows built this way.
	 */
	public ActivityData(Notification notification, NotificationPresenter presenter)
	{
		// The ternary keeps the debug log from dereferencing a null notification.
		Log.d("ZEUS", "ActivityData kind = "+(notification != null ? notification.kind : null));
		this.notification = notification;
		this.presenter = presenter;
		
		
		
		// Falls back to a fresh presenter so the getParsedData calls below have an object to run
		// on, and getPresenter returns non-null until setPresenter replaces it.
		if (this.presenter == null)
		{
			this.presenter = new NotificationPresenter();
		}
		
		// getParsedData is called once per field: first supplies the friend and second the label.
		friend = this.presenter.getParsedData().first;
		label = this.presenter.getParsedData().second;
		
		// Map the notification kind to the adapter's view type
		if(notification != null)
		{
			// The branches are tested top to bottom and the first kind that matches sets the type,
			// so each kind reaches only the first branch naming it; for example friendTravelling
			// and friendTravellingRequested both end up as 25, through separate branches.
			if (notification.kind(States.notificationType.journal) || notification.kind(States.notificationType.friendJournalCard))
			{
				type = 5;
			}
			else if (notification.kind(States.notificationType.swappable_journal))
			{
				// The presenter decides the layout: 6 when it is not a face card, 9 when it is.
				if (!this.presenter.isFaceCard())
				{
					type = 6;
				}
				else
				{
					type = 9;
				}
			}
			else if (notification.kind(States.notificationType.photoLike))
			{
				// A like on someone else's photo gets its own type: with subjectId "u2" and
				// current user "u1" the type is 44; with a null subjectId or one equal to the
				// current user it is 7.
				if (notification.subjectId != null && !notification.subjectId.equals(Constants.user_id()))
				{
					type = 44;
				}
				else
				{
					type = 7;
				}
			}
			else if (notification.kind(States.notificationType.photoComment))
			{
				// Same subject test as photoLike: 45 when another user is the subject, otherwise
				// 8.
				if (notification.subjectId != null && !notification.subjectId.equals(Constants.user_id()))
				{
					type = 45;
				}
				else
				{
					type = 8;
				}
				
			}
			else if (notification.kind(States.notificationType.envelopeCreated))
			{
				type = 14;
			}
			else if (notification.kind(States.notificationType.envelopeEnded))
			{
				type = 41;
			}
			else if (notification.kind(States.notificationType.envelopeStarted))
			{
				type = 40;
			}
			
			else if (notification.kind(States.notificationType.envelopeJoined))
			{
				type = 15;
			}
			
			else if (notification.kind(States.notificationType.envelopeFirstPhoto) || notification.kind(States.notificationType.envelopePhotosAdded))
			{
				// Both envelope photo kinds share the subject test: 43 when another user is the
				// subject, 42 when the subject is null or the current user.
				if (notification.subjectId != null && !notification.subjectId.equals(Constants.user_id()))
				{
					type = 43;
				}
				else
				{
					type = 42;
				}
			}
			else if (notification.kind(States.notificationType.photosMemory))
			{
				type = 17;
			}
			else if (notification.kind(States.notificationType.friendJoinedInvite))
			{
				type = 18;
			}
			else if (notification.kind(States.notificationType.friendTravelling))
			{
				type = 25;
			}
			else if (notification.kind(States.notificationType.peekCardRequest))
			{
				type = 27;
			}
			else if (notification.kind(States.notificationType.sharedPhotoLocal) || notification.kind(States.notificationType.invite_to_app_local) || notification.kind(States.notificationType.friendTravellingRequestedLocal))
			{
				type = 30;
			}
			else if (notification.kind(States.notificationType.journalCardLocal))
			{
				type = 31;
			}
			else if (notification.kind(States.notificationType.startSharing))
			{
				type = 32;
			}
			else if (notification.kind(States.notificationType.albumChange) || notification.kind(States.notificationType.discoverRealtime))
			{
				type = 1;
			}
			else if(notification.kind(States.notificationType.requestPhotos))
			{
				type = 38;
			}
			else if (notification.kind(States.notificationType.friendTravellingRequested))
			{
				type = 25;
			}
			else if (notification.kind(States.notificationType.sharedPhoto) || notification.kind(States.notificationType.sharedTaggedPhotos))
			{
				type = 3;
			}
			else if (notification.kind(States.notificationType.sharedPhotosAction))
			{
				type = 9;
			}
			else if(notification.kind(States.notificationType.face_tagged_photos))
			{
				type = 6;
			}
			else if (notification.kind(States.notificationType.faces_found))
			{
				type = 11;
			}
			else if(notification.kind(States.notificationType.new_photos_added))
			{
				type = 6;
			}
			else if (notification.kind(States.notificationType.mediaCreated))
			{
				type = 46;
			}
			else if (notification.kind(States.notificationType.wallpaper) || notification.kind(States.notificationType.wallpaper_downloaded))
			{
				type = 47;
			}
			else
			{
				// Album and trip invites or additions depend on whether the presenter reports
				// hidden photos: 10 if it does, 2 if not.
				if(notification.kind(States.notificationType.albumInvite) || notification.kind(States.notificationType.photosAdded) || notification.kind(States.notificationType.tripInvite) || notification.kind(States.notificationType.tripPhotosAdded))
				{
					if (this.presenter.hiddenPhotos())
					{
						type = 10;
					}
					else
					{
						type = 2;
					}
				}
				else
				{
					// Kinds not named anywhere above fall back on whether the notification carries
					// photos: 2 with photos, otherwise 1.
					if (!notification.hasPhotos())
					{
						if (notification.kind(States.notificationType.envelopeJoined) && notification.getSubjectId() == null )
						{
							if (notification.subjectId == null)
							{
								type = 42;
							}
							else
							{
								type = 43;
							}
						}
						else
						{
							type = 1;
						}
					}
					else
					{
						type = 2;
					}
				}
			}
		}
		else
		{
			type = 1;
		}
		
		// Both constructors start with forceReset false; only setForceReset turns it on.
		forceReset = false;
	}
	
	public Notification getNotification()
	{
		return notification;
	}
	
	public Friend getFriend() {
		return friend;
	}
	
	public SpannableString getLabel() {
		return label;
	}
	
	public int getType() {
		return type;
	}
	
	public String getDate() {
		return date;
	}
	
	public boolean isForceReset() {
		return forceReset;
	}
	
	public void setFriend(Friend friend) {
		this.friend = friend;
	}
	
	public void setLabel(SpannableString label) {
		this.label = label;
	}
	
	public void setNotification(Notification notification)
	{
		this.notification = notification;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setForceReset(boolean forceReset) {
		this.forceReset = forceReset;
	}
	
	public NotificationPresenter getPresenter() {
		return presenter;
	}
	
	public Envelope getEnvelope() {
		return envelope;
	}
	
	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}
	
	public void setPresenter(NotificationPresenter presenter)
	{
		this.presenter = presenter;
	}
}
