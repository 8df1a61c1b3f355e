/*
 * Keeps sync deltas as ActiveAndroid rows: each one records an action (create, update or destroy)
 * on a target type and id, plus its changes and target ids as JSON text. Server deltas are built
 * from a map and saved by the map constructor. The Share constructor makes a local update delta
 * with index -1. A null Processed value marks a delta as pending; getUnprocessed returns the
 * pending ones in ascending index order, and processed() and checkActionOverriten close them. The
 * index helpers combine the highest stored DeltaIndex with indexes kept in preferences.
 */
package com.brivora.shoto.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Delta extends Model {

    /**
     * Unique with REPLACE, so saving a delta whose id already exists overwrites the stored row.
     */
    @Column(name = "DeltaId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String deltaId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "DeltaAction")
    public String deltaAction;

    @Column(name = "TargetType")
    public String targetType;

    @Column(name = "TargetId")
    public String targetId;

    @Column(name = "OtherId")
    public String otherId;

    @Column(name = "Changes")
    public String changes;

    /**
     * Text of a JSON array of ids, read through hasTargetIds and getTargetIds.
     */
    @Column(name = "TargetIds")
    public String targetIds;

    @Column(name = "DeltaIndex")
    public Integer deltaIndex;

    /**
     * Null means pending, because getUnprocessed selects Processed IS NULL; true or false means it
     * has been handled.
     */
    @Column(name = "Processed")
    public Boolean processed;

    @Column(name = "Reload")
    public Boolean reload;

    /**
     * These defaults mark the delta as processed (false, not null), so a delta made with this
     * constructor is not returned by getUnprocessed unless Processed is cleared.
     */
    public Delta() {
        processed = false;
        deltaIndex = 0;
        reload = false;
        targetIds = "[]";
    }

    /**
     * Does not chain to the no-argument constructor, so processed, reload and targetIds stay null
     * unless the map sets them; a server delta built here is therefore pending. Constructing it
     * saves it at once, and an existing DeltaId is replaced.
     */
    public Delta(Map<String, Object> hash) {
        JsonUtil.createFromHash(hash, this);
        this.deltaId = (String) hash.get("id");
        if (deltaIndex == null) {
            deltaIndex = 0;
        }

        save();
    }

    public static Delta update(Delta delta, Map<String, Object> hash) {
        JsonUtil.createFromHash(hash, delta);
        delta.save();
        return delta;
    }

    /**
     * Builds a local update delta for a share and saves it. The id uses a nanoTime suffix to keep
     * it unique, index -1 places it ahead of server deltas in getUnprocessed, and a null processed
     * value makes it pending. targetIds stays null.
     */
    public Delta(Share share) {
        deltaId = "GENERATED_" + System.nanoTime();
        createdAt = TimeUtil.getISODate();
        updatedAt = createdAt;
        userId = Constants.user_id();
        deltaIndex = -1;
        deltaAction = Action.update.value();
        otherId = share.otherId;
        targetId = share.shareId;
        targetType = Target.share.value();
        processed = null;
        reload = false;
        save();
    }

    public enum Target {
        album("Album"),
        photo("Photo"),
        video("Video"),
        share("Share"),
        trip("Trip"),
        user("User"),
        contact("Contact"),
        face("Face");

        private String value;
        /**
         * Each constant carries the exact string stored in TargetType; target() compares against
         * that string.
         */
        Target(String v) { value = v; }
        public String value() { return value; }
    }

    public enum Action {
        create("create"),
        update("update"),
        destroy("destroy");

        private String value;
        Action(String v) { value = v; }
        public String value() { return value; }
    }

    public static List<Delta> getAll() {
        return new Select()
                .all()
                .from(Delta.class)
                .execute();
    }

    public static int getLastIndex() {
        // Takes the larger of the preference index and the highest stored DeltaIndex, then floors
        // the result at 0. For example, a preference of 120 and a stored maximum of 135 give 135,
        // while an empty table with a preference of -1 gives 0.
        int lastPrefsIndex = PreferencesUtil.getLastDeltaIndex();
        Delta delta = new Select()
                .from(Delta.class)
                .orderBy("DeltaIndex DESC")
                .executeSingle();

        if (delta != null) {
            lastPrefsIndex = Math.max(lastPrefsIndex, delta.deltaIndex);
        }

        return Math.max(lastPrefsIndex, 0);
    }

    public static int getOldLastIndex() {
        int lastPrefsIndex = PreferencesUtil.getLastDeltaIndexBeforeOB();
        // With a positive preference, only rows below that index count: a preference of 120 with
        // stored indexes 100, 119 and 130 gives 119. Otherwise the filter is 1 = 1, which gives
        // the highest index overall.
        String strWhere = lastPrefsIndex > 0 ? ("DeltaIndex < '" + lastPrefsIndex + "'") : "1 = 1";

        Delta delta = new Select()
                .from(Delta.class)
                .where(strWhere)
                .orderBy("DeltaIndex DESC")
                .executeSingle();

        return Math.max(delta != null ? delta.deltaIndex : 0, 0);
    }

    public static List<Delta> getUnprocessed() {
        return new Select()
                .from(Delta.class)
                .where("Processed IS NULL")
                .orderBy("DeltaIndex ASC")
                .execute();
    }

    public Boolean target(Target target) {
        // Requires a non-null targetType and deltaAction; equals on a null field throws
        // NullPointerException.
        return targetType.equals(target.value());
    }

    public Boolean action(Action action) {
        return deltaAction.equals(action.value());
    }

    public void processed(Boolean value) {
        processed = value;
        save();
    }

    /**
     * Closes this older delta when newDelta supersedes it. That happens when newDelta is a
     * destroy, when this delta is a destroy and newDelta is a create, or when both have the same
     * action. For example, a create followed by an update leaves this delta pending. Each
     * processed(true) saves the row at once.
     */
    public void checkActionOverriten(Delta newDelta) {
        if (newDelta.action(Action.destroy)) {
            processed(true);
            return;
        }

        if (action(Action.destroy) && newDelta.action(Action.create)) {
            processed(true);
            return;
        }

        if (deltaAction.equals(newDelta.deltaAction)) {
            processed(true);
        }
    }

    public Map<String, Object> getChanges() {
        JSONObject jsonObject = JsonUtil.safeJsonObject(changes);
        // Deltas at or below the index kept from before OB get their status rewritten from X to
        // processed_X. A failure is reported, and the changes are still returned.
        if (deltaIndex <= PreferencesUtil.getLastDeltaIndexBeforeOB()) {
            try {
                // mark the status of older deltas as processed
                String status = JsonUtil.safeJsonString(jsonObject, "status");
                if (!TextUtils.isEmpty(status)) {
                    jsonObject.put("status", "processed_" + status);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

        }
        return JsonUtil.convertJson(jsonObject);
    }

    public Boolean hasTargetIds() {
        // A null value or an empty array counts as having no target ids.
        return targetIds != null && JsonUtil.safeJsonArray(targetIds).length() > 0;
    }

    public Set<String> getTargetIds() {
        JSONArray jsonArray = JsonUtil.safeJsonArray(targetIds);
        return JsonUtil.toSet(jsonArray);
    }
}
