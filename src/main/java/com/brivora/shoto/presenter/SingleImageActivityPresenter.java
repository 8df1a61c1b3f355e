/*
 * Counts the active photos in a face group that still have untagged faces, and turns that count
 * into a prompt with the person's name in bold.
 */
package com.brivora.shoto.presenter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Photo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleImageActivityPresenter {


    public List<Photo> getUntaggedFaces(String groupId, String photoId) {
        // A face counts as untagged when both OtherId and ContactId are null or equal to the
        // empty-string argument, and it must also be active and in the given group.
        List<Face> untaggedFaces = new Select().from(Face.class)
                .where("Face.Status = 'active' AND ( OtherId IS NULL OR OtherId = ? ) AND (ContactId IS NULL OR ContactId = ?)  AND GroupId = ?", "", "", groupId)
                .execute();

        // The set keeps each photo once, even when several of its faces are untagged.
        Set<String> ids = new HashSet<>();
        for (Face face : untaggedFaces) {
            ids.add(face.photoId);
        }

        return ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(ids));
    }

    public SpannableStringBuilder buildReviewAndTagText(String name, String groupId, String photoId) {
        String strReviewTags = String.valueOf(getUntaggedFaces(groupId, photoId).size());
        SpannableStringBuilder span = new SpannableStringBuilder();


        // With no untagged photos the builder stays empty. "We have found " is 14 characters and "
        // more photos of " is 16, so the name begins at 30 plus the digit count: 31 for a count of
        // 5 and 32 for 12. Both branches bold from there to the end.
        if (Integer.parseInt(strReviewTags) > 0) {
            String sampleString = "We have found " + strReviewTags + " more photos of " + name;
            span = new SpannableStringBuilder(sampleString);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            if (Integer.parseInt(strReviewTags) > 0 && Integer.parseInt(strReviewTags) <= 9) {
                span.setSpan(boldSpan, 31, sampleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (Integer.parseInt(strReviewTags) > 9) {
                span.setSpan(boldSpan, 30 + strReviewTags.length(), sampleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        return span;
    }
}
