/*
 * Groups the app's fixed vocabularies as enums. Most constants carry a string or int that value()
 * returns, and avatarColors carries a color int that color() returns. Callers use these values as
 * keys and codes instead of repeating literals, so each value must match exactly, including case
 * and punctuation, wherever it is compared or read back. The constant name and its value often
 * differ, so Enum.valueOf, which matches names, cannot turn a stored value back into a constant,
 * and no reverse lookup is defined here. Only avatarColors does work when its class is
 * initialized; the other enums hold constants.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.R;

public class States {

    /**
     * Values are lowercase snake_case keys while most names are camelCase; for example,
     * photosAdded carries "photos_added", so notificationType.valueOf("photos_added") throws
     * IllegalArgumentException instead of returning photosAdded.
     */
    public enum notificationType {
        photosAdded("photos_added"),
        albumInvite("album_invite"),
        friendJoined("friend_joined"),
        photoComment("photo_comment"),
        photoLike("photo_like"),
        photosMemory("photos_memory"),
        startSharing("start_sharing"),
        envelopeJoined("envelope_joined"),
        envelopeCreated("envelope_created"),
        envelopeStarted("envelope_started"),
        envelopeEnded("envelope_ended"),
        envelopeMessage("envelope_message"),
        photosRequest("photos_request"),
        tripInvite("trip_invite"),
        tripPhotosAdded("trip_photos_added"),
        photosDownloaded("photos_downloaded"),
        requestedPhotos("requested_photos"),
        publicShare("public_share"),
        web("web"),
        envelopeSubmit("envelope_submit"),
        friendSubmit("friend_submit"),
        albumChange("album_change"),
        google_photo_sync("google_photo_sync"),
        dropbox_sync("dropbox_sync"),
        enable_backup("enable_backup"),
        banner("banner"),
        genericMessage("generic_message"),
        journal("journal"),
        swappable_journal("swappable_journal"),
        friendTravelling("friend_travelling"),
        envelopeFirstPhoto("envelope_first_photo"),
        friendJoinedEnvelope("friend_joined_envelope"),
        friendJoinedInvite("friend_joined_invite"),
        askGDrivePermission("ask_gdrive_permission"),
        askDropboxPermission("ask_dropbox_permission"),
        openEnvelope("open_envelope"),
        friendInvitedEnvelope("friend_invited_envelope"),
        inviteToEnvelope("invite_to_envelope"),
        peekCardRequest("peek_card_request"),
        userBday("user_bday"),
        sharedPhoto("shared_photo"),
        inviteToApp("invite_to_app"),
        friendTravellingRequested("friend_travelling_requested"),
        discoverRealtime("discover_realtime"),
        journalCard("journal_card"),
        friendJournalCard("friend_journal_card"),
        genericCard("generic_card"),
        envelopePhotosAdded("envelope_photos_added"),
        requestPhotos("request_photos"),
        activityLog("activity_log"),
        inAppAction("in_app_action"),
        userProfile("user_profile"),
        sharedPhotosAction("shared_photos_action"),
        new_photos_added("new_photos_added"),
        request_new_photos("request_new_photos"),
        face_tagged_photos("face_tagged_photos"),
        faces_found("faces_found"),
        sharedTaggedPhotos("shared_tagged_photos"),
        firstPhotosReceived("first_photos_received"),
        firstPhotosShared("first_photos_shared"),
        tripMilestone("trip_milestone"),
        tagMilestone("tag_milestone"),
        inviteMilestone("invite_milestone"),
        mediaCreated("media_created"),
        wallpaper("wallpaper"),
        wallpaper_downloaded("wallpaper_downloaded"),
        /**
         * Every constant from here through autoHiddenPhotosLocal carries a value ending in
         * "_local", whatever the spelling of its name.
         */
        sharedPhotoLocal("shared_photo_local"),
        invite_to_app_local("invite_to_app_local"),
        friendTravellingRequestedLocal("friend_travelling_requested_local"),
        journalCardLocal("journal_card_local"),
        swapCompleteLocal("swap_complete_local"),
        FBLocal("fb_local"),
        appRatingLocal("app_rating_local"),
        autoHiddenPhotosLocal("auto_hidden_photos_local"),
        facePhotosRequested("face_photos_requested"),
        facePhotosReminder("face_photos_reminder"),
        sharedPhotoReminder("shared_photo_reminder"),
        envelopeJoinReminder("envelope_join_reminder"),
        feedPost("feed_post");

        /**
         * Set once by the constructor; nothing in this enum assigns it again.
         */
        private String value;

        // ==========CONSTRUCTOR==========
        private notificationType(String str) {
            value = str;
        }

        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Each value here equals its constant name, so value() and name() give the same string for
     * this enum.
     */
    public enum inviteSourceType {
        invite("invite"),
        photo("photo"),
        album("album"),
        trip("trip"),
        envelope("envelope"),
        feedcard("feedcard");

        private String value;

        private inviteSourceType(String str) {
            this.value = str;
        }

        public String value() {
            return value;
        }

    }

    /**
     * As with inviteSourceType, each value equals its constant name.
     */
    public enum mediaType {
        camera("camera"),
        portrait("portrait"),
        landscape("landscape"),
        panorama("panorama"),
        slowmo("slowmo"),
        recording("recording"),
        gif("gif"),
        others("others"),
        collage("collage"),
        boomerang("boomerang"),
        video("video"),
        wallpaper("wallpaper");

        private String value;

        // ==========CONSTRUCTOR==========
        private mediaType(String str) {
            value = str;
        }

        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Most values equal their names, but statusFriend carries "status_friend", while justTaken and
     * memoryAlbum keep their camelCase spelling in the value.
     */
    public enum status {
        active("active"),
        recommended("recommended"),
        hidden("hidden"),
        deleted("deleted"),
        moved("moved"),
        system("system"),
        justTaken("justTaken"),
        memoryAlbum("memoryAlbum"),
        statusFriend("status_friend"),
        inactive("inactive");

        private String value;

        // ==========CONSTRUCTOR==========
        private status(String str) {
            value = str;
        }


        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Both values equal their names, "seen" and "unseen".
     */
    public enum notificationViewStatus {
        seen("seen"),
        unseen("unseen");

        private String value;

        // ==========CONSTRUCTOR==========
        private notificationViewStatus(String str) {
            value = str;
        }


        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * The codes are explicit ints, so reordering the constants would change ordinal() but not
     * value(): normal stays 0 and hidden stays 1.
     */
    public enum notificationVisibility {
        normal(0),
        hidden(1);

        private int value;

        // ==========CONSTRUCTOR==========
        private notificationVisibility(int val) {
            value = val;
        }

        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * Explicit codes: valid is 0, updated is 1 and failed is 2.
     */
    public enum notificationState {
        valid(0),
        updated(1),
        failed(2);

        private int value;

        // ==========CONSTRUCTOR==========
        private notificationState(int val) {
            value = val;
        }

        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * The same words appear in other enums here, such as inviteSourceType.photo, so a raw "photo"
     * string alone does not say which enum it came from.
     */
    public enum faceSources {
        photo("photo"),
        avatar("avatar");

        private String value;

        // ==========CONSTRUCTOR==========
        private faceSources(String str) {
            value = str;
        }


        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Values mix naming styles: userId gives "USER_ID", tripId gives "tripId" and showComments
     * gives "show_comments". afterShareUrl carries "item_ids", so the value, not the name, is the
     * key a reader of these extras must use.
     */
    public enum extras {
        userId("USER_ID"),
        push("PUSH_NOTIFICATION"),
        shotoUrl("SHOTO_URL"),
        albumId("ALBUM_ID"),
        albumIdList("ALBUM_ID_LIST"),
        shareId("SHARE_ID"),
        tripId("tripId"),
        url("url"),
        onboarding("FROM_ONBOARDING"),
        fromTimeline("FROM_TIMELINE"),
        fromMainActivity("fromMainActivity"),
        needsReAuth("needsReAuth"),
        notification("FROM_NOTIFICATION"),
        notificationId("notificationId"),
        notificationCode("notificationCode"),
        envelopeCode("envelopeCode"),
        envelopeId("envelopeId"),
        settings("FROM_SETTINGS"),
        currentPosition("CURRENT_POSITION"),
        showComments("show_comments"),
        showLikes("show_likes"),
        showShare("show_share"),
        showRequest("SHOW_REQUEST"),
        photoIds("photoIds"),
        photosAdded("photos_added"),
        friendId("friendId"),
        albumShared("albumShared"),
        hiddenAlbum("hiddenAlbum"),
        memoryAlbum("memoryAlbum"),
        latitude("latitude"),
        longitude("longitude"),
        locations("locations"),
        groupDate("groupDate"),
        openFacebook("openFacebook"),
        reverse("reverse"),
        friendsPhotos("friendsPhotos"),
        currentPhotoId("currentPhotoId"),
        disableSharing("disable_sharing"),
        showContributorTab("show_contributor"),
        afterShareUrl("item_ids"),
        photoCount("photo_count"),
        forceShare("forceShare)"),
        videoIds("videoIds"),
        deeplinkShare("deeplinkShare"),
        deeplinkRequest("deeplinkRequest"),
        enable_backup("enable_backup"),
        import_photos("import_photos"),
        photo_name("photo_name"),
        show_all_local_photos("show_all_local_photos"),
        video_name("video_name"),
        other_photos_view("other_photos_view"),
        map_photo_id("map_photo_id"),
        map_video_id("map_video_id"),
        single_image_view_from_timeline("single_image_view_from_timeline"),
        showInvite("showInvite"),
        faceId("faceId"),
        contactId("contactId"),
        disableSingleImageActions("disableSingleImageActions"),
        friendIds("friendIds"),
        faceIds("faceIds"),
        showTagView("showTagView"),
        showEditView("showEditView"),
        encrypted("encrypted"),
        isFooterInsideAdapter("isFooterInsideAdapter"),
        enableSmartShare("enableSmartShare"),
        fromRouting("fromRouting"),
        richMediaType("richMediaType");

        private String value;

        // ==========CONSTRUCTOR==========
        private extras(String str) {
            value = str;
        }


        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Each constant's color comes from Util.getColor when this enum class is initialized, which
     * happens on the first use of any avatarColors member. After that, the 26 ints stay fixed
     * while the class is loaded.
     */
    public enum avatarColors {
        avatar_A(Util.getColor(R.color.avatar_A)),
        avatar_B(Util.getColor(R.color.avatar_B)),
        avatar_C(Util.getColor(R.color.avatar_C)),
        avatar_D(Util.getColor(R.color.avatar_D)),
        avatar_E(Util.getColor(R.color.avatar_E)),
        avatar_F(Util.getColor(R.color.avatar_F)),
        avatar_G(Util.getColor(R.color.avatar_G)),
        avatar_H(Util.getColor(R.color.avatar_H)),
        avatar_I(Util.getColor(R.color.avatar_I)),
        avatar_J(Util.getColor(R.color.avatar_J)),
        avatar_K(Util.getColor(R.color.avatar_K)),
        avatar_L(Util.getColor(R.color.avatar_L)),
        avatar_M(Util.getColor(R.color.avatar_M)),
        avatar_N(Util.getColor(R.color.avatar_N)),
        avatar_O(Util.getColor(R.color.avatar_O)),
        avatar_P(Util.getColor(R.color.avatar_P)),
        avatar_Q(Util.getColor(R.color.avatar_Q)),
        avatar_R(Util.getColor(R.color.avatar_R)),
        avatar_S(Util.getColor(R.color.avatar_S)),
        avatar_T(Util.getColor(R.color.avatar_T)),
        avatar_U(Util.getColor(R.color.avatar_U)),
        avatar_V(Util.getColor(R.color.avatar_V)),
        avatar_W(Util.getColor(R.color.avatar_W)),
        avatar_X(Util.getColor(R.color.avatar_X)),
        avatar_Y(Util.getColor(R.color.avatar_Y)),
        avatar_Z(Util.getColor(R.color.avatar_Z));

        /**
         * Holds whatever Util.getColor returned, not the R.color id passed to it.
         */
        private int color;

        // ==========CONSTRUCTOR==========
        private avatarColors(int val) {
            color = val;
        }

        // ==========PUBLIC METHODS==========
        public int color() {
            return color;
        }
    }

    /**
     * Values are fixed literal strings; text such as "TripActivity.class.getSimpleName()" is
     * stored exactly as written and is not evaluated.
     */
    public enum tutorials {
        receiveAlbum("Some random string_receive_album"),
        requestableAlbum("Some random string_requestable_album"),
        mainTimeline("Some random string_timeline"),
        albumRequest("Album View Activity _album_request_view"),
        album("Album View Activity _album_view"),
        friendProfile("UserProfileActivity.class.getSimpleName()"),
        trip("TripActivity.class.getSimpleName()"),
        friend_photos("FriendsFragment.class.getSimpleName()");

        private String value;

        // ==========CONSTRUCTOR==========
        private tutorials(String str) {
            value = str;
        }


        // ==========PUBLIC METHODS==========
        public String value() {
            return value;
        }
    }

    /**
     * Values are capitalized except for envelope, notification and contact, which are lowercase.
     * String comparison is case-sensitive, so "Envelope" would not match envelope.value().
     */
    public enum targetType {
        share("Share"),
        album("Album"),
        trip("Trip"),
        envelope("envelope"),
        friend("Friend"),
        user("User"),
        web("Web"),
        photo("Photo"),
        video("Video"),
        notification("notification"),
        contact("contact"),
        delta("Delta");

        private String value;

        // ==========CONSTRUCTOR==========
        private targetType(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * friendsOf carries "friends-of" because a hyphen cannot appear in a Java identifier.
     */
    public enum privacy {
        me("me"),
        friends("friends"),
        friendsOf("friends-of"),
        world("world");
        private String value;

        // ==========CONSTRUCTOR==========
        private privacy(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Both values equal their names.
     */
    public enum createdBy {
        shoto("shoto"),
        user("user");
        private String value;

        // ==========CONSTRUCTOR==========
        private createdBy(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * default_ has a trailing underscore because default is a reserved word in Java; its value is
     * plain "default".
     */
    public enum shareType {
        disappearing("disappearing"),
        default_("default");
        private String value;

        // ==========CONSTRUCTOR==========
        private shareType(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * The values equal the names, including the underscore in face_tagged.
     */
    public enum requestType {
        swap("swap"),
        face_tagged("face_tagged");
        private String value;

        // ==========CONSTRUCTOR==========
        private requestType(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Explicit codes: initial is 0 and complete is 1.
     */
    public enum onboardingStage {
        initial(0),
        complete(1);

        private int value;

        // ==========CONSTRUCTOR==========
        private onboardingStage(int val) {
            value = val;
        }


        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * The codes follow declaration order from 0 to 8, so value() currently equals ordinal().
     * Inserting a constant in the middle would shift ordinal() but not these explicit codes.
     */
    public enum userStatus {
        firstLaunch(0),
        deviceCreated(1),
        onboardingCompleted(2),
        startedSignUp(3),
        signUpFailed(4),
        signupRetrying(5),
        signedUp(6),
        permissionsGranted(7),
        fullUser(8);

        private int value;

        // ==========CONSTRUCTOR==========
        private userStatus(int val) {
            value = val;
        }


        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * Explicit codes run from open at 0 to close at 3, in declaration order.
     */
    public enum appStatus {
        open(0),
        minimize(1),
        maximize(2),
        close(3);

        private int value;

        // ==========CONSTRUCTOR==========
        private appStatus(int val) {
            value = val;
        }


        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * failed is 0, began is 1 and completed is 2, so the numeric order of the codes differs from
     * the order in which loading proceeds.
     */
    public enum imageLoadingState {
        failed(0),
        began(1),
        completed(2);

        private int value;

        // ==========CONSTRUCTOR==========
        private imageLoadingState(int val) {
            value = val;
        }


        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * uploadedLarge carries "high_quality", and downloadableIds, viewableIds and qualityIds carry
     * snake_case values, so names and values differ for these keys.
     */
    public enum AssetKeys {
        uploadedMedium("uploadedMedium"),
        uploadedThumbnail("uploadedThumbnail"),
        uploadedLarge("high_quality"),
        thumbnail("thumbnail"),
        medium("medium"),
        expires("expires"),
        downloadableIds("downloadable_ids"),
        viewableIds("viewable_ids"),
        large("large"),
        qualityIds("quality_ids");

        private String value;

        /**
         * Even without a modifier, an enum constructor is implicitly private, so only the
         * constants above can be created.
         */
        AssetKeys(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Explicit codes run from contacts at 0 to others at 6, in declaration order.
     */
    public enum networkType {
        contacts(0),
        facebook(1),
        google(2),
        instagram(3),
        twitter(4),
        dropbox(5),
        others(6);

        private int value;

        // ==========CONSTRUCTOR==========
        private networkType(int val) {
            value = val;
        }

        // ==========PUBLIC METHODS==========
        public int value() {
            return value;
        }
    }

    /**
     * Values are the snake_case forms of the camelCase names; for example, nextCard carries
     * "next_card".
     */
    public enum genericActionTypes {
        sharePhotos("share_photos"),
        deeplink("deeplink"),
        shareLink("share_link"),
        shareImage("share_image"),
        nextCard("next_card"),
        viewPhoto("view_photo"),
        moreCard("more_card"),
        dismissCard("dismiss_card"),
        joinEvent("join_event"),
        shareAll("share_all"),
        rewards("rewards");

        private String value;

        genericActionTypes(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Each value equals its constant name: "card", "btn1" and "btn2".
     */
    public enum genericCardActionTargetType {
        card("card"),
        btn1("btn1"),
        btn2("btn2");

        private String value;

        genericCardActionTargetType(String str) {
            value = str;
        }

        public String value() {
            return value;
        }
    }
}
