/*
 * Shows a horizontal list of taggable people as avatars with names and lets the user toggle each
 * one in or out of a shared selection. setData fills the rows, and onBindViewHolder draws each row
 * by model type and restores its selected look from selectedList. A tap runs
 * performFriendViewSelection, which edits selectedList, updates the avatar and hands the whole
 * list to the dialog listener. selectedList is the only record of selection, so preselected items
 * must be passed to setSelectedList before rows bind.
 */
package com.brivora.shoto.adapters.lists.faces

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.Model
import com.brivora.shoto.R
import com.brivora.shoto.interfaces.TaggableModel
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.models.Contact
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.LoggedInModel
import com.brivora.shoto.views.dialogs.contextual.TagAndShareOverlayDialog
import com.brivora.shoto.views.images.AvatarIconView
import com.brivora.shoto.views.images.ToggleShareAvatarIconView
import com.brivora.shoto.views.textViews.BaseTextView

class TagAndShareOverlayAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; setData replaces them as a whole.
     */
    val data: ArrayList<TaggableModel> = ArrayList()
    var iListener: TagAndShareOverlayDialog.IListener? = null
    /**
     * Models currently chosen. Membership is checked with contains, so it relies on the models'
     * equality, and this same list object is passed to the listener on every tap.
     */
    val selectedList: MutableList<TaggableModel> = ArrayList()
    internal var inSearchMode: Boolean = false
    internal var searchText: String = ""
    protected var defSize = AvatarIconView.size.avatar_tag_and_share_list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_horizontal_smart_share, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ViewHolder
        val friendView = holder.avatar
        val model = data[position]

        // Database-backed rows are Friend or Contact; a Model that is not a Friend is bound as a
        // Contact.
        if (model is Model) {
            val dbModel = data[position] as Model
            friendView.setBorderDrawable(ContextCompat.getDrawable(friendView.context, R.drawable.border_blue_empty_circle))

            val tickDrawable = ContextCompat.getDrawable(friendView.context, R.drawable.ic_done)
            if (tickDrawable != null) {
                tickDrawable.setColorFilter(ContextCompat.getColor(friendView.context, R.color.white), PorterDuff.Mode.SRC_IN)
            }
            friendView.setToggleResource(ContextCompat.getDrawable(friendView.context, R.drawable.blue_circle), tickDrawable)

            if (dbModel is Friend) {
                friendView.setFriend(dbModel, false)
                holder.name.text = dbModel.fancyName

            } else {
                friendView.setContact(dbModel as Contact)
                holder.name.text = (dbModel as Contact).fancyName
            }


        } else if (model is LoggedInModel) {
            // The logged-in user has no Friend record, so the avatar gets null with the flag set,
            // and the name comes from the model itself.
            val userModel = data[position] as LoggedInModel
            friendView.setFriend(null, true)
            holder.name.text = userModel.name
        }
        // Runs for every row after the type-specific setup.
        friendView.setBorderDrawable(ContextCompat.getDrawable(friendView.context, R.drawable.border_blue_empty_circle))
        friendView.setToggleResource(ContextCompat.getDrawable(friendView.context, R.drawable.seleced_blue), null)

        // Rows are recycled, so the selected look is worked out again from selectedList on each
        // bind rather than kept from the previous item.
        setAutoSelection(model, friendView)

        // These override the white 15sp text set when the holder was created.
        holder.name.setTextColor(Util.getColor(R.color.text_color_def))
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        holder.avatar.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)


        // The listener captures this row's model, so a tap always toggles the item bound here.
        friendView.setOnClickListener { performFriendViewSelection(model, position, friendView) }

        setFontStyle(holder.name)
    }

    fun setFontStyle(tvName: BaseTextView) {
        tvName.setTypeFace(tvName.context, Typeface.BOLD)
    }

    /**
     * Copies the given items, so later changes to the caller's list do not reach the rows, then
     * redraws everything.
     */
    fun setData(data: List<TaggableModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * If the model is already chosen, it is removed and its avatar cleared; otherwise it is added,
     * shown as selected and tracked for analytics. Either way the listener then receives the model
     * and the updated selectedList.
     */
    fun performFriendViewSelection(model: TaggableModel, position: Int, friendView: ToggleShareAvatarIconView) {
        if (selectedList.contains(model)) {
            selectedList.remove(model)
            friendView.hideBorder()
            friendView.hideToggle()
        } else {
            selectedList.add(model)
            friendView.showBorder()
            friendView.showToggle()
            AnalyticsLib.track("tagfromsuggestioncard")
        }
        if (iListener != null) {
            iListener!!.onItemCLick(model, selectedList)
        }

    }

    inner class ViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val avatar: ToggleShareAvatarIconView
        var name: BaseTextView

        /**
         * Sets the avatar size once per holder from defSize; the text styling here is replaced on
         * bind.
         */
        init {
            avatar = layout.findViewById(R.id.avatar)
            name = layout.findViewById(R.id.name)
            avatar.setSize(defSize)

            name.setTextColor(Util.getColor(R.color.white))
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

        }
    }

    fun setAutoSelection(model: TaggableModel, friendView: ToggleShareAvatarIconView) {
        if (selectedList.contains(model)) {
            friendView.showBorder()
            friendView.showToggle()
        } else {
            friendView.hideBorder()
            friendView.hideToggle()
        }
    }

    fun setInSearchMode(inSearchMode: Boolean) {
        this.inSearchMode = inSearchMode
    }

    fun setSearchText(query: String) {
        this.searchText = query
    }


    fun setTagAndShareIListener(tagAndShareIListener: TagAndShareOverlayDialog.IListener) {
        iListener = tagAndShareIListener
    }

    /**
     * Replaces the selection without notifying, so rows already on screen show it only after they
     * are bound again.
     */
    fun setSelectedList(contactsList: List<TaggableModel>) {
        this.selectedList.clear()
        this.selectedList.addAll(contactsList)
    }
}
