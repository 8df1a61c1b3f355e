/*
 * Collects string resource ids for share option labels in one source-only annotation, so callers
 * refer to them by name.
 */
package com.brivora.shoto.lib.util;

import com.brivora.shoto.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SmartShareTypeRes {
    int SMART_OPTIONS = R.string.smart_options;
    int QUALITY_OPTIONS = R.string.smart_quality;
    int PUBLIC_OPTIONS = R.string.shared_as_story;
    int STORY_OPTIONS = R.string.smart_story;
}
