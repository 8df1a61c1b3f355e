package com.brivora.shoto.fragments;

import com.brivora.shoto.fragments.outbox.OutboxActivitiesFragmentNew;

/**
 * The outbox that the timeline opens over its pages: the list of the user's notifications and
 * reminders, with their actions.
 */
public class OutboxFragment extends OutboxActivitiesFragmentNew {
}
