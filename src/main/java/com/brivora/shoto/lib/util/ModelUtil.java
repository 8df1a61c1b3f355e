/*
 * Static helpers over the ActiveAndroid SQLite database and the sync API. Most query methods build
 * raw SQL whose table name is the model class's simple name, run it on ActiveAndroid's database,
 * and read back one integer, one string column, several string columns or whole models. Values for
 * IN clauses are quoted by makeQuery and split by ParamsList into chunks of at most 999, so the
 * batch methods run one query per chunk and concatenate the results. fetchIndex and
 * fetchIndexInMemory pull records from the server and store each through the model's static
 * updateOrCreate, while getPhotos and getVideos pick rows for tags, an album or a trip group.
 */
package com.brivora.shoto.lib.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelUtil {
    /**
     * Cache of the Album column map, filled on the first getAlbumColumnHash call and reused after
     * that.
     */
    private static SparseArray<String> albumColumnHash;

    public static int getCount(Class ModelClass, String where, String[] whereArgs) {
        return getCount(ModelClass, where, whereArgs, null);
    }

    /**
     * Builds SELECT COUNT(*) or SELECT COUNT(DISTINCT field) on the model's table, with an
     * optional WHERE whose ? placeholders are bound from whereArgs. Example: Photo, "Status = ?",
     * {"active"}, "AlbumId" gives SELECT COUNT(DISTINCT AlbumId) FROM Photo WHERE Status = ?. Any
     * exception is reported and 0 is returned, so a failed query reads the same as an empty table.
     */
    public static int getCount(Class ModelClass, String where, String[] whereArgs, String distinctField) {
        try {
            String query = "SELECT COUNT(";

            if (distinctField != null) {
                query += "DISTINCT " + distinctField;
            } else {
                query += "*";
            }

            query += ") FROM " + getTableName(ModelClass);

            if (where != null) {
                query = query + " WHERE " + where;
            }

            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, whereArgs);
            // COUNT yields exactly one row, so the first row holds the answer.
            cursor.moveToFirst();

            int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return 0;
    }


    /**
     * Runs a complete query and returns column 0 of the first row as an int, or 0 when the cursor
     * is null or has no rows.
     */
    public static int getIntQuery(String query) {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, null);
        int ret = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Tables are named after the class's simple name, e.g. Photo.class maps to table Photo; every
     * query builder here relies on that.
     */
    private static String getTableName(Class<?> type) {
        return type.getSimpleName();
    }

    /**
     * Turns values into a comma-separated list of SQL string literals for an IN clause; each
     * element goes through String.valueOf and then sqlEscapeString, which wraps it in single
     * quotes and doubles inner quotes. Example: {"a", "b'c"} gives 'a', 'b''c'. A null element
     * becomes the literal 'null', and a null or empty array yields "".
     */
    public static String makeQuery(String[] array) {
        StringBuilder stringBuilder = new StringBuilder();
        String query = "";

        if (array != null && array.length > 0) {
            stringBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(array[0])));

            for (int i = 1; i < array.length; i++) {
                stringBuilder.append(", ").append(DatabaseUtils.sqlEscapeString(String.valueOf(array[i])));
            }
            query = stringBuilder.toString();
        }

        return query;
    }

    /**
     * Same result as makeQuery but expects a non-null array.
     */
    public static String makeSafeQuery(String[] array) {
        if (array.length > 0) {
            return makeQuery(array);

        }
        return "";
    }


    public static List<String> search(Class ModelClass, String column, String where) {
        return search(ModelClass, column, where, null);
    }

    public static List<String> search(Class ModelClass, String column, String where, String[] whereArgs) {
        return search(ModelClass, column, where, null, null, whereArgs);
    }

    /**
     * Returns column 0 of each matching row as a string, in cursor order. The where text is always
     * appended after WHERE, so a null where becomes the text "null"; order and limit are appended
     * verbatim only when given.
     */
    public static List<String> search(Class ModelClass, String column, String where, String order, String limit, String[] whereArgs) {
        List<String> ret = new ArrayList<String>();

        String query = "SELECT " + column +
                " FROM " + getTableName(ModelClass) +
                " WHERE " + where;

        if (order != null) {
            query += " ORDER BY " + order;
        }

        if (limit != null) {
            query += " LIMIT " + limit;
        }

        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, whereArgs);

        if (cursor.moveToFirst()) {
            do {
                ret.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return ret;
    }

    public static <T extends Model> List<T> searchIn(Class<T> ModelClass, String field, ParamsList list) {
        return searchIn(ModelClass, field, null, list);
    }

    public static <T extends Model> List<T> searchIn(Class<T> ModelClass, String field, ParamsList list, Boolean not) {
        return searchIn(ModelClass, field, null, list, not);
    }

    public static <T extends Model> List<T> searchIn(Class<T> ModelClass, String field, String where, ParamsList list) {
        return searchIn(ModelClass, field, where, list, false);
    }

    public static <T extends Model> List<T> searchIn(Class<T> ModelClass, String field, String where, ParamsList list, Boolean not) {
        return searchIn(ModelClass, field, where, list, not, -1);
    }

    /**
     * Loads models whose field is in (or, with not, not in) the list, issuing one Select per
     * 999-value chunk from ParamsList and concatenating the results. The extra where is ANDed
     * after the IN clause and limit, when not -1, is appended after that, so it applies per chunk:
     * 2000 ids with limit 10 run three queries and can return up to 30 rows.
     */
    public static <T extends Model> List<T> searchIn(Class<T> ModelClass, String field, String where, ParamsList list, Boolean not, int limit) {
        List<T> ret = new ArrayList<>();

        for (String[] params : list) {
            String queryWhere = field + (not ? " NOT" : "") + " IN (" + makeQuery(params) + ")";
            if (where != null) {
                queryWhere = queryWhere + " AND " + where;
            }

            if (limit != -1) {
                queryWhere = queryWhere + " LIMIT " + limit;
            }

            List<T> ret2 = new Select().from(ModelClass).where(queryWhere).execute();

            if (ret2 != null) {
                ret.addAll(ret2);
            }
        }

        return ret;
    }

    /**
     * Selects several columns for rows whose field is in the list, with the optional where ANDed
     * before the IN. Each row becomes a list of strings in the order of columns, and rows from
     * every 999-value chunk are appended in turn. An error while reading one chunk is reported,
     * rows already read stay in the result, and the remaining chunks still run.
     */
    public static <T extends Model> List<List<String>> getColumnsIn(Class<T> ModelClass, String[] columns, String field, ParamsList list, String where) {
        List<List<String>> ret = new ArrayList<List<String>>();

        String columnList = StringUtil.toCommaSeparatedList(columns);

        String query = "SELECT " + columnList +
                " FROM " + getTableName(ModelClass) +
                " WHERE " + ((where != null) ? where + " AND " : "") + field + " IN ";

        for (String[] params : list) {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query + "(" + makeQuery(params) + ")", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            List<String> row = new ArrayList<>();

                            for (int i = 0; i < columns.length; ++i) {
                                row.add(cursor.getString(i));
                            }

                            ret.add(row);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Variant whose flag turns the clause into NOT IN; returns column 0 of each matching row
     * across all chunks.
     */
    public static <T extends Model> List<String> getColumnIn(Class<T> ModelClass, String columnName, String field, ParamsList list, String where, boolean isInQueryNotNeeded) {
        List<String> ret = new ArrayList<String>();

        String query = "SELECT " + columnName +
                " FROM " + getTableName(ModelClass) +
                " WHERE " + ((where != null) ? where + " AND " : "") + field + (isInQueryNotNeeded ? " NOT" : "") + " IN ";

        for (String[] params : list) {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query + "(" + makeQuery(params) + ")", null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        ret.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns one column as strings for rows whose field is in the list, with the optional where
     * ANDed before the IN; results from each chunk are appended in order. getPhotos and getVideos
     * use this to find the friendsOf albums among a trip group's albums.
     */
    public static <T extends Model> List<String> getColumnIn(Class<T> ModelClass, String columnName, String field, ParamsList list, String where) {
        List<String> ret = new ArrayList<String>();

        String query = "SELECT " + columnName +
                " FROM " + getTableName(ModelClass) +
                " WHERE " + ((where != null) ? where + " AND " : "") + field + " IN ";


        for (String[] params : list) {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query + "(" + makeQuery(params) + ")", null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        ret.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        return ret;
    }

    public static <T extends Model> List<String> getColumnIn(Class<T> ModelClass, String columnName, String field, ParamsList list) {
        return getColumnIn(ModelClass, columnName, field, list, null);
    }

    /**
     * Gives an empty list in place of null so callers can iterate without a check.
     */
    public static <T extends Model> List<T> checkNull(List<T> list) {
        if (list == null) {
            return new ArrayList<>();
        }

        return list;
    }

    /**
     * Snapshots a model's public fields, inherited ones included as getFields returns them, keyed
     * by field name. Null values are left out, so a field holding null and an absent field compare
     * alike. A field that fails to read is reported and skipped. Pair two snapshots with
     * propertiesChanged to detect edits.
     */
    public static <T extends Model> Map<String, Object> toHash(T model) {
        Map<String, Object> hash = new HashMap<>();

        for (Field field : model.getClass().getFields()) {
            try {
                Object value = field.get(model);
                if (value != null) {
                    hash.put(field.getName(), value);
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return hash;
    }

    /**
     * True when the snapshots differ in any key or in any value by that value's equals.
     */
    public static Boolean propertiesChanged(Map<String, Object> hash1, Map<String, Object> hash2) {
        return !hash1.equals(hash2);
    }

    /**
     * Reads one row of Album so the Album model can map column indexes to names; the map returned
     * by getColumnHash replaces the empty SparseArray created just before and is cached.
     */
    public static SparseArray<String> getAlbumColumnHash() {
        if (albumColumnHash == null) {
            albumColumnHash = new SparseArray<>();

            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM Album LIMIT 1", null);
            Album album = new Album();
            albumColumnHash = album.getColumnHash(cursor);

            if (cursor != null) {
                cursor.close();
            }
        }

        return albumColumnHash;
    }

    /**
     * Copies every cached Album column name into a projection array, ordered by the SparseArray's
     * ascending keys.
     */
    public static String[] albumColumns() {
        SparseArray<String> hash = ModelUtil.getAlbumColumnHash();
        int hashSize = hash.size();
        String[] projection = new String[hashSize];

        for (int i = 0; i < hashSize; ++i) {
            projection[i] = hash.valueAt(i);
        }
        return projection;
    }

    /**
     * Single-id wrapper over the batched fetchIndex.
     */
    public static <T extends Model> Map<String, T> fetchIndex(String id, Class<T> ModelClass) {
        Set<String> ids = new HashSet<>();
        ids.add(id);

        return fetchIndex(ids, ModelClass);
    }

    /**
     * Fetches records from the user endpoint in batches of 50 ids and saves each through the
     * model's static updateOrCreate(Map), returning them keyed by the public field named after the
     * lowercase simple name plus "Id"; for Photo that is photoId and the path /photos. Example:
     * 120 ids give 3 batches covering indexes 0-49, 50-99 and 100-119. A batch whose request fails
     * is skipped, a malformed item is reported and skipped, and any other exception is reported
     * and ends the fetch with what was collected.
     */
    public static <T extends Model> Map<String, T> fetchIndex(Set<String> ids, Class<T> ModelClass) {
        Map<String, T> ret = new HashMap<>();

        if (!ids.isEmpty()) {
            try {
                String[] idArray = ids.toArray(new String[ids.size()]);
                int N = idArray.length;
                // Dividing by 50d keeps the division in floating point so ceil rounds a partial
                // last batch up; with int division 120/50 would give 2 and drop ids 100-119.
                int batches = (int) Math.ceil(N / 50d);
                Method updateOrCreate = ModelClass.getMethod("updateOrCreate", Map.class);
                String ModelName = ModelClass.getSimpleName().toLowerCase(Locale.US);
                Field modelId = ModelClass.getField(ModelName + "Id");

                for (int b = 0; b < batches; ++b) {
                    String[] batchIds = Arrays.copyOfRange(idArray, b * 50, Math.min(N, (b + 1) * 50));
                    SyncAPI api = SyncAPI.getInstance();
                    String params = SyncAPI.getUserUrlV2("/" + ModelName + "s") + "?" + SyncAPI.parameterize("ids", batchIds);

                    // The face endpoint also takes upload and download flags.
                    if ("face".equals(ModelName)) {
                        params += "&upload=true";
                        params += "&download=true";
                    }

                    String dataString = api.get(new Request(params, "user/" + ModelName));

                    if (api.getSuccess()) {
                        JSONArray data = JsonUtil.safeJsonArray(dataString);

                        for (int i = 0; i < data.length(); ++i) {
                            try {
                                T Model = (T) updateOrCreate.invoke(null, JsonUtil.convertJson(data.getJSONObject(i)));
                                ret.put((String) modelId.get(Model), Model);
                            } catch (JSONException e) {
                                ExceptionHandler.sendException(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return ret;
    }

    /**
     * Requests ids one at a time on the public path, "p/" for Photo and "v/" for any other class,
     * followed by the id converted through Base62Util. Each successful response object is saved
     * through updateOrCreate and stored under its id field. Any exception is reported and ends the
     * loop, returning the records already collected.
     */
    public static <T extends Model> Map<String, T> fetchIndexInMemory(Set<String> ids, Class<T> ModelClass) {
        Map<String, T> ret = new HashMap<>();

        if (!ids.isEmpty()) {
            try {
                String[] idArray = ids.toArray(new String[ids.size()]);
                int N = idArray.length;
                int batches = (int) Math.ceil(N / 50d);
                Method updateOrCreate = ModelClass.getMethod("updateOrCreate", Map.class);
                String ModelName = ModelClass.getSimpleName().toLowerCase(Locale.US);
                Field modelId = ModelClass.getField(ModelName + "Id");

                for (int b = 0; b < N; ++b) {
                    SyncAPI api = SyncAPI.getInstance();
                    String infix = "";
                    if (ModelClass.getSimpleName().equals("Photo")) {
                        infix = "p";
                    } else {
                        infix = "v";
                    }
                    String params = SyncAPI.getUrlV2(infix + "/" + Base62Util.fromString(idArray[b]));
                    if ("face".equals(ModelName)) {
                        params += "&upload=true";
                        params += "&download=true";
                    }

                    String dataString = api.get(new Request(params));

                    if (api.getSuccess()) {
                        JSONObject data = JsonUtil.safeJsonObject(dataString);
                        T Model = (T) updateOrCreate.invoke(null, JsonUtil.convertJson(data));

                        ret.put((String) modelId.get(Model), Model);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return ret;
    }

    /**
     * Sorts friends and contacts in place by name, ignoring case; any other model type gets an
     * empty name and so sorts first.
     */
    public static void sortFriendsList(List<Model> list) {
        Collections.sort(list, new Comparator<Model>() {
            public int compare(Model a, Model b) {
                String labelA = getName(a);
                String labelB = getName(b);
                return labelA.compareToIgnoreCase(labelB);
            }

            private String getName(Model Model) {
                String name = "";

                if (Model instanceof Friend) {
                    Friend friend = Friend.class.cast(Model);
                    name = friend.name;
                } else if (Model instanceof Contact) {
                    Contact contact = Contact.class.cast(Model);
                    name = contact.getName();
                }

                return name;
            }

        });
    }

    /**
     * Tags win: they are taken as PhotoIds. Otherwise an Album target returns its active photos,
     * limited to the current user's own unless the album's privacy is friendsOf, and a
     * TripGroupDecorator target searches its albums. Any other target, or none, gives an empty
     * list.
     */
    public static List<Photo> getPhotos(String[] tags, AlbumInterface target) {
        List<Photo> ret = new ArrayList<>();

        if (tags != null && tags.length > 0) {
            ParamsList list = new ParamsList(tags);
            ret = ModelUtil.searchIn(Photo.class, "PhotoId", list);
        } else if (target instanceof Album) {
            Album album = (Album) target;
            String where = "";

            Object[] args;

            if (album.privacy(States.privacy.friendsOf)) {
                where = "AlbumId = ? AND Status = 'active'";
                args = new Object[]{album.albumId};
            } else {
                where = "AlbumId = ? AND Status = 'active' AND UserId = ?";
                args = new Object[]{album.albumId, Constants.user_id()};
            }

            ret = new Select().from(Photo.class).where(where, args).execute();
        } else if (target instanceof TripGroupDecorator) {
            TripGroupDecorator tgd = (TripGroupDecorator) target;
            Set<String> set = tgd.getAlbumIds();
            ParamsList list = new ParamsList(set);
            String privacy = States.privacy.friendsOf.value();

            List<String> publicAlbums = ModelUtil.getColumnIn(Album.class,
                    "AlbumId", "AlbumId", list, "Privacy = '" + privacy + "'");

            String where = "";
            // When any album in the group is friendsOf, only those albums are searched, for active
            // photos of all users; otherwise every album in the group is searched for the current
            // user's active photos only.
            if (publicAlbums.size() > 0) {
                where = "Status = 'active'";
            } else {
                publicAlbums = new ArrayList<>();
                publicAlbums.addAll(set);
                where = "Status = 'active' AND UserId = '" + Constants.user_id() + "'";
            }

            ParamsList albumList = new ParamsList(publicAlbums);
            ret = ModelUtil.searchIn(
                    Photo.class,
                    "AlbumId",
                    where,
                    albumList);
        }

        return ret;
    }

    /**
     * Mirrors getPhotos for Video rows, with tags taken as VideoIds and the same album and trip
     * group rules.
     */
    public static List<Video> getVideos(String[] tags, AlbumInterface target) {
        List<Video> ret = new ArrayList<>();

        if (tags != null && tags.length > 0) {
            ParamsList list = new ParamsList(tags);
            ret = ModelUtil.searchIn(Video.class, "VideoId", list);
        } else if (target instanceof Album) {
            Album album = (Album) target;
            String where = "";

            Object[] args;

            if (album.privacy(States.privacy.friendsOf)) {
                where = "AlbumId = ? AND Status = 'active'";
                args = new Object[]{album.albumId};
            } else {
                where = "AlbumId = ? AND Status = 'active' AND UserId = ?";
                args = new Object[]{album.albumId, Constants.user_id()};
            }

            ret = new Select().from(Video.class).where(where, args).execute();
        } else if (target instanceof TripGroupDecorator) {
            TripGroupDecorator tgd = (TripGroupDecorator) target;
            Set<String> set = tgd.getAlbumIds();
            ParamsList list = new ParamsList(set);
            String privacy = States.privacy.friendsOf.value();
            List<String> publicAlbums = ModelUtil.getColumnIn(Album.class,
                    "AlbumId", "AlbumId", list, "Privacy = '" + privacy + "'");

            String where = "";
            if (publicAlbums.size() > 0) {
                where = "Status = 'active'";
            } else {
                publicAlbums = new ArrayList<>();
                publicAlbums.addAll(set);
                where = "Status = 'active' AND UserId = '" + Constants.user_id() + "'";
            }

            ParamsList albumList = new ParamsList(publicAlbums);
            ret = ModelUtil.searchIn(Video.class, "AlbumId", where, albumList);
        }


        return ret;
    }

    /**
     * Splits a value list into chunks of at most 999 for IN clauses. Example: 2500 items give 3
     * chunks covering indexes 0-998, 999-1997 and 1998-2499. A null array gives zero chunks, so
     * the batch queries run nothing and return empty results. Each iterator starts again from
     * chunk 0, so one list can be iterated more than once.
     */
    public static class ParamsList implements Iterable<String[]> {
        String[] items;
        int length;
        int iterations;

        public ParamsList(Collection<String> ids) {
            this(ids.toArray(new String[ids.size()]));
        }

        public ParamsList(String[] items) {
            this.items = items;
            this.length = (items != null) ? items.length : 0;
            // Casting to double before dividing lets ceil round a partial final chunk up.
            this.iterations = (int) Math.ceil((double) length / 999d);
        }

        @Override
        public Iterator<String[]> iterator() {
            Iterator it = new Iterator<String[]>() {
                private int currentIndex = 0;

                @Override
                public boolean hasNext() {
                    return currentIndex < iterations;
                }

                @Override
                public String[] next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    // Each chunk is a new array, so callers may keep or change it without touching
                    // items.
                    String[] values = Arrays.copyOfRange(items, currentIndex * 999, Math.min(length, (currentIndex + 1) * 999));
                    currentIndex++;

                    return values;
                }

                // Chunks cannot be removed through the iterator; this call does nothing.
                @Override
                public void remove() {
                }
            };

            return it;
        }
    }
}
