/*
 * Defines a flat catalogue of public string constants whose literal values are the exact labels
 * for onboarding, permissions, feed cards, sharing, hiding, tagging, settings and many other
 * screens. There are no methods, no mutable state and no required call order: every member is a
 * static final String set from a literal, so reading one never depends on another. The values mix
 * spaced title case, underscore-joined camel case and lowercase words run together, and nothing
 * here normalises them, so a label matches only its exact characters. Several members share a
 * value or are prefixes of others, which decides what any equality, prefix or suffix test over
 * these strings will match.
 */
package com.brivora.shoto.lib.analytics;

/**
 * Every field is a static final String initialised by a constant expression, so each is a
 * compile-time constant: the Java compiler copies the literal into each class that reads it, and
 * editing a value here reaches those classes only when they are recompiled too. No constructor is
 * declared, so Java supplies a public no-argument one; an instance would hold nothing, because all
 * members are static.
 */
public class AnalyticsStrings {

    public static final String type = "Type";
    /**
     * The unit sits inside the literal, "(mins)", so it is part of the label text itself; a number
     * filed under this label in seconds would read sixty times too large, for example 90 seconds
     * shown as 90 minutes.
     */
    public static final String duration = "Duration (mins)";

    public static final String welcome_screen_continue_cta = "Welcome Screen Continue CTA";
    /**
     * The three tap labels and the four signed-up labels follow "Sign Up Button Tapped - " or
     * "Signed Up - ", then a method, then a bracketed context. Most end in "(Onboarding)", but
     * signed_up_fb_album_match and signed_up_text_opened_url carry other brackets, so a test such
     * as endsWith("(Onboarding)") keeps six of the signed-up and sign-up values and drops those
     * two.
     */
    public static final String sign_up_button_tapped_email = "Sign Up Button Tapped - Email (Onboarding)";
    public static final String sign_up_button_tapped_fb = "Sign Up Button Tapped - Facebook (Onboarding)";
    public static final String sign_up_button_tapped_google = "Sign Up Button Tapped - Google (Onboarding)";
    public static final String signed_up_email = "Signed Up - Email (Onboarding)";
    public static final String signed_up_fb = "Signed Up - Facebook (Onboarding)";
    public static final String signed_up_fb_album_match = "Signed Up - Facebook (Album Match)";
    public static final String signed_up_google = "Signed Up - Google (Onboarding)";
    public static final String signed_up_text_opened_url = "Signed Up - Text (Opened URL)";
    public static final String signed_up_call = "Signed Up - Call (Onboarding)";
    public static final String resend_otp_msg = "Resend OTP Message";
    public static final String wrong_number_tapped = "Wrong Number";
    /**
     * "OTP on Call" and "OTP on Message" differ only after the shared "OTP on " prefix, so
     * startsWith("OTP on ") counts both routes together while equals keeps them apart; "Retry OTP
     * Call" and "Resend OTP Message" do not share that prefix and fall outside such a test.
     */
    public static final String otp_on_call_tapped = "OTP on Call";
    public static final String retry_otp_call_tapped = "Retry OTP Call";
    public static final String otp_on_msg = "OTP on Message";
    public static final String phone_number_entered = "Phone Number Entered";
    public static final String phone_number_tip = "Phone Number Infotip";
    /**
     * Both verification labels follow "Phone Number Verified via " plus the route, so the route
     * can be read as the text after that prefix: "SMS" for this one, "Call" for the next.
     */
    public static final String phone_number_verified_sms = "Phone Number Verified via SMS";
    public static final String phone_number_verified_call = "Phone Number Verified via Call";
    public static final String completed_ob = "Completed Onboarding";
    /**
     * From here the values switch to lowercase words run together with no separator, such as
     * "nameenter" and "genderenter"; they cannot be split back into words on spaces or
     * underscores, so turning them into readable text takes an explicit table.
     */
    public static final String name_entered = "nameenter";
    public static final String gender_enter = "genderenter";
    public static final String dob_enter = "dobenter";
    public static final String location_enter = "loctionenter";
    /**
     * The profile card values start with "ppcard" followed by a verb; "ppcardlike" in
     * user_liked_photo_from_card starts the same way, so startsWith("ppcard") collects five
     * members, while "nameppcard" only contains that text and is missed by a prefix test but
     * caught by contains.
     */
    public static final String profile_card_generated = "ppcardgenerate";
    public static final String profile_card_tap = "ppcardtap";
    public static final String profile_card_viewd = "ppcardview";
    public static final String profile_card_edited = "ppcardedit";
    public static final String email_enter = "emailenter";
    public static final String emojikeyboard = "emojikeyboard";
    public static final String profile_update_viewed = "ProfileUpdate_viewed";
    public static final String invitetoevent   = "invitetoevent";
    /**
     * Holds the same literal as am_allphotosactivitytab. Equal string literals are interned by
     * Java into one String object, so equals and even == report the two fields as identical, and
     * nothing holding the value can tell which field supplied it.
     */
    public static final String allphotosactivitytab= "allphotosactivitytab";
    /**
     * The value begins with the whole of am_albummatchcard's value, "albummatchcard", followed by
     * "_loaded"; startsWith("albummatchcard") therefore matches both, and only equals separates
     * them.
     */
    public static final String albummatchcard_loaded= "albummatchcard_loaded";
    public static final String likeactivitycardtap= "likeactivitycardtap";
    public static final String tagfromsuggestioncard= "tagfromsuggestioncard";


    /**
     * The am_ grouping exists only in the field names: the values carry no such marker, so the
     * grouping is gone once the string leaves this class. "allsuggestions" is also a prefix of
     * both "allsuggestionsseeall" and "allsuggestionscard", so only an exact comparison keeps
     * these three apart.
     */
    public static final String am_albummatchcard = "albummatchcard";
    public static final String am_allphotosactivitytab= "allphotosactivitytab";
    public static final String am_allsuggestions= "allsuggestions";
    public static final String am_allsuggestionsseeall= "allsuggestionsseeall";
    public static final String am_allsuggestionscard= "allsuggestionscard";

    /**
     * Each "(First time)" label is its base label plus " (First time)": "Invited More" becomes
     * "Invited More (First time)" and "Shared all" becomes "Shared all (First time)". A startsWith
     * test on the base therefore matches both forms, while equals matches only one.
     */
    public static final String invited_more = "Invited More";
    public static final String invited_more_first_time = "Invited More (First time)";
    public static final String shared_all = "Shared all";
    public static final String shared_all_first_time = "Shared all (First time)";
    /**
     * These three labels and three more further down, under opened_invite_via_contacts,
     * opened_invite_via_fb_messenger and opened_invite_via_twitter, all begin "Opened Invite via
     * ", so the channel can be read as the text after that prefix; six members match startsWith on
     * it.
     */
    public static final String opened_invite_via_others = "Opened Invite via Others";
    public static final String opened_invite_via_whatsapp = "Opened Invite via WhatsApp";
    public static final String opened_invite_via_fb = "Opened Invite via Facebook";
    /**
     * Permission outcomes come in denied and approved pairs of the form "<Kind> Permission Denied"
     * and "<Kind> Permission Approved" for phone, contacts, photos and location. The camera entry,
     * camera_permission_success, is the lowercase "camera success" with no denied partner, so code
     * that builds these labels from a kind and an outcome cannot produce it.
     */
    public static final String phone_permission_denied = "Phone Permission Denied";
    public static final String contacts_permission_denied = "Contacts Permission Denied";
    public static final String photos_permission_denied = "Photos Permission Denied";
    public static final String phone_permission_approved = "Phone Permission Approved";
    public static final String contacts_permission_approved = "Contacts Permission Approved";
    public static final String photos_permission_approved = "Photos Permission Approved";
    public static final String sending_call_onboarding = "Sending Call (Onboarding)";
    public static final String live_help = "Live Help";
    public static final String opened_trip = "Opened trip";
    public static final String location_permission_denied = "Location Permission Denied";
    public static final String location_permission_approved = "Location Permission Approved";
    public static final String camera_permission_success = "camera success";
    public static final String generic_card_cta = "GenericCard_CTA";
    public static final String gallery_tap = "gallerytap";
    public static final String inviting_friend = "Inviting friend";
    public static final String inviting_all_contacts = "Inviting all contacts";
    public static final String inviting_contact = "Inviting contact";
    public static final String view_about_us = "View About Us";

    /**
     * The thirteen plain tab labels end in "_tab". New_section_All_tab also ends that way, so
     * endsWith("_tab") returns fourteen, and endsWith("All_tab") matches both "All_tab" and
     * "New_section_All_tab". Others_tab_folders starts with "Others_tab" but ends in "_folders",
     * so a prefix test on "Others_tab" catches it and the suffix test does not.
     */
    public static final String All_tab = "All_tab";
    public static final String Photos_tab = "Photos_tab";
    public static final String Videos_tab = "Videos_tab";
    public static final String Camera_tab = "Camera_tab";
    public static final String Whatsapp_tab = "Whatsapp_tab";
    public static final String Favourites_tab = "Favourites_tab";
    public static final String Others_tab = "Others_tab";
    public static final String Smartalbum_tab = "Smartalbum_tab";
    public static final String People_tab = "People_tab";
    public static final String Places_tab = "Places_tab";
    public static final String Albums_tab = "Albums_tab";
    public static final String Sharedalbum_tab = "Sharedalbum_tab";
    public static final String Myalbum_tab = "Myalbum_tab";
    /**
     * "Favourite_unmarked" contains "marked" as well, so contains("marked") or endsWith("marked")
     * matches both labels; only equals, or a test for "_marked" with its underscore, keeps the
     * marked case on its own.
     */
    public static final String Favourite_marked = "Favourite_marked";
    public static final String Favourite_unmarked = "Favourite_unmarked";
    public static final String New_section_All_tab = "New_section_All_tab";
    public static final String Whoisthis_Tapped = "Whoisthis_Tapped";
    public static final String FaceCircle_ManualTagDone = "FaceCircle_ManualTagDone";
    public static final String FriendFace_ShareTapped = "FriendFace_ShareTapped";
    /**
     * Both values start with "PhotosFriends", so a startsWith test on that text matches the tap
     * and the face tap together. The later labels built as "Photos friends ..." use a space and a
     * lowercase f, and a case-sensitive test does not match them.
     */
    public static final String PhotosFriends_Tapped = "PhotosFriends_Tapped";
    public static final String PhotosFriendsFace_Tapped = "PhotosFriendsFace_Tapped";
    public static final String AlbumMatch_ShareTapped = "AlbumMatch_ShareTapped";
    public static final String Others_tab_folders = "Others_tab_folders";




    /**
     * The value shares no word with the field name, so a search of stored values for "album" or
     * "cover" will not find this entry; only the literal itself identifies it.
     */
    public static final String album_match_cover_tap = "cmimage";
    public static final String feed_bday_card_ctatapped = "BirthdayCard_CTATapped";
    public static final String feed_memory_card_ctatapped = "MemoryCard_CTATapped";
    public static final String feed_load_visible = "Feed load visible";
    public static final String fb_sync_dropbox = "Sync with Dropbox";
    public static final String fb_sync_drive = "Sync with Google drive";
    public static final String fb_share_with_friends = "Share with friends";
    public static final String fb_tagged_a_face = "Tagged a face";
    public static final String fb_have_hidden_photos = "Have hidden photos";
    public static final String fb_viewed_people = "Viewed people screened";
    public static final String fb_viewed_album_match = "Viewed Album match";
    public static final String fb_photo_backup_on = "Photo back up is on";
    public static final String fb_linked_facebook = "Linked with facebook";
    public static final String fb_created_event = "Created an event";

    public static final String friend_tap = "Friendtap";
    public static final String likeTab = "Like Tab - liked";




    public static final String native_create_event_quick_create_page_error = "caqcerror";
    public static final String native_create_event_quick_create_page_success = "caqccorrect";
    public static final String native_create_event_back_button_tap = "caback";
    /**
     * The three "done" values share the prefix "done" and differ only in their last letters, so
     * startsWith("done") gathers all three; "donede", "donetrp" and "donewed" stay distinct only
     * under an exact comparison.
     */
    public static final String native_create_event_default_event_tap = "donede";
    public static final String native_create_event_trip_event_tap = "donetrp";
    public static final String native_create_event_wedding_event_tap = "donewed";
    /**
     * "caaddmore", under native_create_event_add_details_tap, is a prefix of both
     * "caaddmoresuccess" and "caaddmoreerror", and "caqcerror" and "caqccorrect" share "caqc"; a
     * prefix test on the shorter value matches the tap together with its outcomes.
     */
    public static final String native_create_event_add_details_page_success = "caaddmoresuccess";
    public static final String native_create_event_add_details_page_error = "caaddmoreerror";
    public static final String native_create_event_add_details_tap = "caaddmore";

    public static final String friend_profile_time = "Friend Profile View - Time";
    public static final String friend_profile_places = "Friend Profile View - Places";
    public static final String friend_profile_albums = "Friend Profile View - Albums";
    /**
     * Three labels share "Friend Profile View - " and four share "Library View - ".
     * library_view_opened, "Library View Opened", starts with "Library View" but not with "Library
     * View - ", so which of the two prefixes is tested decides whether it is counted.
     */
    public static final String library_view_timeline = "Library View - Timeline";
    public static final String library_view_albums = "Library View - Albums";
    public static final String library_view_events = "Library View - Events";
    public static final String library_view_trips = "Library View - Trips";
    public static final String notification_view_mark_all_read = "Notification View - Mark All Read";
    public static final String edit_profile_tap = "editprofile";
    /**
     * "Face circle Edit" and "Face circle untagged" use a space and a lowercase c, while
     * face_circle_tapped and FaceCircle_ManualTagDone use "FaceCircle"; contains("FaceCircle")
     * misses these two. Likewise contains("Tagged") matches "FaceTagged" and the Review&Tag labels
     * but not "FaceUntagged", whose "tagged" is lowercase.
     */
    public static final String face_circle_edit = "Face circle Edit";
    public static final String face_circle_untagged = "Face circle untagged";
    public static final String face_tagged = "FaceTagged";
    public static final String face_untagged = "FaceUntagged";
    /**
     * The envelope labels follow "E<Kind>_CTATapped"; the matching view labels further down follow
     * "E<Kind>_viewed". Nearby and friend-invited kinds have a CTA label and no view label here,
     * so pairing the two sets by kind leaves those unmatched.
     */
    public static final String feed_envelope_photos_added_cta_tapped = "EPhotosAdded_CTATapped";
    public static final String feed_envelope_joined_cta_tapped = "EJoined_CTATapped";
    public static final String feed_envelope_created_cta_tapped = "ECreated_CTATapped";
    public static final String feed_envelope_started_cta_tapped = "EStarted_CTATapped";
    public static final String feed_envelope_ended_cta_tapped = "EEnded_CTATapped";
    public static final String feed_envelope_nearby_cta_tapped = "ENearbyEvent_CTATapped";
    public static final String feed_journal_suggestion_ctatapped = "JournalSuggestion_CTATapped";
    public static final String feed_restore_backup_relaunch = "RestoreBackup_Relaunch";
    public static final String feed_friend_journal_suggestion_ctatapped = "FriendSharedJournal_CTATapped";
    public static final String feed_locked_photos_cta_tapped = "LockedCard_CTATapped";
    public static final String feed_icon_tab_tapped = "FeedTab_Tapped";
    public static final String feed_post_viewed = "FeedPost_viewed";
    public static final String feed_like_tapped = "LikeTapped_Feed";
    public static final String feed_comment_tapped = "CommentTapped_Feed";
    public static final String feed_share_tapped = "ShareTapped_Feed";
    public static final String feed_post_icon_ = "PostIconon_feed";
    /**
     * Holds "FeedTab_Tapped", the same literal as feed_icon_tab_tapped; as interned equal literals
     * they are one String object, so any count made on this value includes both fields' uses and
     * cannot split them.
     */
    public static final String feed_tab_tapped = "FeedTab_Tapped";
    public static final String feed_empty_view = "NoFeed";
    public static final String face_tagging_tagsearch = "tagsearch";
    public static final String face_tagging_tagselect = "tagselect";
    public static final String face_tagging_phototagtap = "phototagtap";
    public static final String face_tagging_tagdelete_photoview = "tagdelete_photoview";
    public static final String face_tagging_tagdelete_profileview = "tagdelete_profileview";
    public static final String face_tagging_edittagprofile = "edittagprofile";
    public static final String hidden_viewhiddenphoto = "viewhiddenphoto";
    public static final String hidden_photos_tap = "hiddenphotos";
    public static final String hidden_Pinentered = "Pinentered";
    public static final String hidden_changepassword = "changepassword";
    public static final String hidden_photosautohidden = "photosautohidden";
    /**
     * The value is the bare word "password", with no group marker; other bare words here include
     * "delete", "logout", "sounds", "skip", "cancel", "post", "clear", "relaunch", "trigger"'s
     * capitalised "Trigger", "me" and "viewers", so none of them names its group on its own.
     */
    public static final String hidden_password = "password";
    public static final String hidden_pattern_entered = "pattern entered";
    public static final String hidden_hidefriend = "hidefriend";
    public static final String hidden_hidephoto = "hidephoto";
    /**
     * Seven hidden_h_ values start with "h_". "h_photo" is a prefix of "h_photoopen" and
     * "h_people" of "h_peopleopen", so startsWith("h_photo") matches the photo and photo-open
     * labels together, while "h_addphoto" falls outside it.
     */
    public static final String hidden_h_unhide = "h_unhide";
    public static final String hidden_h_photo = "h_photo";
    public static final String hidden_h_photoopen = "h_photoopen";
    public static final String hidden_h_addphoto = "h_addphoto";
    public static final String hidden_h_people = "h_people";
    public static final String hidden_h_peopleopen = "h_peopleopen";
    public static final String hidden_h_addpeople = "h_addpeople";
    public static final String hidden_hidepeople = "hidepeople";
    /**
     * Three of the five hide-photo medium values end in "_l" and the other two do not, so
     * endsWith("_l") finds only three; this one also contains a space, "profile view_l", unlike
     * the underscore-joined neighbours.
     */
    public static final String hidden_hide_photo_medium_profile_view = "profile view_l";
    public static final String hidden_hide_photo_medium_albumview = "albumview_l";
    public static final String hidden_hide_photo_medium_phototab = "phototab_l";
    public static final String hidden_hide_photo_medium_fullphoto3dot = "fullphoto3dot";
    public static final String hidden_hide_photo_medium_overlay_blue = "overlay_blue";
    public static final String full_photo_view = "Full Photo View";
    public static final String friend_thumbnaildeselected = "friendthumbnaildeselected";
    public static final String friend_thumbnailselected = "friendthumbnailselected";
    public static final String photo_composewindowdeselectall = "composewindowdeselectall";
    public static final String photo_composewindowselectall = "composewindowselectall";
    public static final String photo_photoviewwindowopened = "photoviewwindowopened";
    public static final String photoshareicontap = "photoshareicontap";
    public static final String photo_photocomposewindowopened = "photocomposewindowopened";
    public static final String albumsharedpeopleviewnew = "Albumsharedpeopleviewnew";
    public static final String albumshareicontap = "albumshareicontap";
    /**
     * These values contain "&". Placed unencoded in a URL query string, "&" starts a new
     * parameter, so "share&getonboarding" would be cut to "share"; such use needs
     * percent-encoding. endsWith("onboarding") in lowercase matches this, view&shareonboarding and
     * tag&shareonboarding, while the "(Onboarding)" labels end in ")" and fall outside it.
     */
    public static final String share_and_getonboarding = "share&getonboarding";
    public static final String view_and_shareonboarding = "view&shareonboarding";
    /**
     * All fourteen ss_ values begin "SS_", so startsWith("SS_") returns exactly this block.
     * "SS_HighResolutionSettingTapped" and "SS_HighResolutionLinkSettingTapped" differ only by
     * "Link", and "SS_PublicLinkSettingTapped" and "SS_ShotoPublicSettingTapped" both contain
     * "Public", so substring tests on those words catch pairs.
     */
    public static final String ss_shoto_settings = "SS_ShotoSettings";
    public static final String ss_public_link_setting_tapped = "SS_PublicLinkSettingTapped";
    public static final String ss_public_link_setting_timer_applied = "SS_PublicLinkSettingTimerApplied";
    public static final String ss_story_setting_tapped = "SS_StorySettingTapped";
    public static final String ss_story_setting_timer_applied = "SS_StorySettingTimerApplied";
    public static final String ss_third_party_timed_link_settings_tapped = "SS_TimedLinkSettingTapped";
    public static final String ss_shoto_public_setting_tapped = "SS_ShotoPublicSettingTapped";
    public static final String ss_timer_tooltip = "SS_TimerTooltip";
    public static final String ss_high_resolution_setting_tapped = "SS_HighResolutionSettingTapped";
    public static final String ss_high_resolution_link_setting_tapped = "SS_HighResolutionLinkSettingTapped";
    public static final String ss_raw_share_setting = "SS_RawShareSetting";
    public static final String ss_third_party_smart_settings = "SS_ThirdPartySmartSettings";
    /**
     * endsWith("Tooltip") matches both "SS_Tooltip" and "SS_TimerTooltip", and endsWith("tip")
     * matches those plus the five tip_ values and "Phone Number Infotip", eight in all.
     */
    public static final String ss_tooltip= "SS_Tooltip";
    public static final String ss_settings_screen= "SS_SettingsScreen";
    /**
     * Holds "nameppcard", the same literal as card_name_enter; the two fields are one interned
     * String. The value also contains "ppcard" without starting with it, so it is missed by
     * startsWith("ppcard") and caught by contains("ppcard").
     */
    public static final String add_name_upload_photo_card_generated= "nameppcard";
    public static final String album_title_cover_changed_card_tapped= "AlbumTitleCoverChangedCard_Tapped";
    public static final String backup_card_tapped= "BackupCard_Tapped";
    public static final String bday_card_viewed= "BirthdayCard_viewed";
    public static final String ftue_toggle_on= "discoveron";
    public static final String ftue_toggle_off= "discoveroff";
    public static final String changed_username= "Changed Username";
    public static final String connect_fb_card_generated= "ConnectFacebookCard_Generated";
    public static final String connect_fb_card_tapped= "ConnectFacebookCard_Tapped";
    /**
     * Three suggestion values share the prefix "collpasedcard" and two share "expandedcard";
     * "sharedvialockedcard" has neither, so it is missed by a test on either prefix even though
     * all six end in a card word.
     */
    public static final String sugg_collpasedcardtapped = "collpasedcardtapped";
    public static final String sugg_collpasedcardviewed = "collpasedcardviewed";
    public static final String sugg_collpasedcardshared = "collpasedcardshared";
    public static final String sugg_expandedcardshared = "expandedcardshared";
    public static final String sugg_expandedcardviewed = "expandedcardviewed";
    public static final String sugg_sharedvialockedcard = "sharedvialockedcard";
    public static final String created_event_card_tapped = "CreatedEventCard_Tapped";
    public static final String deleted_comment= "Deleted a Comment";
    public static final String face_request_card_request_tapped= "FaceRequestCard_RequestTapped";
    public static final String face_request_album_match_sc_get_tapped= "FaceRequestAlbumMatchSc_GetTapped";
    public static final String faces_card_add_friends_done_tap= "wdone";
    public static final String faces_card_add_friends_plus_icon_tap= "whoadd";
    public static final String event_ob_signup_to_join_event= "SgnJoin";
    public static final String event_ob_signup_to_submit_photos= "SgnSub";
    public static final String invite_flow_deeplinks_facetaginvite= "facetaginvite";
    public static final String cancel_share= "cancel share";
    public static final String locked_card_viewed= "LockedCard_viewed";
    /**
     * These view labels end in lowercase "_viewed", while others in this class end in "_Viewed",
     * "_View" or "_view", such as "SummaryCard_Viewed" and "EventPhotosAddedCard_View"; a
     * case-sensitive endsWith("_viewed") collects only the lowercase form.
     */
    public static final String envelope_created_viewed= "ECreated_viewed";
    public static final String envelope_started_viewed= "EStarted_viewed";
    public static final String envelope_ended_viewed= "EEnded_viewed";
    public static final String envelope_joined_viewed= "EJoined_viewed";
    public static final String envelope_photos_added_viewed= "EPhotosAdded_viewed";
    public static final String event_photos_added_card_view= "EventPhotosAddedCard_View";
    public static final String photo_downloaded_from_backend= "ppdownloaded";
    public static final String my_profile= "My profile";
    public static final String me_tab_selected= "me";
    /**
     * The event code and invite code labels form two parallel triples, "<Kind> Code CTA", "<Kind>
     * Code Entered" and "<Kind> Code Status", so each label is the kind, " Code ", and a step
     * joined together: "Invite" and "Status" give "Invite Code Status".
     */
    public static final String event_code_cta= "Event Code CTA";
    public static final String event_code_entered= "Event Code Entered";
    public static final String event_code_status= "Event Code Status";
    public static final String invite_code_cta= "Invite Code CTA";
    public static final String invite_code_entered= "Invite Code Entered";
    public static final String invite_code_status= "Invite Code Status";
    public static final String event_ended_card_tapped= "EventEndedCard_Tapped";
    public static final String fb_signin_error= "Facebook Signin Error";
    public static final String google_signin_error= "Google Signin Error";
    public static final String generated_card_received= "Generated Card Received";
    public static final String happy_bday_card_tapped= "HappyBirthdayCard_Tapped";
    public static final String invite_fb_card_tapped= "InviteFacebookCard_Tapped";
    public static final String real_time_card_share_tapped= "RealTimeCard_ShareTapped";
    public static final String joined_event_card_tapped= "JoinedEventCard_Tapped";
    public static final String journal_card_share_tapped= "JournalCard_ShareTapped";
    public static final String memory_card_share_tapped= "MemoryCard_ShareTapped";
    /**
     * All eight milestone labels begin "Milestone" and end in either "_CTATapped" or "_viewed", so
     * those two suffixes split the group into five tap labels and three view labels.
     */
    public static final String milestone_first_photos_shared_tapped= "MilestoneFirstShare_CTATapped";
    public static final String milestone_first_photos_tapped= "MilestoneFirstPhotos_CTATapped";
    public static final String milestone_first_photos_viewed= "MilestoneFirstPhotos_viewed";
    public static final String milestone_first_share_viewed= "MilestoneFirstShare_viewed";
    public static final String milestone_invite_cta_tapped= "MilestoneInvite_CTATapped";
    public static final String milestone_tag_cta_tapped= "MilestoneTag_CTATapped";
    public static final String milestone_trip_shared_tapped= "MilestoneTrip_CTATapped";
    public static final String milestone_trip_viewed= "MilestoneTrip_viewed";
    /**
     * Twenty-nine members, here and in the later na_ block, start with "NA_", so startsWith("NA_")
     * collects them all. Most end "_CardTapped", but others end "_RemindTapped", "_CreateTapped",
     * "_JoinTapped", "_ShareTapped", "_CTATapped" or name no action, so the suffix alone does not
     * classify them.
     */
    public static final String na_user_profile_card_tapped= "NA_UserProfile_CardTapped";
    public static final String na_album_change_card_tapped= "NA_AlbumChange_CardTapped";
    public static final String na_friend_birthday_create_tapped= "NA_FriendBirthday_CreateTapped";
    public static final String na_friend_invited_to_event_card_tapped= "NA_FriendInvitedToEvent_CardTapped";
    public static final String na_friend_invited_to_event_remind_tapped= "NA_FriendInvitedToEvent_RemindTapped";
    public static final String na_friend_joined_event_card_tapped= "NA_FriendJoinedEvent_CardTapped";
    public static final String na_friend_reminded_card_tapped= "NA_FriendReminded_CardTapped";
    public static final String na_friend_requested_reminder_card_tapped= "NA_FriendRequestedReminder_CardTapped";
    public static final String na_invited_friend_to_shoto_remind_tapped= "NA_InvitedFriendToShoto_RemindTapped";
    public static final String na_joined_event_card_tapped= "NA_JoinedEvent_CardTapped";
    public static final String na_nearby_event_join_tapped= "NA_NearbyEvent_JoinTapped";
    public static final String na_peek_requested_share_tapped= "NA_PeekRequested_ShareTapped";
    public static final String na_photo_like_card_tapped= "NA_PhotoLike_CardTapped";
    public static final String na_photos_downloaded_card_tapped= "NA_PhotosDownloaded_CardTapped";
    public static final String na_you_received_card_tapped= "NA_YouReceived_CardTapped";
    public static final String na_you_requested_reminder_remind_tapped= "NA_YouRequestedReminder_RemindTapped";
    public static final String na_you_shared_card_tapped= "NA_YouShared_CardTapped";
    public static final String na_you_shared_reminder_card_tapped= "NA_YouSharedReminder_CardTapped";
    public static final String na_you_shared_reminder_remind_tapped= "NA_YouSharedReminder_RemindTapped";
    public static final String nearby_event_card_tapped= "NearbyEventCard_Tapped";
    /**
     * Both panel labels begin "Notifications Panel - "; opened_notifications_panel, "Opened
     * Notifications Panel", and notification_received, "Notification received", do not, so a test
     * on that prefix leaves them out.
     */
    public static final String notifications_panel_notification_received= "Notifications Panel - Notification Received";
    public static final String notifications_panel_notification_tapped= "Notifications Panel - Notification Tapped";
    public static final String overflow_menu = "Overflow Menu";
    /**
     * contains("PeekRequested") matches this label, "PeekRequested_CTATapped" and
     * "NA_PeekRequested_ShareTapped", three in all, while the "PeekRequestCard_" and
     * "PeekSharedCard_" labels need separate tests.
     */
    public static final String peek_card_request_viewed= "PeekRequested_viewed";
    public static final String peek_request_get_photos_tapped= "PeekRequestCard_GetPhotosTapped";
    public static final String peek_request_share_photos_tapped= "PeekRequestCard_SharePhotosTapped";
    public static final String peek_shared_card_viewed= "PeekSharedCard_Viewed";
    public static final String photo_comment_viewed= "PhotoComment_viewed";
    public static final String photo_like_viewed= "PhotoLike_viewed";
    public static final String photos_received_viewed= "PhotosReceived_viewed";
    /**
     * startsWith("RateUs") matches all three rate labels, and startsWith("RateUsCard_") only the
     * generated and tapped pair.
     */
    public static final String rate_us_card_generated= "RateUsCard_Generated";
    public static final String rate_us_card_tapped= "RateUsCard_Tapped";
    public static final String rate_us_viewed= "RateUs_viewed";
    public static final String share_icon_tapped= "friendprofileshareicontap";
    public static final String realtime_generated= "Realtime generated";
    public static final String referral_and_rewards= "Referral & Rewards";
    public static final String reminder_card_tapped= "ReminderCard_Tapped";
    /**
     * Only three of these five values begin "backup"; "relaunch" and "viewmyfiles" do not, and the
     * feed labels "RestoreBackup_Restore" and "RestoreBackup_Relaunch" use a different form again,
     * so no single prefix covers the restore flow.
     */
    public static final String restore_backup_card_generated= "backupgenerate";
    public static final String restore_backup_card_relaunch= "relaunch";
    public static final String restore_backup_card_restored= "backuprestoredone";
    public static final String restore_backup_card_tapped= "backuptapped";
    public static final String restore_backup_card_viewfiles= "viewmyfiles";
    public static final String sharedwithouttag= "sharedwithouttag";
    /**
     * startsWith("tag&share") matches these three and "tag&shareonboarding" too, four values in
     * all; "tagged&shared" starts with "tag" but not with "tag&share".
     */
    public static final String share_tag_button_clicked= "tag&sharedone";
    public static final String share_tag_view_clicked= "tag&sharetap";
    public static final String share_tag_visible= "tag&sharevisible";
    public static final String spread_the_love_card_generated= "SpreadLoveCard_Generated";
    public static final String spread_the_love_card_tapped= "SpreadLoveCard_Tapped";
    public static final String summary_card_viewed= "SummaryCard_Viewed";
    public static final String sw_journal_share_and_get_tapped= "SwappableCard_Share&GetTapped";
    public static final String tag_icon_tapped_tag_hide= "TagIcon_TappedTagHide";
    public static final String tag_icon_tapped_tag_reveal= "TagIcon_TappedTagReveal";
    /**
     * Three task_face_tag_ values and task_face_tag_view_all start with "FaceTagTask_", so
     * startsWith on that prefix returns four labels.
     */
    public static final String task_face_tag_cta= "FaceTagTask_TagCTA";
    public static final String task_face_tag_dismiss= "FaceTagTask_DismissFace";
    public static final String task_face_tag_edit_cta= "FaceTagTask_EditCTA";
    public static final String task_invite_cta= "InviteTask_InviteCTA";
    public static final String task_invite_dismiss_contact= "InviteTask_DismissContact";
    public static final String tip_edit= "edittip";
    public static final String tip_people= "peopletip";
    public static final String tip_reminder= "remindertip";
    public static final String tip_tag= "friendtagtip";
    public static final String tip_trips= "tripstip";
    /**
     * The literal has two spaces before "to", so it differs from "Submitted to an Event" by more
     * than a leading "Un" and a case change; adding or stripping a prefix will not turn one into
     * the other.
     */
    public static final String unsubmitted_to_event= "Unsubmitted  to an Event";
    public static final String user_liked_photo_from_card= "ppcardlike";
    /**
     * The literal ends with a space, and String.equals counts it, so a trimmed copy of this text
     * does not match.
     */
    public static final String wallpaper_download_tapped= "friendprofile_downloadwallpaper ";
    /**
     * "App Open" is a prefix of the four bracketed variants, so startsWith("App Open") counts five
     * labels; "App connect" begins "App " only and falls outside.
     */
    public static final String app_open_dlink = "App Open (DLink Events)";
    public static final String app_open_first_time = "App Open (First time)";
    public static final String app_open_push = "App Open (Push Notification)";
    public static final String app_open_url = "App Open (URL)";
    public static final String app_open = "App Open";
    public static final String app_connect = "App connect";
    public static final String photo_collection_by_friends= "Photo Collection by friends";
    public static final String smartly_organised_albums = "Smartly organised albums";
    public static final String sharing_failed_error = "sharing failed";
    public static final String share_on_app= "shareonapp";
    /**
     * All twelve mv_ values start with "MV_", but "MV_LocationBar_tapped" and
     * "MV_ViewOnMap_tapped" end in lowercase "tapped", so endsWith("Tapped") finds only four of
     * them.
     */
    public static final String mv_filter_tapped="MV_Filter_Tapped";
    public static final String mv_location_bar_tapped="MV_LocationBar_tapped";
    public static final String mv_share_get_text_tapped="MV_ShareGetText_Tapped";
    public static final String mv_view_on_map_tapped="MV_ViewOnMap_tapped";
    public static final String mv_hall_of_faces_icon_tapped="MV_HallOfFacesIcon_Tapped";
    public static final String mv_home_location_icon_tapped="MV_HomeLocationIcon_Tapped";
    public static final String mv_group_thumbnail_tapped="MV_GroupThumbnail_Tapped";
    public static final String mv_single_thumbnail_tapped="MV_SingleThumbnail_Tapped";
    public static final String mv_location_updated="MV_LocationUpdated";
    public static final String mv_filter_applied="MV_Filter_Applied";
    public static final String mv_action_taken_on_suggestion_card="MV_ActionTakenonSuggestionCard";
    public static final String mv_cta_on_suggestion_cards_tapped="MV_CTAonSuggestionCards_Tapped";

    public static final String feed_friend_profile_tapped="Friend_Profile";
    public static final String feed_friend_travelling_cta_tapped="FriendTravelling_CTATapped";
    public static final String feed_friend_travelling_requested_cta_tapped="TripReceived_CTATapped";
    /**
     * The dash here has two spaces on each side, unlike the single-spaced "Friend Profile -
     * Request and Share Photos", so neither shares a "Friend Profile - " prefix with the other.
     */
    public static final String friend_profile_swap_tapped="Friend Profile  -  Swap tapped";
    /**
     * The literal ends with a space, and String.equals counts it, so a trimmed copy does not
     * match.
     */
    public static final String friend_identified_in_photos="Friend identified in photos ";


    /**
     * Both labels start with "FaceTagged", as does face_tagged's own "FaceTagged", so
     * startsWith("FaceTagged") returns three values; only the "_Review&Tag_" part separates these
     * two from that one.
     */
    public static final String face_tagged_review_and_tag_shown="FaceTagged_Review&Tag_Shown";
    public static final String face_tagged_review_and_tag_tapped="FaceTagged_Review&Tag_Tapped";

    public static final String ob_wait_screens="Onboarding Wait Screens";
    public static final String  opened_profile="Opened a Profile";




    public static final String suggestion_cards="suggestion cards";


    /**
     * The ftl_ values come in five pairs that differ only in their last letter, "e" or "s":
     * "galleryloadere" against "galleryloaders". endsWith("loadere") and endsWith("loaders") each
     * return one member of every pair.
     */
    public static final String ftl_galleryloadere="galleryloadere";
    public static final String ftl_feedloadere="feedloadere";
    public static final String ftl_friendloadere="friendloadere";
    public static final String ftl_peopleloadere="peopleloadere";
    public static final String ftl_albumloadere="albumloadere";
    public static final String ftl_galleryloaders="galleryloaders";
    public static final String ftl_feedloaders="feedloaders";
    public static final String ftl_friendloaders="friendloaders";
    public static final String ftl_peopleloaders="peopleloaders";
    public static final String ftl_albumloaders="albumloaders";

    /**
     * The f_ and s_ values form parallel pairs, "f_contactselected" with "s_contactselected" and
     * "f_share" with "s_share", so the leading letter is the only difference; "f_selectall" has no
     * s_ partner.
     */
    public static final String contacts_select_all="contacts all selected";
    public static final String recent_select_all="recents all selected";
    public static final String select_all_selected="f_selectall";
    public static final String contact_selected="f_contactselected";

    public static final String s_contact_selected="s_contactselected";
    public static final String share_button_tapped="f_share";
    public static final String s_share_button_tapped="s_share";

    /**
     * From here to the end of the class the members appear in ascending order of field name,
     * comparing characters by code, with "_" before letters, so "album_view" comes before
     * "albumactivitytab" and "view_mode_popup" before "viewed_photo"; a new member keeps that
     * order only if placed by the same rule.
     */
    public static final String accepted_an_invite = "Accepted an Invite";
    public static final String add_friends_screen_email = "Find More Friends - Email";
    public static final String add_friends_screen_email_entered = "Find More Friends - Email Entered";
    public static final String add_friends_screen_fb = "Find More Friends - FB";
    public static final String add_friends_screen_google = "Find More Friends - Google+";
    public static final String add_friends_screen_skipped = "Find More Friends Skipped";
    public static final String add_friends_screen_viewed = "Find More Friends Screen Viewed";
    public static final String added_photo = "Added Photo";
    public static final String added_video = "Added Video";
    public static final String adding_as_viewer = "Adding as viewer to friend";
    public static final String album_3_dot_settings = "Album 3 dot Settings";
    public static final String album_detail_screen = "Album Detail Screen";
    public static final String album_match_card_add_friends = "Album match card add friends";
    public static final String album_match_card_select_all = "Select all";
    public static final String album_match_card_select_none = "Select none";
    public static final String album_match_feed_card_generated = "AlbumMatchFeedCard_Generated";
    public static final String album_match_feed_card_tapped = "AlbumMatchFeedCard_Tapped";
    public static final String album_match_invite_friends_button_tap = "hinvite";
    public static final String album_match_shared_remind = "Album match shared remind";
    public static final String album_match_view_opened = "Album Match View Opened";
    public static final String album_shared_new_matches = "Album shared new matches";
    public static final String album_shared_people_view = "Album shared people view";
    public static final String album_shared_view = "Album shared view";
    public static final String album_sorted_by_date = "Album sorted by date";
    public static final String album_sorted_by_people = "Album sorted by people";
    public static final String album_sorted_by_places = "Album sorted by places";
    public static final String album_view_long_press_timeline = "lalbumselect";
    public static final String albumactivitytab = "albumactivitytab";
    public static final String albums_list_all_tab_tap = "allalbum";
    public static final String albums_list_received_tab_tap = "receivedalbum";
    public static final String assets_list_all_tab_tap = "allphoto";
    public static final String assets_list_last_import_tab_tap = "Fli";
    public static final String assets_list_others_tab_tap = "Fothers";
    /**
     * Both labels contain the same product word, so a substring test on it matches "Aviary
     * Started" and "Changed a Photo (Aviary)", while edit_photos, "Edit photos", falls outside it.
     */
    public static final String aviary_started = "Aviary Started";
    public static final String camera_icon_tapped = "cameratap";
    public static final String cancel_share_backend = "cancel share backend";
    public static final String card_dismiss_swiped = "CardDismiss_Swiped";
    public static final String card_name_enter = "nameppcard";
    public static final String card_photo_add = "cardphotoadd";
    public static final String card_viewed = "Card viewed";
    public static final String change_privacy = "Change Privacy (Photo)";
    public static final String changed_a_photo_aviary = "Changed a Photo (Aviary)";
    public static final String changed_trip_title = "Changed Trip Title";
    public static final String confirmed_friend = "Confirmed a Friend";
    public static final String create_event_done_tap = "ecdone";
    public static final String create_event_finish = "Create Event Finish";
    public static final String create_event_start = "Create Event Start";
    public static final String created_add_album_view = "Created Add Album View";
    /**
     * "Created an Event" differs from fb_created_event, "Created an event", only in the case of
     * one letter; equals tells them apart and equalsIgnoreCase does not.
     */
    public static final String created_event = "Created an Event";
    /**
     * "Disable Backup" is a prefix of "Disable Backup on WiFi", and "Enable Backup" of "Enable
     * Backup on WiFi", so a startsWith test on the short label counts the WiFi variant too.
     */
    public static final String disable_backup = "Disable Backup";
    public static final String disable_backup_wifi = "Disable Backup on WiFi";
    public static final String download_initiated = "Download Initiated";
    public static final String download_photos_event = "Starting download of photos from Event";
    public static final String dyk_backup_cta_tapped = "DYKBackup_CTATapped";
    public static final String dyk_backup_viewed = "DYKBackup_viewed";
    public static final String dyk_dropbox_cta_tapped = "DYKImportDropbox_CTATapped";
    public static final String dyk_dropbox_viewed = "DYKImportDropbox_viewed";
    public static final String dyk_facebook_viewed = "DYKConnectFB_viewed";
    public static final String dyk_fb_cta_tapped = "DYKConnectFB_CTATapped";
    public static final String dyk_gdrive_cta_tapped = "DYKGdrive_CTATapped";
    public static final String dyk_gdrive_viewed = "DYKGdrive_viewed";
    public static final String edit_photos = "Edit photos";
    public static final String enable_backup = "Enable Backup";
    public static final String enable_backup_wifi = "Enable Backup on WiFi";
    public static final String enter_home = "Enter Home Screen";
    public static final String event_list_all_tab_tap = "allevent";
    public static final String event_list_created_tap = "createevent";
    public static final String event_list_joined_tap = "joinedevent";
    public static final String event_ob_added_code = "Event Onboard Added Code";
    public static final String event_ob_join_event = "Event Onboard Join Event";
    public static final String event_started_card_tapped = "EventStartedCard_Tapped";
    public static final String event_submit_card_tapped = "EventSubmitCard_Tapped";
    public static final String external_app_settings = "External App Settings";
    public static final String face_circle_tapped = "FaceCircle_Tapped";
    public static final String feed_envelope_friend_invited_cta_tapped = "EFriendInvited_CTATapped";
    public static final String feed_peek_request_cta_tapped = "PeekRequested_CTATapped";
    public static final String feed_photos_received_cta_tapped = "PhotosReceived_CTATapped";
    public static final String feed_restore_backup_restore = "RestoreBackup_Restore";
    public static final String feed_update_profile_camera_tapped = "UpdateProfile_CameraTapped";
    public static final String feed_update_profile_edit_tapped = "UpdateProfile_EditTapped";
    public static final String fg_continue_with_tag_tapped = "FG_ContinueWithTag_Tapped";
    public static final String fg_photos_toggled = "FG_PhotosToggled";
    public static final String friend_commented_card_tapped = "FriendCommentedCard_Tapped";
    public static final String friend_face_album_match_sc_give_tapped = "FriendFaceAlbumMatchSc_GiveTapped";
    public static final String friend_face_card_share_tapped = "FriendFaceCard_ShareTapped";
    public static final String friend_invited_joined_card_tapped = "FriendInvitedJoinedCard_Tapped";
    public static final String friend_is_back_on_shoto_notification_generated = "Friend is back on Shoto notification generated";
    public static final String friend_is_back_on_shoto_notification_tapped = "Friend is back on Shoto notification tapped";
    public static final String friend_joined_card_tapped = "FriendJoinedCard_Tapped";
    public static final String friend_joined_event_card_view = "FriendJoinedEventCard_view";
    public static final String friend_liked_card_tapped = "FriendLikedCard_Tapped";
    /**
     * "friendprofile_opened", "friendprofile_wallpaperunlocked" and
     * "friendprofile_downloadwallpaper " share "friendprofile_", while "friendprofileshareicontap"
     * has no underscore, so startsWith("friendprofile_") returns three and
     * startsWith("friendprofile") returns four.
     */
    public static final String friend_profile_opened = "friendprofile_opened";
    public static final String friend_profile_request_and_share_photos = "Friend Profile - Request and Share Photos";
    public static final String friend_shared_journal_viewed = "FriendSharedJournal_viewed";
    public static final String friends_tab_invite_friends_tap = "invitef";
    public static final String friends_view_opened = "Friends View Opened";
    public static final String ftue_clear = "clear";
    public static final String ftue_hidden_tapped = "hidden card tap";
    public static final String gmail_details_autofilled = "Gmail details autofilled";
    public static final String hide_album = "Hide Album";
    /**
     * "Hide Photo" and "Hide photos" differ in case, so startsWith("Hide Photo") matches only this
     * label; the hidden_ value "hidephoto" is lowercase with no space and matches neither.
     */
    public static final String hide_photo = "Hide Photo";
    public static final String hide_photos = "Hide photos";
    public static final String hide_trip = "Hide Trip";
    public static final String hide_video = "Hide Video";
    public static final String high_resolution = "High resolution";
    public static final String home_join_event_tap = "homejoinevent";
    public static final String home_joined_event = "homejoinedevent";
    public static final String import_dropbox_card_tapped = "ImportDropboxCard_Tapped";
    public static final String import_dropbox_tapped = "Import from Dropbox Tapped";
    public static final String import_gdrive_card_tapped = "ImportGDriveCard_Tapped";
    public static final String import_gdrive_tapped = "Import from Google Drive Tapped";
    /**
     * These deep-link values end in "linksignup", "signup", "share" or "invite";
     * endsWith("signup") finds eight. endsWith("share") finds the six share values here and also
     * "cancel share", "rshare", "f_share" and "s_share" elsewhere, so a suffix test does not
     * isolate this group. "facetaginvite" belongs with them but sits earlier in the class.
     */
    public static final String invite_flow_deeplinks_albumlinksignup = "albumlinksignup";
    public static final String invite_flow_deeplinks_albumshare = "albumshare";
    public static final String invite_flow_deeplinks_eventlinksignup = "eventlinksignup";
    public static final String invite_flow_deeplinks_eventshare = "eventshare";
    public static final String invite_flow_deeplinks_facetagsignup = "facetagsignup";
    public static final String invite_flow_deeplinks_feedcardlinksignup = "feedcardlinksignup";
    public static final String invite_flow_deeplinks_feedcardshare = "feedcardshare";
    public static final String invite_flow_deeplinks_invite = "inviteshare";
    public static final String invite_flow_deeplinks_invitelinksignup = "invitelinksignup";
    public static final String invite_flow_deeplinks_photolinksignup = "photolinksignup";
    public static final String invite_flow_deeplinks_photoshare = "photoshare";
    public static final String invite_flow_deeplinks_phototaginvite = "phototaginvite";
    public static final String invite_flow_deeplinks_phototagsignup = "phototagsignup";
    public static final String invite_flow_deeplinks_triplinksignup = "triplinksignup";
    public static final String invite_flow_deeplinks_tripshare = "tripshare";
    public static final String invite_tap = "invitetap";
    public static final String invite_to_shoto = "Invite to Shoto";
    /**
     * Three labels begin "Invited contacts to " and end in album, app or trip; "Invited friends to
     * album" shares only "Invited ".
     */
    public static final String invited_contacts_to_album = "Invited contacts to album";
    public static final String invited_contacts_to_app = "Invited contacts to app";
    public static final String invited_contacts_to_trip = "Invited contacts to trip";
    public static final String invited_friends_to_album = "Invited friends to album";
    public static final String join_event_button_tap = "joinevent";
    public static final String join_event_card_tapped = "JoinEventCard_Tapped";
    public static final String joined_an_event = "Joined an Event";
    public static final String journal_suggestion_viewed = "JournalSuggestion_viewed";
    public static final String library_view_opened = "Library View Opened";
    public static final String located_at = "Located at";
    public static final String locked_card_unlocked_by_sharing = "friendprofile_wallpaperunlocked";
    public static final String long_pressphotoselection = "longpressphotoselection";
    public static final String memory_album_received = "Memory Album Received";
    public static final String merged_album = "Merged an Album";
    public static final String merging_albums = "Merging albums";
    public static final String na_created_event_card_tapped = "NA_CreatedEvent_CardTapped";
    public static final String na_event_ended_card_tapped = "NA_EventEnded_CardTapped";
    public static final String na_event_invite_reminder_received_join_tapped = "NA_EventInviteReminderReceived_JoinTapped";
    public static final String na_event_photos_added_card_tapped = "NA_EventPhotosAdded_CardTapped";
    public static final String na_event_started_card_tapped = "NA_EventStarted_CardTapped";
    public static final String na_feed_post_card_tapped = "NA_FeedPost_CardTapped";
    public static final String na_friend_profile = "NA_Friend_Profile";
    public static final String na_friend_travelling_CTA_tapped = "NA_FriendTravelling_CTATapped";
    public static final String na_trip_received = "NA_TripReceived";
    public static final String na_you_created_rm_card_tapped = "NA_YouCreatedRM_CardTapped";
    public static final String notification_received = "Notification received";
    /**
     * "Opened Album" is a prefix of all thirteen "Opened Album View - " labels, so
     * startsWith("Opened Album") returns fourteen. "Opened Album View - Edit" is also a prefix of
     * "Opened Album View - Edit Location". The trip and create views use other wording and fall
     * outside both tests.
     */
    public static final String opened_album = "Opened Album";
    public static final String opened_album_view_album_title_changed = "Opened Album View - Album Title Changed";
    public static final String opened_album_view_albums = "Opened Album View - Albums (Trips)";
    public static final String opened_album_view_contributors = "Opened Album View - Contributors";
    public static final String opened_album_view_cover_art_changed = "Opened Album View - Cover Art Changed";
    public static final String opened_album_view_description_added = "Opened Album View - Description Added";
    public static final String opened_album_view_download_photos = "Opened Album View - Download Photos";
    public static final String opened_album_view_edit = "Opened Album View - Edit";
    public static final String opened_album_view_edit_location = "Opened Album View - Edit Location";
    public static final String opened_album_view_places = "Opened Album View - Places";
    public static final String opened_album_view_share_tapped = "Opened Album View - Shared Tapped";
    public static final String opened_album_view_share_within_shoto = "Opened Album View - Share within Shoto";
    public static final String opened_album_view_show_on_map = "Opened Album View - Show on Map";
    public static final String opened_album_view_timeline = "Opened Album View - Timeline";
    public static final String opened_create_album_view_edit = "Opened cretae album View - Edit";
    public static final String opened_download_photo_dialog = "Opened download photo dialog";
    public static final String opened_event_view = "Opened event view";
    public static final String opened_invite_via_contacts = "Opened Invite via Contacts";
    public static final String opened_invite_via_fb_messenger = "Opened Invite via FB Messenger";
    public static final String opened_invite_via_twitter = "Opened Invite via Twitter";
    public static final String opened_map_view = "Opened Map View";
    public static final String opened_notifications_panel = "Opened Notifications Panel";
    public static final String opened_request_share_screen = "Opened Request and share Screen";
    public static final String opened_settings_fragment = "Opened Settings fragment";
    public static final String opened_support_widget = "Opened Support Widget";
    public static final String opened_trip_view_edit = "Opened Trip View - Edit";
    public static final String opening_edit_album = "Opening Edit album dialog";
    public static final String opening_edit_trip = "Opening Edit trip dialog";
    /**
     * The three outbox values use different casing, "Activity_tapped", "Notification_tapped" and
     * "Outbox_Tapped", so endsWith("_tapped") finds two and endsWith("_Tapped") finds one.
     */
    public static final String outbox_activity_tapped = "Activity_tapped";
    public static final String outbox_notification_tapped = "Notification_tapped";
    public static final String outbox_tapped = "Outbox_Tapped";
    public static final String people_tab_3_dots_edit_tag_tapped = "PeopleTab_3Dots_EditTagTapped";
    public static final String people_tab_3_dots_merge_tapped = "PeopleTab_3Dots_MergeTapped";
    public static final String people_tab_face_group_selected = "PeopleTab_FaceGroupSelected";
    public static final String people_tab_face_groups_merged = "PeopleTab_FaceGroupsMerged";
    public static final String people_tab_tray_dropped = "PeopleTab_TrayDropped";
    public static final String permissions_screen = "Permissions Screen";
    public static final String phone_contact_selected = "contactselect";
    public static final String photo_shared = "photosshared";
    public static final String photo_view_long_press_timeline = "lphotoselect";
    public static final String photos_friends_allowed = "Photos friends allowed";
    public static final String photos_friends_loading_end = "Photos friends loading end";
    public static final String photos_friends_start_tag = "Photos friends start tag";
    /**
     * A field cannot be named public because that word is a Java keyword; the trailing underscore
     * makes a legal identifier, while the value keeps the capitalised word.
     */
    public static final String public_ = "Public";
    public static final String received_album = "Received an Album";
    public static final String received_album_first_time = "Received an Album (First time)";
    public static final String received_photos_card_view = "RecievedPhotosCard_View";
    public static final String referral_and_rewards_feed_card_cta = "Point Feed Card CTA";
    public static final String referral_and_rewards_feed_card_generated = "Points Card Generated";
    public static final String referral_and_rewards_feed_card_subtask_completed_generated = "Sub Task Completed Card Generated";
    public static final String referral_and_rewards_feed_card_subtask_cta = "Sub Task Completed Card CTA";
    public static final String remindbuttontapped = "remindbuttontapped";
    public static final String reported = "Reported";
    public static final String requestbuttontapped = "requestbuttontapped";
    /**
     * "Requested Trip" is a prefix of "Requested Trips", which is a prefix of "Requested Trips
     * (Push)", so startsWith("Requested Trip") returns three labels and only equals keeps the
     * singular on its own.
     */
    public static final String requested_album = "Requested Album";
    public static final String requested_trip = "Requested Trip";
    public static final String requested_trips = "Requested Trips";
    public static final String requested_trips_push = "Requested Trips (Push)";
    public static final String requesting_friend = "Requesting a friend";
    /**
     * Nine rm_ values begin "RM_", while this one and rm_trip_activity_tapped begin "RM" directly
     * followed by a word, so startsWith("RM_") returns nine and startsWith("RM") returns eleven.
     * startsWith("RM_Create") matches the four create labels and both created-dialog labels.
     */
    public static final String rm_album_activity_tapped = "RMAlbumActivity_Tapped";
    public static final String rm_create_boomerang_tapped = "RM_CreateBoomerangTapped";
    public static final String rm_create_collage_tapped = "RM_CreateCollageTapped";
    public static final String rm_create_gif_tapped = "RM_CreateGifTapped";
    public static final String rm_create_video_tapped = "RM_CreateVideoTapped";
    public static final String rm_created_dialog_dismissed = "RM_CreatedDialog_Dismissed";
    public static final String rm_created_dialog_view_tapped = "RM_CreatedDialog_ViewTapped";
    public static final String rm_error_message_displayed = "RM_ErrorMessageDisplayed";
    public static final String rm_friend_profile_activity_tapped = "RM_FriendProfileActivity_Tapped";
    public static final String rm_icon_tapped = "RM_IconTapped";
    public static final String rm_trip_activity_tapped = "RMTripActivity_Tapped";
    public static final String search_for_name = "sharesearch";
    public static final String search_tap = "searchtap";
    public static final String select_location = "Select Location";
    public static final String set_avatar = "Set Avatar";
    /**
     * Three settings_ values begin with a capital letter, "Allowdownload", "Allowrecognition" and
     * "Settings", and the rest are lowercase words, so case-sensitive comparison must use each
     * literal exactly; "Settings" is also a suffix of shoto_settings's value.
     */
    public static final String settings_allow_download = "Allowdownload";
    public static final String settings_allow_recog = "Allowrecognition";
    public static final String settings_delete = "delete";
    public static final String settings_friends_photos = "friendsphotos";
    public static final String settings_get_photos = "getphotos";
    public static final String settings_group_faces = "groupfaces";
    public static final String settings_logout = "logout";
    public static final String settings_nearby_event = "nearbyevent";
    public static final String settings_settings = "Settings";
    public static final String settings_share_photos = "sharephotos";
    public static final String settings_sounds = "sounds";
    public static final String settings_suggest_name = "suggestname";
    public static final String share_and_get_screen_view = "Share and get screen view";
    public static final String share_as_story = "Share as story";
    public static final String share_dialog = "Share dialog";
    public static final String share_public_album = "Share Public Album";
    public static final String share_public_trip = "Share Public Trip";
    public static final String share_publicly_picker = "Share Publicly Picker";
    public static final String share_settings_applied = "Share Settings Applied";
    /**
     * The eight share_within_shoto_ values share one leading phrase ending in " - ", so a
     * startsWith test on that phrase returns all eight. "Opened Album View - Share within ..."
     * contains the same words but does not start with them.
     */
    public static final String share_within_shoto_all_toggled = "Share within Shoto - All Toggled";
    public static final String share_within_shoto_cancel_share = "Share within Shoto - Cancel Share";
    public static final String share_within_shoto_friends_selected = "Share within Shoto - Friends Selected";
    public static final String share_within_shoto_none_toggle = "Share within Shoto - None Toggled";
    public static final String share_within_shoto_photos_toggled = "Share within Shoto - Photos Toggled";
    public static final String share_within_shoto_searched_for_friends = "Share within Shoto - Searched for friends";
    public static final String share_within_shoto_shared_album = "Share within Shoto - Shared Album";
    public static final String share_within_shoto_shared_trip = "Share within Shoto - Shared Trip";
    /**
     * "Shared Album" does not prefix "Shared album add member tapped" or "Shared album member
     * added", because of the lowercase a, so a case-sensitive startsWith("Shared Album") misses
     * both.
     */
    public static final String shared_album = "Shared Album";
    public static final String shared_album_add_member_tapped = "Shared album add member tapped";
    public static final String shared_album_member_added = "Shared album member added";
    public static final String shared_back = "Shared Back";
    public static final String shared_publicly_complete = "Shared Publicly Complete";
    public static final String shared_trip = "Shared Trip";
    public static final String shoto_settings = "Shoto Settings";
    public static final String single_image_share_via_other_apps_tap = "rshare";
    /**
     * "Single Image view" ends in a lowercase v, so it does not start with "Single Image View - ",
     * which the ten labels after it share; a prefix test on that text returns ten.
     * endsWith("liked") matches "Unliked" but not "Liked".
     */
    public static final String single_image_view = "Single Image view";
    public static final String single_image_view_comment = "Single Image View - Added a Comment";
    public static final String single_image_view_delete = "Single Image View - Delete";
    public static final String single_image_view_edited_photo = "Single Image View - Edited Photo";
    public static final String single_image_view_hide_photo = "Single Image View - Hide Photo";
    public static final String single_image_view_like = "Single Image View - Liked";
    public static final String single_image_view_long_press_menu = "Single Image View - Long Press Menu";
    public static final String single_image_view_map = "Single Image View - Map";
    public static final String single_image_view_share_photo = "Single Image View - Share Photo";
    public static final String single_image_view_unliked = "Single Image View - Unliked";
    public static final String single_image_view_viewers = "Single Image View - Viewers";
    public static final String skip_buttons = "skip";
    public static final String skip_tap_welcome_screen = "skipwelcome";
    public static final String smart_share_shoto = "Smart Share Shoto";
    public static final String smart_share_third_party = "Smart Share Third Party";
    /**
     * The first-time label again equals the base plus " (First time)", so startsWith("Started
     * Sharing") matches both.
     */
    public static final String started_sharing = "Started Sharing";
    public static final String started_sharing_first_time = "Started Sharing (First time)";
    public static final String submitted_to_event = "Submitted to an Event";
    /**
     * The swap values pair an initiator and a receiver form that differ only in the first letter,
     * "i" or "r": "iswap" against "rswap", "igestureswap" against "rgestureswap"; "gestureskip"
     * has no such letter.
     */
    public static final String swap_button_initiator = "iswap";
    public static final String swap_button_receiver = "rswap";
    public static final String swap_screen_edit_photos_tap = "editphotos";
    public static final String swapped_album_match = "Swapped album match";
    public static final String swipe_cancel = "gestureskip";
    public static final String swipe_initiator_ok = "igestureswap";
    public static final String swipe_receiver_ok = "rgestureswap";
    public static final String swiped_album = "Swiped an Album";
    public static final String tag_and_shareonboarding = "tag&shareonboarding";
    public static final String tagged_and_shared = "tagged&shared";
    public static final String task_face_tag_view_all = "FaceTagTask_ViewAll";
    public static final String task_invite_view_all = "InviteTaks_ViewAll";
    public static final String third_party_invite_cancel_button_tap = "cancel";
    public static final String third_party_invite_post_button_tap = "post";
    public static final String trigger = "Trigger";
    /**
     * "alltrip" and "receivedtrip" follow the same "all" and "received" forms as "allalbum" and
     * "receivedalbum", so the leading word separates the all tab from the received tab in both
     * lists.
     */
    public static final String trip_list_all_tab_tap = "alltrip";
    public static final String trip_list_received_tab_tap = "receivedtrip";
    public static final String trip_received_viewed = "TripReceived_viewed";
    /**
     * The update and friend-is-back notification labels each come as a pair ending " notification
     * generated" and " notification tapped", so that suffix splits both pairs the same way.
     */
    public static final String update_framework_notification_generated = "Update framework notification generated";
    public static final String update_framework_notification_tapped = "Update framework notification tapped";
    public static final String view_hidden_albums = "View Hidden Albums";
    public static final String view_mode_popup = "view_mode_popup";
    /**
     * "Viewed Photo" and "Viewed Video" follow the same form as "Added Photo" and "Added Video", a
     * verb then the media kind, so startsWith("Viewed ") returns these two.
     */
    public static final String viewed_photo = "Viewed Photo";
    public static final String viewed_video = "Viewed Video";
    /**
     * "viewers" is a bare word, and single_image_view_viewers, "Single Image View - Viewers", ends
     * in the capitalised form, so endsWith("viewers") matches only this value and not that label.
     */
    public static final String viewers_icon_tap = "viewers";


}
