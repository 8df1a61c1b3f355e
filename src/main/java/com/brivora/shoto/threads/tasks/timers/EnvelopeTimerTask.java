/*
 * Posts a refresh event for the envelope bar each time the timer fires this task.
 */
package com.brivora.shoto.threads.tasks.timers;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.RefreshEnvelopeBarEvent;

import java.util.TimerTask;

public class EnvelopeTimerTask extends TimerTask {
    @Override
    public void run() {
        EventBus.getDefault().post(new RefreshEnvelopeBarEvent());
    }
}
