package com.brivora.shoto.feature.smartShare.model;

/**
 * Each constant's name is the JSON "type" string used by AppShareSettings.
 */
public enum AppShareType {

    PUBLIC,
    QUALITY,
    LINK,
    TIMED,
    RAW

}
