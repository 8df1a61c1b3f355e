/*
 * Event describing a comment or like on an asset, identified by asset, album and envelope ids with
 * isComment and isCreate flags given to the constructor. Three more flags default to false and can
 * only be changed through setters, so a sender has to set them before handing the event out.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AssetCommentLikeEvent extends Event {

    private boolean fromLikeButton;
    private boolean isTempLike = false;
    private boolean isFromOnPreExecute = false;

    private String assetId;
    private String albumId;
    private String envelopeId;
    /**
     * Boxed Booleans, so getComment and getCreate return null when null is passed in.
     */
    private Boolean isComment;
    private Boolean isCreate;

    public AssetCommentLikeEvent (String assetId, String albumId, String envelopeId, Boolean isComment, Boolean isCreate){
        this.assetId = assetId;
        this.albumId = albumId;
        this.envelopeId = envelopeId;
        this.isComment = isComment;
        this.isCreate = isCreate;
    }

    public void setFromLikeButton(boolean fromLikeButton){
        this.fromLikeButton = fromLikeButton;
    }

    public boolean isFromLikeButton(){
        return fromLikeButton;
    }

    /**
     * Despite its is-prefix this method is a setter: it writes isTempLike, which isTempLike()
     * reads back.
     */
    public void isUsingTempLike(boolean isTempLike){
        this.isTempLike = isTempLike;
    }

    public boolean isTempLike(){
        return isTempLike;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }

    public Boolean getComment() {
        return isComment;
    }

    public Boolean getCreate() {
        return isCreate;
    }

    public boolean isFromOnPreExecute() {
        return isFromOnPreExecute;
    }

    public void setFromOnPreExecute(boolean fromOnPreExecute) {
        isFromOnPreExecute = fromOnPreExecute;
    }

}
