/*
 * Assembles the data for a face detail screen from the local database. getData resolves who is
 * shown: first a Friend (by friend id, then user id, then a temporary event friend from
 * preferences), otherwise a Contact, otherwise the face itself. It collects that face group's
 * active photos, sorted newest first, and picks the header image. It then packs everything into
 * one AsyncOutputLoaderData. getPhotoIds and getAvatarFromApi are helpers that only getData calls,
 * and both fill or return values that getData then uses.
 */
package com.brivora.shoto.presenter

import android.text.TextUtils

import com.activeandroid.query.Select
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.interfaces.TaggableModel
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Contact
import com.brivora.shoto.models.Face
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Photo
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.pojo.faceDetailView.AsyncInputLoaderData
import com.brivora.shoto.pojo.faceDetailView.AsyncOutputLoaderData

import java.util.Collections
import java.util.HashSet

class FaceDetailViewDataProvider {
    /**
     * Returns ResultData(null) only in the face-only branch, when no face is found by group id or
     * face id. The event-face, merge, album and video lists are created empty here and passed
     * through unfilled, so numberOfImages equals facePhotos.size.
     */
    fun getData(inputLoaderData: AsyncInputLoaderData): ResultData<AsyncOutputLoaderData> {
        val eventFaces: ArrayList<String> = ArrayList()
        val myMerges: HashArrayList<String, String> = HashArrayList()
        val sameFacePhotoIds: HashSet<String> = HashSet()
        val suggestedAlbums: ArrayList<Album> = ArrayList()
        var faceFeedPhotoFileFaceDetection: AssetInterface? = null

        var contact: Contact? = null
        val facePhotos: ArrayList<AssetInterface> = ArrayList()
        val videos: ArrayList<AssetInterface> = ArrayList()
        var name = ""

        // This is the default face. A non-null faceId in the person or contact branch replaces it,
        // even when that lookup fails.
        var face: Face? = Face.searchByGroupId(inputLoaderData.groupId)

        var person: Friend? = null
        if (!TextUtils.isEmpty(inputLoaderData.friendId)) {
            person =
                    Friend.searchByOtherId(inputLoaderData.friendId)
        }
        // The user id is tried only when no Friend matched the friend id, and the preferences
        // fallback only when the user id also misses.
        if (person == null && !TextUtils.isEmpty(inputLoaderData.userId)) {
            person =
                    Friend.searchByOtherId(inputLoaderData.userId)
            if(person == null) {
                person = PreferencesUtil.getTemporaryEventFriend(inputLoaderData.userId)
            }
        }
        // A contact is looked up only when no person was resolved, so at most one of person and
        // contact comes from the input ids.
        if (person == null && !TextUtils.isEmpty(inputLoaderData.contactId)) {
            contact =
                    Contact.searchById(inputLoaderData.contactId)
        }

        if (person != null) { // user/non-user face detail view
            // Tries the server face id first, then the local id, because the same faceId value may
            // be either kind.
            if (inputLoaderData.faceId != null) {
                face = Face.searchById(inputLoaderData.faceId)
                if (face == null) {
                    face = Face.searchByLocalId(inputLoaderData.faceId)
                }
            }
            //Get photos of this face
            getPhotoIds(face, inputLoaderData, facePhotos, sameFacePhotoIds)

            name = person.firstName

        } else if (contact != null) {
            if (inputLoaderData.faceId != null) {
                face = Face.searchById(inputLoaderData.faceId)
                if (face == null) {
                    face = Face.searchByLocalId(inputLoaderData.faceId)
                }
            }
            //Get photos of this face
            getPhotoIds(face, inputLoaderData, facePhotos, sameFacePhotoIds)
            // The contact branch leaves name empty, unlike the person branch, which takes the
            // friend's first name.
            name = ""

        } else { // for tag with face
            if(face == null) {
                if(inputLoaderData.faceId != null){
                    face = Face.searchById(inputLoaderData.faceId)
                    if (face == null) {
                        face = Face.searchByLocalId(inputLoaderData.faceId)
                    }
                }
                if(face == null) {
                    return ResultData(null)
                }
            }
            // Nullable element type because face.photoId values go in unchecked.
            val facePhotoIds = hashSetOf<String?>()
            val groupId = if (!TextUtils.isEmpty(face.groupId)) {
                face.groupId } else {
                "" }
            val face_list = ArrayList<Face>()
            // Coming from the single image screen with a non-empty oldGroupId, the faces of
            // oldGroupId are queried instead of the face's current group.
            if (inputLoaderData.isFromSingleImageActivity) {
                if (!TextUtils.isEmpty(inputLoaderData.oldGroupId)) {
                    face_list.addAll(Select().from(Face::class.java)
                            .where("Face.Status = 'active' AND GroupId = ?", inputLoaderData.oldGroupId)
                            .execute())
                } else {
                    face_list.addAll(Select().from(Face::class.java)
                            .where("Face.Status = 'active' AND GroupId = ?", groupId)
                            .execute<Face>() as MutableList<Face>)
                }
            } else {
                face_list.addAll(Select().from(Face::class.java)
                        .where("Face.Status = 'active' AND GroupId = ?", groupId)
                        .execute())
            }
            for (facei in face_list) {
                facePhotoIds.add(facei.photoId)
            }
            if (inputLoaderData.isFromSingleImageActivity) {
                facePhotoIds.remove(face.photoId)
            }
            // The name comes first from the friend the face is tagged with, then from its contact.
            // The second lookup runs only if the first left the name empty.
            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(face.otherId)) {
                    person =
                            Friend.searchByOtherId(face.otherId)
                    if (person != null) {
                        name = person.firstName
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(face.contactId)) {
                    contact = Contact.searchById(face.contactId)
                    if (contact != null) {
                        name = contact.firstName
                    }
                }
            }

            facePhotoIds.add(face.photoId)

            facePhotos.addAll(ModelUtil.searchIn(Photo::class.java,
                    "PhotoId", "Status = 'active'",
                    ModelUtil.ParamsList(facePhotoIds)))

            for (ai in facePhotos) {
                sameFacePhotoIds.add(ai.assetId)
            }

            // Descending by startedAt. For example, photos started at 100 and 200 end up ordered
            // 200, then 100.
            Collections.sort(facePhotos, object : Comparator<AssetInterface> {
                override fun compare(lhs: AssetInterface, rhs: AssetInterface): Int {
                    return rhs.startedAt.compareTo(lhs.startedAt)
                }
            })
        }

        val numberOfImages = facePhotos.size + videos.size

        // True only for a tagged face whose otherId is the logged-in user. In every other case the
        // flag is false, though a header image may still be chosen.
        val isFaceSmallFinal: Boolean = if (face != null) {
            if (face.isTagged()!!) {
                val otherId = face.otherId
                // A face tagged as another friend shows that friend's avatar photo if an avatarId
                // exists. Otherwise it shows the photo of the friend's own face, if that face row
                // exists.
                if (!TextUtils.isEmpty(otherId) && otherId != Constants.user_id()) {
                    val friend_face = Friend.searchByOtherId(otherId)
                    if (friend_face != null && (friend_face.avatarId != null && !friend_face.avatarId!!.isNullOrEmpty())){
                        faceFeedPhotoFileFaceDetection = getAvatarFromApi(friend_face.avatarId)
                        false
                    } else {
                        if (friend_face != null) {
                            val avatarFace = Face.searchById(friend_face.faceId)
                            if(avatarFace != null) {
                                faceFeedPhotoFileFaceDetection = Photo.searchById(avatarFace.photoId)
                            }
                        }
                        false
                    }
                } else {
                    if (!TextUtils.isEmpty(otherId) && otherId == Constants.user_id()) {
                        faceFeedPhotoFileFaceDetection = Photo.searchById(face.photoId)
                        true
                    } else {
                        false
                    }
                }
            } else {
                // Face is not tagged: use its own photo
                faceFeedPhotoFileFaceDetection = Photo.searchById(face.photoId)
                false
            }
        } else {
            false
        }

        var whosHere: TaggableModel? = person
        if (whosHere == null) {
            whosHere = contact
        }
        if (whosHere == null) {
            if (!TextUtils.isEmpty(face!!.otherId) && face.otherId == Constants.user_id()) {
                whosHere = inputLoaderData.loggedInModel
            }
        }

        val data = AsyncOutputLoaderData(
                eventFaces,
                myMerges,
                true,
                0,
                0,
                face,
                sameFacePhotoIds,
                suggestedAlbums,
                0,
                0,
                numberOfImages,
                isFaceSmallFinal,
                faceFeedPhotoFileFaceDetection,
                whosHere,
                true,
                0,
                0,
                facePhotos,
                videos,
                name,
                "",
                person,
                contact
        )

        return ResultData(data)
    }

    /**
     * Wraps the single id in a set for ModelUtil.fetchIndexInMemory and walks the returned map's
     * values. The last value visited is returned, or null if the map is empty. A null value in the
     * map throws NullPointerException. Active photos owned by someone other than the current user
     * get the friend status before being returned.
     */
    private fun getAvatarFromApi(avatarId: String): Photo? {
        val faceDetectionAvatarList = arrayListOf<String>()
        faceDetectionAvatarList.add(avatarId)

        val faceDetectionFriendShareListPhoto = HashSet<String?>()
        faceDetectionFriendShareListPhoto.addAll(faceDetectionAvatarList)

        val faceDetectionAvatarFinalList = ModelUtil.fetchIndexInMemory(faceDetectionFriendShareListPhoto, Photo::class.java)

        var facePhotoFileFaceDetection: Photo? = null
        for (finalPhoto in faceDetectionAvatarFinalList.values) {
            facePhotoFileFaceDetection = finalPhoto ?: throw NullPointerException()

            if (facePhotoFileFaceDetection.status == States.status.active.value() &&
                    facePhotoFileFaceDetection.userId != Constants.user_id()) {

                facePhotoFileFaceDetection.setStatus(States.status.statusFriend)
            }
        }

        return facePhotoFileFaceDetection
    }

    /**
     * Gathers photo ids of all active faces in the face's group and loads the matching active
     * Photo rows. It appends them to facePhotos, records their asset ids in sameFacePhotoIds and
     * sorts facePhotos newest first. The ids are gathered only when the face has a non-empty
     * groupId. The id set is returned as well.
     */
    private fun getPhotoIds(
            face: Face?,
            inputLoaderData: AsyncInputLoaderData,
            facePhotos: ArrayList<AssetInterface>,
            sameFacePhotoIds: HashSet<String>

    ): HashSet<String?> {
        val facePhotoIds = HashSet<String?>()
        if (face != null && !TextUtils.isEmpty(face.groupId)) {
            val face_list = ArrayList<Face>()
            // Uses the same oldGroupId rule as the face-only branch of getData.
            if (inputLoaderData.isFromSingleImageActivity) {
                if (!TextUtils.isEmpty(inputLoaderData.oldGroupId)) {
                    face_list.addAll(Select().from(Face::class.java)
                            .where("Face.Status = 'active' AND GroupId = ?", inputLoaderData.oldGroupId)
                            .execute())
                } else {
                    face_list.addAll(Select().from(Face::class.java)
                            .where("Face.Status = 'active' AND GroupId = ?", face.groupId)
                            .execute<Face>() as MutableList<Face>)
                }
            } else {
                face_list.addAll(Select().from(Face::class.java)
                        .where("Face.Status = 'active' AND GroupId = ?", face.groupId)
                        .execute())
            }
            for (facei in face_list) {
                facePhotoIds.add(facei.photoId)
            }
        }

        facePhotos.addAll(ModelUtil.searchIn(Photo::class.java,
                "PhotoId", "Status = 'active'",
                ModelUtil.ParamsList(facePhotoIds)))

        for (ai in facePhotos) {
            sameFacePhotoIds.add(ai.assetId)
        }

        Collections.sort(facePhotos, object : Comparator<AssetInterface> {
            override fun compare(lhs: AssetInterface, rhs: AssetInterface): Int {
                return rhs.startedAt.compareTo(lhs.startedAt)
            }
        })

        return facePhotoIds
    }
}
