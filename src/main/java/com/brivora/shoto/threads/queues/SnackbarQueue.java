/*
 * Holds one process-wide list of pending snackbar actions, each tied to an element id and a type
 * code, plus a set of share target ids marked as in progress. Every access to the list, the set
 * and the currentAction cursor goes through a single-permit semaphore used as a lock. Callers add
 * actions with enqueueAction and read them with getNextAction, getLatestAction or
 * getNextEnquedAction, which also move the cursor. dequeueAction() then drops whichever action the
 * cursor last pointed at. Progress and result updates change actions in place, and enqueueAction
 * and updateShareProgressAction post an event after releasing the lock.
 */
package com.brivora.shoto.threads.queues;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShotoSnackBarActionAddedEvent;
import com.brivora.shoto.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class SnackbarQueue {
    /**
     * Kept in insertion order; Action does not override equals, so remove and indexOf match the
     * exact instance, not an equal-looking one.
     */
    protected List<Action> actionList = new ArrayList<>();
    private static volatile SnackbarQueue self;
    /**
     * Cursor set by the three get methods, or set to null when they find nothing; read by
     * dequeueAction(), isCurrentAction and getCurrentAction.
     */
    Action currentAction;
    /**
     * Guarded by the same semaphore as the list; as a HashSet it holds each id at most once.
     */
    protected Set<String> shareTargetIdInProgress = new HashSet<>();
    /**
     * One permit makes this a mutex, but it is not reentrant, so a method holding it must not call
     * another method of this class.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null check stops two threads that both passed the first from creating two queues.
     */
    public static SnackbarQueue getInstance() {
        if (self == null) {
            synchronized (SnackbarQueue.class) {
                if (self == null) {
                    self = new SnackbarQueue();
                }
            }
        }
        return self;
    }

    public void enqueueAction(Action action) {
        // acquireUninterruptibly keeps a thread interrupt from skipping the lock, so each acquire
        // is matched by the release below.
        semaphore.acquireUninterruptibly();
        printActions("Enqueue");
        actionList.add(action);
        LogUtil.controlledLog("ZEUS", "Added action : " + action.getAction() + ", eId = " + action.elementId);
        semaphore.release();
        // Posted after release so that a subscriber handling the event on this thread and calling
        // back into the queue does not wait on the held permit.
        EventBus.getDefault().post(new ShotoSnackBarActionAddedEvent(action.getAction()));
    }

    public void dequeueAction(Action action) {
        semaphore.acquireUninterruptibly();
        printActions("Dequeue");
        // Removes by identity; an action that is not in the list leaves the list unchanged.
        actionList.remove(action);
        semaphore.release();
    }

    public int size() {
        semaphore.acquireUninterruptibly();
        int size = actionList.size();
        semaphore.release();
        return size;
    }

    /**
     * Removes the action the last get call chose, and does nothing if that call found none. The
     * cursor is not cleared, so a second call finds nothing left to remove.
     */
    public void dequeueAction() {
        semaphore.acquireUninterruptibly();
        printActions("Dequeue");
        if (actionList != null && !actionList.isEmpty()) {
            if (currentAction != null) {
                LogUtil.controlledLog("ZEUS", "Removed action : " + currentAction.getAction() + ", eId = " + currentAction.elementId);
                actionList.remove(currentAction);
            }
        }
        semaphore.release();
    }

    public Action getNextAction() {
        semaphore.acquireUninterruptibly();
        Action action = null;
        if (actionList != null && !actionList.isEmpty()) {
            action = actionList.get(0);
        }
        // Assigned even when the result is null, which clears the cursor.
        currentAction = action;
        semaphore.release();
        return action;
    }

    public Action getLatestAction() {
        semaphore.acquireUninterruptibly();
        Action action = null;
        if (actionList != null && !actionList.isEmpty()) {
            action = actionList.get(actionList.size() - 1);
        }
        currentAction = action;
        semaphore.release();
        return action;
    }

    /**
     * Example with list [A, B, C]: for B, indexOf gives 1 and C is returned; for C, index 2 equals
     * size - 1 and null is returned; for an action not in the list, indexOf gives -1, which
     * differs from size - 1, so A at index 0 is returned.
     */
    public Action getNextEnquedAction(Action action) {
        semaphore.acquireUninterruptibly();
        Action nextAction = null;
        if (action != null) {
            if (actionList != null && !actionList.isEmpty()) {
                int index = actionList.indexOf(action);
                if (actionList.size() - 1 != index) {
                    nextAction = actionList.get(index + 1);
                }
            }
        }
        currentAction = nextAction;
        semaphore.release();
        return nextAction;
    }

    /**
     * Leaves the cursor alone; returns the earliest action whose type equals actionType, or null.
     */
    public Action getFirstActionByType(int actionType) {
        semaphore.acquireUninterruptibly();
        Action action = null;
        if (actionList != null && !actionList.isEmpty()) {
            for (Action firstAction : actionList) {
                if (firstAction != null && (firstAction.getAction() == actionType)) {
                    action = firstAction;
                    break;
                }
            }
        }
        semaphore.release();
        return action;
    }

    public List<Action> getActionListByElementId(String elementId) {
        semaphore.acquireUninterruptibly();
        List<Action> actions = new ArrayList<Action>();
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action : actionList) {
                if (action != null && action.getElementId().equals(elementId)) {
                    actions.add(action);
                }
            }
        }
        semaphore.release();
        return actions;
    }

    /**
     * Updates every action matching both the element id and the type, not only the first, then
     * posts an event carrying the type even when nothing matched.
     */
    public void updateShareProgressAction(String elementId, int actionToBeUpdated, int progress, int uploaded) {
        semaphore.acquireUninterruptibly();
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action : actionList) {
                if (action != null && elementId.equals(action.getElementId()) && action.getAction() == actionToBeUpdated) {
                    action.setProgress(progress);
                    action.setUploaded(uploaded);
                }
            }
        }
        semaphore.release();
        EventBus.getDefault().post(new ShotoSnackBarActionAddedEvent(actionToBeUpdated));
    }

    /**
     * Matches are gathered first and removed with removeAll after the loop, because removing
     * inside the for-each would throw ConcurrentModificationException.
     */
    public void removeAllActions(String elementId) {
        semaphore.acquireUninterruptibly();
        List<Action> actionsToBeRemoved = new ArrayList<>();
        if (actionList != null) {
            for (Action action : actionList) {
                if (action.elementId.equals(elementId))
                    actionsToBeRemoved.add(action);
            }
            actionList.removeAll(actionsToBeRemoved);
        }
        semaphore.release();
    }

    public int getActionTypeCount(int actionType) {
        semaphore.acquireUninterruptibly();
        int count = 0;
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action : actionList) {
                if (action != null && action.getAction() == actionType)
                    count++;
            }
        }
        semaphore.release();
        return count;
    }

    /**
     * True when there is no cursor, so an empty selection counts as a match for any type.
     */
    public boolean isCurrentAction(int actionType) {
        semaphore.acquireUninterruptibly();
        boolean isActionType = currentAction == null || currentAction.getAction() == actionType;
        semaphore.release();
        return isActionType;
    }

    public void updateShareProgressResultAction(String elementId, int resultAction) {
        semaphore.acquireUninterruptibly();
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action : actionList) {
                // Only placeholder actions are rewritten; once changed to resultAction they no
                // longer match, so a later call for the same element leaves them as they are.
                if (action != null && elementId.equals(action.getElementId()) && action.getAction() == Action.ACTION_SHOW_SHARE_RESULT_PLACEHOLDER) {
                    LogUtil.controlledLog("ZEUS", "Updated action : " + action.getAction() + " to : " + resultAction + ", eId = " + action.elementId);
                    action.setAction(resultAction);
                }
            }
        }
        semaphore.release();
    }

    /**
     * Reads the cursor without taking the semaphore and dereferences it, so it expects a prior get
     * call to have returned a non-null action.
     */
    public int getCurrentAction() {
        return currentAction.getAction();
    }

    public boolean isActionCompleted(String elementId) {
        semaphore.acquireUninterruptibly();
        boolean completed = false;
        if (actionList != null) {
            for (Action action : actionList) {
                if (action.getElementId().equals(elementId) && action.getAction() == Action.ACTION_SHOW_SHARE_SUCCESS) {
                    completed = true;
                    break;
                }
            }
        }
        semaphore.release();
        return completed;
    }

    public boolean hasShareTargetIdInProgress(String shareTargetId) {
        semaphore.acquireUninterruptibly();
        boolean contains = shareTargetIdInProgress.contains(shareTargetId);
        semaphore.release();
        return contains;
    }

    /**
     * Returns false when the id was already present, letting callers detect a duplicate start.
     */
    public boolean addShareTargetIdInProgress(String shareTaskId) {
        semaphore.acquireUninterruptibly();
        boolean add = shareTargetIdInProgress.add(shareTaskId);
        semaphore.release();
        return add;
    }

    /**
     * Returns false when the id was not present.
     */
    public boolean removeShareTargetIdInProgress(String shareTaskId) {
        semaphore.acquireUninterruptibly();
        boolean remove = shareTargetIdInProgress.remove(shareTaskId);
        semaphore.release();
        return remove;
    }

    public int getShareTargetIdInProgressSize() {
        semaphore.acquireUninterruptibly();
        int size = shareTargetIdInProgress.size();
        semaphore.release();
        return size;
    }

    /**
     * One snackbar entry: an element id, a type code from the constants below, and counters that
     * updateShareProgressAction fills in; setAction can change the type later.
     */
    public static class Action {
        public static final int ACTION_SHOW_SHARE_PROGRESS = 1;
        public static final int ACTION_SHOW_SHARE_SUCCESS = 2;
        public static final int ACTION_SHOW_SHARE_ERROR = 3;
        /**
         * Type that updateShareProgressResultAction replaces with a final result type.
         */
        public static final int ACTION_SHOW_SHARE_RESULT_PLACEHOLDER = 4;
        public static final int ACTION_SHOW_UNSHARE = 5;
        private int action;
        private String elementId;
        /**
         * Not set by the constructor; stays 0 until setTotalAssets is called.
         */
        private int totalAssets;
        private int progress;
        private int uploaded;

        public Action(String elementId, int action) {
            this.elementId = elementId;
            this.action = action;
        }

        public String getElementId() {
            return elementId;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public void setTotalAssets(int totalAssets) {
            this.totalAssets = totalAssets;
        }

        public int getTotalAssets() {
            return totalAssets;
        }

        public int getUploaded() {
            return uploaded;
        }

        public void setUploaded(int uploaded) {
            this.uploaded = uploaded;
        }
    }

    // Debug hook; currently does nothing.
    public void printActions(String tag) {
    }

}
