/*
 * Row holder for an invite list that shows either a contact or a face. It is registered on the
 * EventBus only while its view is attached to a window. Face change events whose ids match the
 * bound face are handled on the UI thread: the face is replaced and the title and action text are
 * redrawn from local Friend or Contact records. setInvited switches the action button between its
 * invite and invited looks.
 */
package com.brivora.shoto.viewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class InviteElement extends RecyclerView.ViewHolder {
  BaseTextView tvTitle;
  AvatarIconView avatarIconView;
  View imageClose;
  BaseTextView actionButton;
  Contact contact;
  Face face;

  public InviteElement(View itemView) {
    super(itemView);
    tvTitle = (BaseTextView) itemView.findViewById(R.id.tv_title);
    avatarIconView = (AvatarIconView) itemView.findViewById(R.id.avatar);
    imageClose = itemView.findViewById(R.id.image_close);
    actionButton = (BaseTextView) itemView.findViewById(R.id.actionButton);
    // Registered while the holder's view is attached, so events reach whichever face is bound at the time.
    itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        EventBus.getDefault().register(InviteElement.this);
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        EventBus.getDefault().unregister(InviteElement.this);
      }
    });
  }

  /**
   * Returns the action button to the not-invited text and background.
   */
  public void resetElement() {
    setInvited(false);
  }

  public void setInvited(boolean isInvited) {
    if (isInvited) {
      actionButton.setText(Util.getString(R.string.invited));
      actionButton.setBackgroundResource(R.drawable.disable_action_button_bg);
    } else {
      actionButton.setText(Util.getString(R.string.invite));
      actionButton.setBackgroundResource(R.drawable.white_rect_round_corner);
    }
  }

  /**
   * Sets the title from the contact's fancy name; the face field is not touched here, so a face
   * bound earlier still receives events.
   */
  public void setData(Contact contact) {
    this.contact = contact;
    tvTitle.setText(contact.getFancyName());
    avatarIconView.setContact(contact);
  }

  public void setFaceData(Face face) {
    this.face = face;
    avatarIconView.setFace(this.face);
  }

  public BaseTextView getTvTitle() {
    return tvTitle;
  }

  public View getImageClose() {
    return imageClose;
  }

  public BaseTextView getActionButton() {
    return actionButton;
  }

  /**
   * Needs a bound face, since the isTagged call throws on null. A tagged face titles the row with
   * the first name of the friend matched by otherId, or else of the contact matched by contactId.
   * The title is empty if neither record is found. The action text reads edit for a tagged face
   * and tag otherwise.
   */
  protected void refreshFace() {
    setFaceData(face);

    if (face.isTagged()) {
      String firstName = "";
      // When both ids are set, the friend lookup wins and the contact id is not checked.
      if (!face.isOtherIdEmpty()) {
        Friend friend =
            new Select().from(Friend.class).where("OtherId = ?", face.otherId).executeSingle();
        if (friend != null) {
          firstName = friend.getFirstName();
        }
      } else if (!face.isContactIdEmpty()) {
        Contact contact =
            new Select().from(Contact.class).where("ContactId = ?", face.contactId).executeSingle();
        if (contact != null) {
          firstName = contact.getFirstName();
        }
      }
      this.getTvTitle().setText(firstName);
      getActionButton().setText(Util.getString(R.string.edit));
    } else {
      this.getTvTitle().setText(Util.getString(R.string.who_is_this));
      getActionButton().setText(Util.getString(R.string.tag));
    }
  }

  /**
   * Ignores events while no face is bound or when the ids differ; the new face is assigned inside
   * the posted task, on the UI thread.
   */
  public void onEvent(FaceChangedEvent event) {
    if (face != null) {
      if (event.getFace() != null && event.getFace().faceId.equals(face.faceId)) {
        ThreadUtil.postToUiThread(() -> {
          face = event.getFace();
          refreshFace();
        });
      }
    }
  }

  public void onEvent(FaceGroupChangedEvent event) {

    // Each matching id posts its own reload, so an id listed twice refreshes the row twice.
    for (int i = 0; i < event.getFaceIdList().size(); i++) {
      String faceId = event.getFaceIdList().get(i);
      if (face != null) {
        if (faceId != null && faceId.equals(face.faceId)) {
          ThreadUtil.postToUiThread(() -> {
            // face.faceId is read when the task runs, so the face bound at that moment is reloaded
            // from storage.
            face = Face.searchById(face.faceId);
            refreshFace();
          });
        }
      }
    }
  }

}
