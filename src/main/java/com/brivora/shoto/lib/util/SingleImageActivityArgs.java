/*
 * Groups string constants used as keys. With SOURCE retention the annotation is not kept in class
 * files, while the constant values are inlined wherever they are used.
 */
package com.brivora.shoto.lib.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SingleImageActivityArgs {

    String IS_FROM_SINGLE_IMAGE = "single_image_activity";
    String SELECTED_FACE_ID_FROM_SINGLE_IMAGE = "selectedFaceIdFromSingleImage";
    String CONTACT_ID_TO_TAG = "contact_id_to_tag";
    String OTHER_ID_TO_TAG = "other_id_to_tag";
    String NAME_OF_FRIEND = "name_of_friend";
    String OLD_GROUP_ID = "group_id";
}
