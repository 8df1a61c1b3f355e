/*
 * Stores other users as rows of the Friend table through ActiveAndroid, and offers static queries
 * that filter those rows by status, leave out friends the caller already holds, and rank name
 * searches. Server hashes enter through create and updateOrCreate, which copy fields with
 * JsonUtil, save only when some property changed, and drop the cached avatar and post an event
 * when the avatar index moves. Lookups by OtherId, names and contact data check GlobalCache before
 * the database and put found values back into it. A friend whose FriendId contains "generated" is
 * temporary and its save throws, so every persisting setter must be kept away from such instances.
 * The class also builds display strings: joined name lists, initials, short names and last-seen
 * texts.
 */
package com.brivora.shoto.models;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.SortMap;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.cache.MainCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.exceptions.DefaultException;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.images.BaseImageView;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Table(name = "Friend")
public class Friend extends com.activeandroid.Model implements TaggableModel {
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  /**
   * Exposed to Gson but not a Column, so the value lives only in memory and is never written to
   * the table.
   */
  @Expose
  public String query;

  @Column(name = "UserId")
  public String userId;

  /**
   * Loads every friend whose OtherId is in ids and keys the result by display name rather than id,
   * so friends sharing a name compete for a single key.
   */
  public static SortMap<String, Friend> getNameHash(List<String> ids) {
    SortMap<String, Friend> nameHash = new SortMap<>();
    List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(ids));

    for (Friend friend : friends) {
      nameHash.put(friend.name, friend);
    }

    return nameHash;
  }

  /**
   * Leaves out hidden rows and returns the rest sorted case-insensitively by name.
   */
  public static List<Friend> getFriends(List<String> ids) {
    List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId",
        "Status != 'hidden'", new ModelUtil.ParamsList(ids));
    sort(friends);
    return friends;
  }

  /**
   * Only Friend and Contact elements contribute a first name; other model types are skipped. The
   * joined text is built without the "you" prefix.
   */
  public static String getNames(Collection<? extends Model> elements) {
    List<String> names = new ArrayList<>();

    for (Model element : elements) {
      if (element instanceof Friend) {
        names.add(((Friend) element).getFirstName());
      } else if (element instanceof Contact) {
        names.add(((Contact) element).getFirstName());
      }
    }

    return getNameList(names);
  }

  public static String getNameList(List<String> names) {
    return getNameList(names, false);
  }

  /**
   * Sorts the caller's list in place and may insert into it, so the list must be mutable and
   * youFlag non-null. For example, ["Cy","Al","Bo","Di"] becomes "Al, Bo " plus and_n_other with
   * 2; three names give "Al, Bo " plus and_one_other; two give "Al & Bo"; an empty list gives "".
   */
  public static String getNameList(List<String> elements, Boolean youFlag) {
    final String separator = ", ";
    String nameList = "";

    Collections.sort(elements);
    // The localized "you" is inserted after sorting, so it always leads the list.
    if (youFlag) {
      elements.add(0, Util.getString(R.string.you));
    }

    if (!elements.isEmpty()) {
      nameList = elements.get(0);
    }

    if (elements.size() > 1) {
      if (elements.size() == 2) {
        nameList += " & " + elements.get(1);
      } else {
        nameList += separator + elements.get(1) + " ";

        if (elements.size() == 3) {
          nameList += Util.getString(R.string.and_one_other);
        } else {
          // The first two names are already spelled out, so only the rest are counted: five names
          // give n = 3.
          int n = elements.size() - 2;
          nameList += Util.getString(R.string.and_n_other, n + "");
        }
      }
    }

    return nameList;
  }

  /**
   * Sorts the friends in place by name. With youFlag the head is "you" and startIndex stays 0, so
   * every friend counts; without it the first friend's first name is the head. Traces: you plus
   * one friend gives "You & Al"; you plus three gives "You " plus and_n_other with 3; no flag and
   * three friends gives "Al " plus and_n_other with 2. An empty list returns "" even when youFlag
   * is set.
   */
  public static String getSingleNameList(List<Friend> elements, Boolean youFlag) {
    String nameList = "";

    sort(elements);
    if (!elements.isEmpty()) {
      int startIndex = 0;
      if (youFlag) {
        nameList = Util.getString(R.string.you);
      } else {
        nameList = elements.get(0).getFirstName();
        startIndex = 1;
      }

      if (elements.size() > startIndex) {
        if (elements.size() == startIndex + 1) {
          nameList += " & " + elements.get(startIndex).getFirstName();
        } else {
          nameList += " ";
          int n = elements.size() - startIndex;
          nameList += Util.getString(R.string.and_n_other, n + "");
        }
      }
    }

    return nameList;
  }

  /**
   * The hash's "id" becomes friendId and a random color index is assigned before saving. The id
   * must be non-null and must not contain "generated", because save throws for temporary friends.
   */
  public static Friend create(Map<String, Object> userHash) {
    String userId = (String) userHash.get("id");
    Friend user = new Friend();
    JsonUtil.createFromHash(userHash, user);
    user.friendId = userId;
    user.avatarEnum = generateAvatar();
    user.save();
    return user;
  }

  /**
   * Picks a uniform index from 0 to one less than the number of avatarColors values;
   * getAvatarColor uses it to index that enum.
   */
  public static Integer generateAvatar() {
    Random rnd = new Random();
    return rnd.nextInt(States.avatarColors.values().length);
  }

  /**
   * Snapshots the properties before and after copying the hash into the existing instance, so the
   * database write happens only when something actually changed.
   */
  public static Friend updateOrCreate(Map<String, Object> userHash, Friend user) {

    Map<String, Object> oldHash = ModelUtil.toHash(user);

    String userId = (String) userHash.get("id");
    // Read before createFromHash overwrites the field; if it were read after the copy, a change
    // could never be detected.
    Integer oldIndex = user.avatarIndex;
    JsonUtil.createFromHash(userHash, user);
    user.friendId = userId;
    Map<String, Object> newHash = ModelUtil.toHash(user);

    if (ModelUtil.propertiesChanged(oldHash, newHash)) {
      user.save();
    }

    Integer newIndex = user.avatarIndex;

    // The avatar is dropped only when both indexes are known and differ: 2 to 3 triggers it, while
    // null to 3 does not.
    if ((newIndex != null) && (oldIndex != null) && !oldIndex.equals(newIndex)) {
      user.deleteAvatar();

      // Subscribers learn the user's OtherId and the new index so they can reload the image.
      UserAvatarChangedEvent event = new UserAvatarChangedEvent(user.otherId, user.avatarIndex,
          true);
      EventBus.getDefault().post(event);
    }

    return user;
  }

  /**
   * Matches on FriendId equal to the hash's "id". A miss creates a new row; a hit updates that row
   * in place.
   */
  public static Friend updateOrCreate(Map<String, Object> userHash) {
    String userId = (String) userHash.get("id");
    Friend user = searchById(userId);

    if (user == null) {
      return create(userHash);
    } else {
      return updateOrCreate(userHash, user);
    }
  }

  /**
   * Reads the name cache first. On a miss, the current user's own id maps to the localized "you"
   * before any lookup, because searchByOtherId returns null for that id. Only non-null names are
   * cached, so unknown ids query the database on every call, and otherId must be non-null once the
   * cache misses.
   */
  public static String getName(String otherId) {
    String name = GlobalCache.getInstance().getFriendNames().get(otherId);

    if (name == null) {
      if (otherId.equals( Constants.user_id())) {
        name = Util.getString(R.string.you);
      } else {
        Friend friend = searchByOtherId(otherId);

        if (friend != null) {
          name = friend.name;
        }
      }

      if (name != null) {
        GlobalCache.getInstance().getFriendNames().put(otherId, name);
      }
    }

    return name;
  }

  /**
   * Passing false adds a filter that drops system rows; passing true returns every row. The
   * no-argument overload passes false.
   */
  public static List<Friend> getAll(Boolean filterSystem) {
    From select = new Select().all().from(Friend.class);

    if (!filterSystem) {
      select = select.where("Status != ?", States.status.system.value());
    }

    return select.execute();
  }

  public static List<Friend> getAll() {
    return getAll(false);
  }

  /**
   * Counts active and hidden rows, leaving out the one fixed name that getShotoTeamFriend also
   * matches.
   */
  public static int getFriendCount() {
    return new Select().from(Friend.class).where(
        "Name != ? AND (Status = ? OR Status = ?)", "Shoto Team",
        States.status.active.value(), States.status.hidden.value()
    ).count();
  }

  /**
   * Matches exactly one status value, bound as a query parameter.
   */
  public static List<Friend> getAll(States.status filter) {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ?", filter.value()).execute());
  }

  public static List<Friend> getAllForDisplay() {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ?", States.status.active.value()).execute());
  }

  /**
   * An empty knownFriends list falls back to all active friends. Otherwise only Friend entries
   * with a non-null friendId are collected, and those ids are excluded through the NOT IN clause
   * from Util.getNotInString. knownFriends must not be null.
   */
  public static List<Friend> getAllModelForDisplay(List<Model> knownFriends) {
    List<Friend> displayFriends = new ArrayList<>();

    if (knownFriends.size() == 0)
      return Friend.getAllModelForDisplay();

    List<String> knownFriendIds = new ArrayList<String>();
    for (Model model : knownFriends) {
      if (model instanceof Friend) {
        String fId = ((Friend) model).friendId;
        if (fId != null)
          knownFriendIds.add(fId);
      }
    }

    String notInQueryforKnowUs = Util.getNotInString("FriendId", knownFriendIds);

    return ModelUtil
        .checkNull(new Select()
            .all().from(Friend.class)
            .where(
                "Status = ? AND " + notInQueryforKnowUs,
                States.status.active.value()).execute());
  }

  public static List<Friend> getAllModelForDisplay() {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ?", States.status.active.value()).execute());
  }

  /**
   * Returns the same rows as getAllActiveAndSystemFriendModels, typed as Friend.
   */
  public static List<Friend> getAllActiveAndSystemFriends() {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ? OR Status = ?", States.status.active.value(), States.status.system.value()).execute());

  }

  /**
   * Here the suggested set is rows whose status is moved. The known-friend exclusion works as in
   * getAllModelForDisplay.
   */
  public static List<Friend> getAllActiveAndSuggestedFriendModels(List<Model> knownFriends) {
    List<Friend> displayFriends = new ArrayList<>();

    if (knownFriends.size() == 0)
      return Friend.getAllActiveAndSuggestedFriendModels();

    List<String> knownFriendIds = new ArrayList<String>();
    for (Model model : knownFriends) {
      if (model instanceof Friend) {
        String fId = ((Friend) model).friendId;
        if (fId != null)
          knownFriendIds.add(fId);
      }
    }

    String notInQueryforKnowUs = Util.getNotInString("FriendId", knownFriendIds);

    return ModelUtil
        .checkNull(new Select()
            .all()
            .from(Friend.class)
            .where(
                "(Status = ? OR Status = ?) AND "
                    + notInQueryforKnowUs,
                States.status.active.value(), States.status.moved.value())
            .execute());
  }

  /**
   * Returns the same rows as getAllActiveAndSystemFriends, typed as Model for callers that mix
   * models.
   */
  public static List<Model> getAllActiveAndSystemFriendModels() {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ? OR Status = ?", States.status.active.value(), States.status.system.value()).execute());
  }

  public static List<Friend> getAllActiveAndSuggestedFriendModels() {
    return ModelUtil
        .checkNull(new Select()
            .all()
            .from(Friend.class)
            .where("Status = ? OR Status = ?", States.status.active.value(),
                States.status.moved.value()).execute());
  }

  public static List<Friend> getAllActiveAndSuggestedFriends() {
    return ModelUtil.checkNull(new Select().all().from(Friend.class)
        .where("Status = ? OR Status = ?", States.status.active.value(), States.status.moved.value()).execute());

  }

  /**
   * Returns the OtherId column of active rows. The status is written literally into the clause, so
   * the bind array is empty.
   */
  public static List<String> getAllActiveFriendIds() {
    return ModelUtil.search(Friend.class, "OtherId", "Status = 'active'", new String[0]);
  }

  /**
   * Goes straight to the database with no cache. executeSingle yields null when no row matches,
   * which lets updateOrCreate choose create.
   */
  public static Friend searchById(String userId) {
    return new Select().from(Friend.class).where("FriendId = ?", userId).executeSingle();
  }

  /**
   * An empty id, or the current user's own id, returns null without a query. Found rows are cached
   * by OtherId, while misses are not cached, so an absent id queries again on every call.
   */
  public static Friend searchByOtherId(String otherId) {
    Friend friend = null;
    if (!TextUtils.isEmpty(otherId) && !Constants.user_id().equals(otherId)) {
      friend = GlobalCache.getInstance().getFriendCache().get(otherId);

      if (friend == null) {
        friend = new Select().from(Friend.class).where("OtherId = ?", otherId).executeSingle();

        if (friend != null) {
          GlobalCache.getInstance().getFriendCache().put(otherId, friend);
        }
      }
    }

    return friend;
  }

  /**
   * Shares the friend cache with searchByOtherId, so a hidden friend cached there is filtered here
   * by status. The database query also excludes hidden rows. otherId must be non-null because
   * equals is called on it first.
   */
  public static Friend searchNonHiddenByOtherId(String otherId) {
    if (otherId.equals( Constants.user_id())) {
      return null;
    }

    Friend friend = GlobalCache.getInstance().getFriendCache().get(otherId);

    if (friend != null && States.status.hidden.value().equals(friend.status)) {
      return null;
    }

    if (friend == null) {
      friend = new Select().from(Friend.class)
          .where("OtherId = ? AND Status != ?", otherId, States.status.hidden.value()).executeSingle();

      if (friend != null) {
        GlobalCache.getInstance().getFriendCache().put(otherId, friend);
      }
    }

    return friend;
  }

  /**
   * The status and name are written literally into the clause, and the first matching row is
   * returned.
   */
  public static Friend getShotoTeamFriend() {
    return new Select().from(Friend.class).where("Status ='active' AND Name = 'Shoto Team'").executeSingle();
  }

  /**
   * Sorts in place, ignoring case; every friend must have a non-null name.
   */
  public static void sort(List<Friend> friends) {
    Collections.sort(friends, new Comparator<Friend>() {
      public int compare(Friend o1, Friend o2) {
        return o1.name.compareToIgnoreCase(o2.name);
      }
    });
  }

  /**
   * Casts each element to Friend, so the list must hold only Friend instances.
   */
  public static void sortModel(List<Model> friends) {
    Collections.sort(friends, new Comparator<Model>() {
      public int compare(Model o1, Model o2) {
        return ((Friend) o1).name.compareToIgnoreCase(((Friend) o2).name);
      }
    });
  }

  /**
   * Puts the highest index first because o2 is compared against o1: 5, 1, 3 becomes 5, 3, 1. A
   * null index throws.
   */
  public static void sortByAvatarIndex(List<Friend> friends) {
    Collections.sort(friends, new Comparator<Friend>() {
      public int compare(Friend o1, Friend o2) {
        return o2.avatarIndex.compareTo(o1.avatarIndex);
      }
    });
  }

  /**
   * With the REPLACE conflict action, inserting a row whose FriendId already exists replaces the
   * old row instead of failing.
   */
  @Column(name = "FriendId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
  public String friendId;

  /**
   * OtherId is unique in the same way, so a second row with the same OtherId replaces the first.
   */
  @Column(name = "OtherId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
  public String otherId;

  /**
   * Holds a States.status value as a string; all status checks compare against value().
   */
  @Column(name = "Status")
  public String status;

  @Column(name = "ContactId")
  public String contactId;

  @Column(name = "FaceId")
  public String faceId;

  @Column(name = "AvatarId")
  public String avatarId;

  /**
   * Starts empty so new instances have a name; the name helpers still check for null.
   */
  @Column(name = "Name")
  public String name = "";

  /**
   * Zero means no uploaded avatar (hasAvatar requires more than 0). updateOrCreate compares this
   * field to detect a change.
   */
  @Column(name = "AvatarIndex")
  public Integer avatarIndex = 0;

  /**
   * -1 marks that no color has been chosen yet; getAvatarColor then picks one.
   */
  @Column(name = "AvatarEnum")
  public Integer avatarEnum = -1;

  @Column(name = "SharesCount")
  public Integer sharesCount;

  @Column(name = "CreatedAt")
  public String createdAt;

  @Column(name = "UpdatedAt")
  public String updatedAt;

  @Column(name = "LastSeenAt")
  public String lastSeenAt;

  @Column(name = "DismissedAt")
  public String dismissedAt;

  @Column(name = "Request")
  public Boolean request;

  @Column(name = "HomeName")
  public String homeName;

  /**
   * Compares the stored string with the enum's value; the stored status must be non-null.
   */
  public Boolean status(States.status status) {
    return this.status.equals(status.value());
  }

  public Boolean system() {
    return status(States.status.system);
  }

  /**
   * Both active and hidden rows count as displayable.
   */
  public Boolean displayable() {
    return status(States.status.active) || status(States.status.hidden);
  }

  /**
   * Changes only the local row and saves it immediately, so it throws for temporary friends.
   */
  public void setStatus(States.status status) {
    this.status = status.value();
    this.save();
  }

  /**
   * Saves the row unchanged, then PUTs the new status to the friend's endpoint. The status field
   * is not set locally here; it arrives through updateOrCreate from the response. On failure only
   * the earlier save remains. Confirming a friend as active is also reported to analytics.
   */
  public void changeStatus(States.status status) {
    SyncAPI api = SyncAPI.getInstance();
    RequestParams params = new RequestParams();
    params.put("status", status);

    this.save();

    Request updateRequest = new Request(SyncAPI.getUserUrlV2("/friends/" + this.friendId), "users/friends");
    String responseString = api.put(updateRequest, params);

    if (api.getSuccess()) {
      Map<String, Object> responseObject = JsonUtil.convertJson(JsonUtil.safeJsonObject(responseString));

      updateOrCreate(responseObject, this);

      if (status == States.status.active) {
        AnalyticsLib.confirmedFriend(this.friendId);
      }
    }
  }

  /**
   * The cache is keyed by OtherId. On a miss with a known contactId, the queried contact is stored
   * in the cache even when the query found nothing.
   */
  public Contact getContact() {
    Contact contact = GlobalCache.getInstance().getContact(this.otherId);

    if (contact == null && this.contactId != null) {
      contact = new Select().from(Contact.class).where("ContactId = ?", this.contactId)
          .executeSingle();
      GlobalCache.getInstance().setContact(this.otherId, contact);
    }

    return contact;
  }

  /**
   * Assigns a color lazily. Temporary friends keep the new index only in memory because their save
   * would throw. The index picks from States.avatarColors.values().
   */
  public int getAvatarColor() {
    if (this.avatarEnum == null || this.avatarEnum == -1) {
      this.avatarEnum = generateAvatar();
      if (!isTemporary())
        this.save();
    }

    return States.avatarColors.values()[this.avatarEnum].color();
  }

  /**
   * Deletes the user's shares, likes and comments before the row itself. An empty otherId skips
   * the dependents and removes only this row.
   */
  public void cleanDelete() {
    if (!TextUtils.isEmpty(this.otherId)) {
      for (Share share : Share.searchByUser(this.otherId)) {
        share.cleanDelete();
      }

      for (Like like : Like.searchByUser(this.otherId)) {
        like.cleanDelete();
      }

      for (PhotoComment comment : PhotoComment.searchByUser(this.otherId)) {
        comment.cleanDelete();
      }
    }

    this.delete();
  }

  /**
   * Evicts the cached thumbnail and then deletes the file on disk. Any failure is reported rather
   * than thrown, so updateOrCreate still posts its event.
   */
  private void deleteAvatar() {
    try {
      MainCache.getInstance().remove(otherId, BaseImageView.size.thumbnail.value());
      String path = FileUtil.getAvatarPath(otherId);
      File avatarFile = new File(path);
      if (avatarFile.exists()) {
        avatarFile.delete();
      }
    } catch (Exception e) {
      ExceptionHandler.sendException(e);
    }
  }

  /**
   * Names that invalidName rejects yield no initials.
   */
  public String getInitials() {
    return invalidName() ? "" : StringUtil.getInitials(this.name);
  }

  public Boolean hasAvatar() {
    return (this.avatarIndex != null && this.avatarIndex > 0);
  }

  /**
   * Returns the text before the first space: "Ann Lee Smith" gives "Ann". A name that starts with
   * a space gives "".
   */
  public String getFirstName() {
    return this.name != null ? this.name.split(" ")[0] : "";
  }

  /**
   * Takes the rest after the first name and drops one separating space: "Ann Lee Smith" gives "Lee
   * Smith", "Ann" gives "", and a null name gives null.
   */
  public String getLastName() {
    if (this.name != null) {
      String lastname = this.name.substring(getFirstName().length());
      if (lastname.startsWith(" ")) {
        return lastname.replaceFirst(" ", "");
      } else {
        return lastname;
      }
    }
    return null;
  }

  /**
   * Shortens the name to the first name plus the last name's initial: "Ann Lee Smith" gives "Ann
   * L.", while "Ann" gives "Ann " with a trailing space. A null name returns null, and any
   * exception is reported before falling back to the first name.
   */
  public String getFancyName() {
    try {
      if (this.name != null) {
        String lastName = TextUtils.isEmpty(getLastName()) ? null : getLastName().charAt(0) + ".";
        return getFirstName() + " " + (lastName == null ? "" : lastName);
      }
      return null;
    } catch (Exception e) {
      ExceptionHandler.sendException(e);
      return getFirstName();
    }
  }

  /**
   * Rejects null, email-like, blank or phone-number names, names containing a fixed marker
   * substring, and names starting with a special character or a digit. The digit check runs last,
   * so an empty name has already matched the blank test and short-circuiting stops charAt(0) from
   * throwing.
   */
  public Boolean invalidName() {

    return (this.name == null || StringUtil.isEmail(this.name)
        || this.name.contains("craigslist") || this.name.trim().isEmpty() || StringUtil.isPhoneNumber(this.name) || StringUtil
        .startsWithSpecialChar(this.name)) || Character.isDigit(this.name.charAt(0));
  }

  /**
   * Falls back to the linked contact's data on a cache miss. The result is cached only when that
   * contact exists.
   */
  public String getData() {
    String data = GlobalCache.getInstance().getFriendData().get(this.otherId);

    if (data == null && this.contactId != null) {
      Contact contact = Contact.searchById(this.contactId);

      if (contact != null) {
        data = contact.getData();
        GlobalCache.getInstance().getFriendData().put(this.otherId, data);
      }
    }

    return data;
  }

  /**
   * A missing lastSeenAt is formatted as the epoch start instead of failing.
   */
  public String getLastSeen() {
    if (this.lastSeenAt == null) {
      return TimeUtil.formatDateFromISOString("1970-01-01T00:00:00.000Z");
    }

    return TimeUtil.formatDateFromISOString(this.lastSeenAt);
  }

  public String getFormattedLastSeen() {
    if (this.lastSeenAt == null) {
      return Util.getString(R.string.last_seen) + " "
          + TimeUtil.formatDateFromISOString("1970-01-01T00:00:00.000Z");
    }

    return Util.getString(R.string.last_seen) + " "
        + TimeUtil.formatDateFromISOString(this.lastSeenAt);
  }

  /**
   * Unlike getFormattedLastSeen, this variant uses relative wording for the last day.
   */
  public String getFormattedLastSeen2() {
    if (this.lastSeenAt == null) {
      return Util.getString(R.string.last_seen) + " "
          + formatDateFromISOString("1970-01-01T00:00:00.000Z", true);
    }

    return Util.getString(R.string.last_seen) + " " + formatDateFromISOString(this.lastSeenAt,
        true);
  }

  /**
   * Parses the date twice: once for the offset from now and once more when it falls back to
   * formatDate.
   */
  private String formatDateFromISOString(String dateString, Boolean withRelativeDate) {
    long timeLastSeen = TimeUtil.stringToDate(dateString).getTime();
    long timeNow = new Date().getTime();
    long date24hOffset = timeNow - timeLastSeen;

    // Offsets under a day take the relative path; a future timestamp has a negative offset and
    // lands here too.
    if (withRelativeDate && date24hOffset < DateUtils.DAY_IN_MILLIS) { // check is need to convert to the relative date
      // Anything under five seconds, negative offsets included, reads as "just now".
      if (date24hOffset < 5 * DateUtils.SECOND_IN_MILLIS) {
        return Util.getString(R.string.just_now);
      } else {
        // DateUtils returns text such as "3 hours ago, 10:15"; splitting at the first comma keeps
        // "3 hours ago".
        return DateUtils
            .getRelativeDateTimeString(CustomApplication.getContext(), timeLastSeen, DateUtils.SECOND_IN_MILLIS,
                2 * DateUtils.DAY_IN_MILLIS, 0)
            .toString().split(",")[0]; // keep only the relative part, drop the time
      }
    }

    return formatDate(TimeUtil.stringToDate(dateString));
  }

  /**
   * Compares the year strings lexicographically. A date from an earlier year shows its year, such
   * as "04 March 2021"; a date from the current year omits it.
   */
  private String formatDate(Date date) {
    String now = TimeUtil.getYear(new Date());
    String year = TimeUtil.getYear(date);

    String format = year.compareTo(now) < 0 ? "dd MMMM yyyy" : "dd MMMM";
    return TimeUtil.formatDate(date, format);
  }

  /**
   * friendId must be non-null; an id containing "generated" marks a friend that is never
   * persisted.
   */
  public Boolean isTemporary() {
    return this.friendId.contains("generated");
  }

  /**
   * Every persisting setter and create go through this check, so they all throw DefaultException
   * for temporary friends.
   */
  @Override
  public Long save() {
    if (!isTemporary()) {
      return super.save();
    } else {
      throw new DefaultException("Cannot save temporary friends");
    }
  }

  /**
   * A missing count reads as zero.
   */
  public int getSharesCount() {
    return this.sharesCount == null ? 0 : this.sharesCount;
  }

  public void setRequest(Boolean request) {
    this.request = request;
    this.save();
  }

  public void setDismissedAt(String dismissedAt) {
    this.dismissedAt = dismissedAt;
    this.save();
  }

  public void setFaceId(String faceId) {
    this.faceId = faceId;
    this.save();
  }

  public String getAvatarId() {
    return avatarId;
  }

  /**
   * Adds this user's photos in albums marked Invited = 1 to the summed RecommendedPhotosCount of
   * their shares, then subtracts sharedPhotosCount. GROUP BY AlbumId keeps one share row per album
   * so an album is counted once. Example: shares summing to 10, an argument of 4 and 2 invited
   * photos give 8.
   */
  public Integer getUnseenPhotos(int sharedPhotosCount) {
    final String photoTableName = "Photo";
    final String albumTableName = "Album";

    String albumJoin = "EXISTS(SELECT Id FROM " + albumTableName + " WHERE Invited = 1 AND " +
        albumTableName + ".AlbumId = " + photoTableName + ".AlbumId)";

    Integer userPhotoCount = new Select().from(Photo.class).where("UserId = ? AND " + albumJoin, this.otherId).count();

    String query = "SELECT SUM(RecommendedPhotosCount) FROM (SELECT RecommendedPhotosCount FROM Share WHERE OtherId = ? GROUP BY AlbumId)";
    Integer userSharedPhotoCount = SQLiteUtils.intQuery(query, new String[] { this.otherId });

    return userSharedPhotoCount - sharedPhotosCount + userPhotoCount;
  }

  /**
   * Passes the user's total photo count as sharedPhotosCount; the pair holds that total first and
   * the unseen count second.
   */
  public Pair<Integer, Integer> getUnseenCounts() {
    int photosTaken = new Select().from(Photo.class).where("UserId = ?", this.otherId).count();
    int unseenPhotos = getUnseenPhotos(photosTaken);
    return new Pair<>(photosTaken, unseenPhotos);
  }

  /**
   * The left join keeps friends that have no shares, and grouping by Name leaves one row per name.
   * Ordering by Share.UpdatedAt descending lists recently shared friends first; SQLite sorts NULLs
   * lowest, so friends without shares come last.
   */
  public static List<Friend> getAllActiveFriendsWithShare() {

    List<Friend> friends = new Select().all()
        .from(Friend.class).leftJoin(Share.class).on(Friend.class.getSimpleName() + ".OtherId = " + Share.class.getSimpleName() + ".OtherId")
        .where(Friend.class.getSimpleName() + ".Status = ? OR " + Friend.class.getSimpleName() + ".Status = ?",
            States.status.active.value(), States.status.system.value())
        .groupBy(Friend.class.getSimpleName() + ".Name")
        .orderBy(Share.class.getSimpleName() + ".UpdatedAt DESC")
        .execute();

    return ModelUtil.checkNull(friends);

  }

  /**
   * Unlike the other exclusion helpers, this one adds every Friend's friendId, null included, and
   * does not special-case an empty list.
   */
  public static List<Friend> getAllActiveFriendsWithShare(List<Model> knownFriends) {


    List<String> ids = new ArrayList<>();

    for (Model model : knownFriends) {
      if (model instanceof Friend)
        ids.add(((Friend) model).friendId);
    }

    List<Friend> friends = new Select().all()
        .from(Friend.class).leftJoin(Share.class).on(Friend.class.getSimpleName() + ".OtherId = " + Share.class.getSimpleName() + ".OtherId")
        .where("(" + Friend.class.getSimpleName() + ".Status = ? OR " + Friend.class.getSimpleName() + ".Status = ?" + ") AND (" + Util.getNotInString(Friend.class.getSimpleName() + ".FriendId", ids) + ")",
            States.status.active.value(), States.status.system.value())
        .groupBy(Friend.class.getSimpleName() + ".Name")
        .orderBy(Share.class.getSimpleName() + ".UpdatedAt DESC")
        .execute();

    return ModelUtil.checkNull(friends);

  }

  /**
   * Restricts to active or system rows whose name contains text, leaving out the caller's known
   * friends when any are given. The ORDER BY CASE ranks names that start with text before other
   * matches. Any % or _ in text acts as a LIKE wildcard.
   */
  public static List<Model> searchFriendsWithName(String text, List<Model> knownFriends) {
    List<String> ids = new ArrayList<>();

    String notInQueryforKnowUs = "";

    if (knownFriends != null && knownFriends.size() > 0) {
      for (Model model : knownFriends) {
        if (model instanceof Friend) {
          String fId = ((Friend) model).friendId;
          if (fId != null)
            ids.add(fId);
        }
      }

      notInQueryforKnowUs = " AND (" + Util.getNotInString("FriendId", ids) + ") ";
    }

    return new Select().all().from(Friend.class).where("(" + Friend.class.getSimpleName() + ".Status = ? OR " + Friend.class.getSimpleName() + ".Status = ? ) " + notInQueryforKnowUs + " AND (NAME LIKE ?) " + " ORDER BY " +
        " CASE " +
        "    WHEN NAME LIKE ? THEN 1 " +
        "    WHEN NAME LIKE ? THEN 3 " +
        "    ELSE 2 " +
        "END ", States.status.active.value(), States.status.system.value(),
        "%" + text + "%", text + "%", "%" + text + "%").execute();

  }

  /**
   * Runs the same ranked name search over active and system rows without excluding anyone.
   */
  public static List<Friend> searchFriendsWithName(String text) {
    return new Select().all().from(Friend.class).where("(" + Friend.class.getSimpleName() + ".Status = ? OR " + Friend.class.getSimpleName() + ".Status = ?)  AND (NAME LIKE ?) " + " ORDER BY " +
        " CASE " +
        "    WHEN NAME LIKE ? THEN 1 " +
        "    WHEN NAME LIKE ? THEN 3 " +
        "    ELSE 2 " +
        "END ", States.status.active.value(), States.status.system.value(),
        "%" + text + "%", text + "%", "%" + text + "%").execute();

  }

  /**
   * Binds a single caller-supplied status in place of the active-or-system pair.
   */
  public static List<Model> searchFriendsWithName(String text, String status, List<Model> knownFriends) {
    List<String> ids = new ArrayList<>();

    String notInQueryforKnowUs = "";

    if (knownFriends != null && knownFriends.size() > 0) {
      for (Model model : knownFriends) {
        if (model instanceof Friend) {
          String fId = ((Friend) model).friendId;
          if (fId != null)
            ids.add(fId);
        }
      }

      notInQueryforKnowUs = " AND (" + Util.getNotInString("FriendId", ids) + ") ";
    }

    return new Select().all().from(Friend.class).where("(" + Friend.class.getSimpleName() + ".Status = ? ) " + notInQueryforKnowUs + " AND (NAME LIKE ?) " + " ORDER BY " +
        " CASE " +
        "    WHEN NAME LIKE ? THEN 1 " +
        "    WHEN NAME LIKE ? THEN 3 " +
        "    ELSE 2 " +
        "END ", status, "%" + text + "%", text + "%", "%" + text + "%").execute();

  }

  /**
   * The status array is inlined into the IN list through ModelUtil.makeSafeQuery rather than
   * bound, so the only bound values are the three text patterns.
   */
  public static List<Model> searchFriendsWithName(String text, String[] status, List<Model> knownFriends) {

    List<String> ids = new ArrayList<>();

    String notInQueryforKnowUs = "";

    if (knownFriends != null && knownFriends.size() > 0) {
      for (Model model : knownFriends) {
        if (model instanceof Friend) {
          String fId = ((Friend) model).friendId;
          if (fId != null)
            ids.add(fId);
        }
      }

      notInQueryforKnowUs = " AND (" + Util.getNotInString("FriendId", ids) + ") ";
    }

    return new Select().all().from(Friend.class).where("(" + Friend.class.getSimpleName() + ".Status IN ( " + ModelUtil.makeSafeQuery(status) + ") ) " + notInQueryforKnowUs + " AND (NAME LIKE ?) " + " ORDER BY " +
        " CASE " +
        "    WHEN NAME LIKE ? THEN 1 " +
        "    WHEN NAME LIKE ? THEN 3 " +
        "    ELSE 2 " +
        "END ", "%" + text + "%", text + "%", "%" + text + "%").execute();

  }
}
