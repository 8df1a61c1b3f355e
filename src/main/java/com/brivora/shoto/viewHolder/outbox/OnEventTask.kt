/*
 * Rebuilds a two-icon card's outbox data from an updated notification in doInBackground, then
 * hands the result to the card's setData through a UI-thread post. Parsing failures are reported,
 * and the card is then given null.
 */
package com.brivora.shoto.viewHolder.outbox

import android.text.SpannableString
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.models.OutboxData
import com.brivora.shoto.presenter.OutboxDataCreator
import com.brivora.shoto.threads.tasks.VoidTask

class OnEventTask(
    private val icons: NotificationElementTwoIcons,
    private val event: NotificationUpdatedEvent
) :
    VoidTask() {

    /**
     * Stays null when parsing yields no pair or throws, and in that case the card receives null.
     */
    var outboxData : OutboxData? = null

    override fun doInBackground(vararg voids: Void?): Void? {
        try {
            val data =
                OutboxDataCreator(event.notification)
            // The pair's second element is used as the label and is cast to SpannableString.
            val pair = data.parsedData
            if (pair != null) {
                // The new data pairs the card's own notification with a creator built from the
                // event's notification.
                val outboxData = OutboxData(icons.notification, data)
                outboxData.setLabel(pair.second as SpannableString?)
                this.outboxData = outboxData
            }
        } catch (e: Exception) {
            // Any exception is reported and not rethrown, so onPostExecute still runs.
            ExceptionHandler.sendException(e)
        }
        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)
        ThreadUtil.postToUiThread(Runnable {
            icons.setData(outboxData)
        })
    }

}
