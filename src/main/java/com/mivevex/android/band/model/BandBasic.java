/*
 * Holds a band's basic profile (id, name, bio, image ids, follow state) and plugs it into the band
 * follow controller and searchable collection lists. parseJSON builds instances from JSON objects
 * and normalises blank bios and null image ids. The setters let callers patch the id, name, bio
 * and image afterwards, while the header image, art flag and follow state stay fixed once the
 * object is built.
 */
package com.mivevex.android.band.model;

import api.Controllers;

import com.mivevex.android.controller.FollowController;
import com.mivevex.android.model.ISearchableCollectionItem;

import java.io.Serializable;

import org.json.JSONObject;

public class BandBasic extends FollowController.FollowableBase implements ISearchableCollectionItem, Serializable {

    private long mId;
    private String mName;
    private String mBio;
    private Long mImageId;
    private final Long mHeaderImageId;
    private final boolean mImageIsArt;
    /**
     * Nullable: null means the follow state is unknown, which isFollowed reports as false.
     */
    private final Boolean mIsFollowed;

    private String mSearchableName;
    private String mSearchableBandName;
    /**
     * Set only by callers through setIsFromLoggedInRequest and false until then.
     */
    private boolean mIsFromLoggedInRequest;

    public BandBasic(long id, String name, String bio, Long imageId, Long headerImageId, Boolean isFollowed) {
        mId = id;
        mName = name;
        mBio = bio;
        mImageId = imageId;
        mHeaderImageId = headerImageId;
        mImageIsArt = false;
        mIsFollowed = isFollowed;
    }

    /**
     * Primitive variant in which -1 means no header image; that value is stored as null, while the
     * image id is boxed as given.
     */
    @SuppressWarnings("unused")
    public BandBasic(long id, String name, String bio, long imageId, long headerImageId, boolean isFollowed, boolean imageIsArt) {
        mId = id;
        mName = name;
        mBio = bio;
        mImageId = imageId;
        mHeaderImageId = headerImageId == -1 ? null : headerImageId;
        mImageIsArt = imageIsArt;
        mIsFollowed = isFollowed;
    }

    public static BandBasic parseJSON(JSONObject o) {
        // band_id wins over id, with -1 as the fallback marker: {"band_id":5,"id":9} gives 5,
        // {"id":9} gives 9, and with neither key the id ends at 0.
        long id = o.optLong("band_id", -1);
        if (id == -1) {
            id = o.optLong("id");
        }
        String name = o.optString("name");
        // Null and whitespace-only bios both become null, so callers need only one check; " "
        // becomes null.
        String bio = o.isNull("bio") ? null : o.optString("bio");
        if (bio != null && bio.trim().isEmpty()) {
            bio = null;
        }
        // isNull is also true for a missing key, so an absent image_id or header_image_id gives
        // null, just as a JSON null does.
        Long imageId = o.isNull("image_id") ? null : o.optLong("image_id");
        Long headerImageId = o.isNull("header_image_id") ? null : o.optLong("header_image_id", -1);
        // The follow state is passed as null, so bands parsed here report not followed.
        return new BandBasic(
                id,
                name,
                bio,
                imageId,
                headerImageId,
                null
        );
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setImageId(Long imageId) {
        mImageId = imageId;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public void setSearchableBandName(String band) {
        mSearchableBandName = band;
    }

    @Override
    public void setSearchableName(String name) {
        mSearchableName = name;
    }

    public String getBio() {
        return mBio;
    }

    @Override
    public FollowController<FollowController.Followable> getController() {
        // Follow actions for every band go through the controller returned by
        // Controllers.getBandFollowController.
        return Controllers.getBandFollowController();
    }

    public Long getHeaderImageId() {
        return mHeaderImageId;
    }

    @Override
    public long getID() {
        return mId;
    }

    public Long getImageId() {
        return mImageId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getSearchableBandName() {
        return mSearchableBandName;
    }

    @Override
    public String getSearchableName() {
        return mSearchableName;
    }

    public boolean imageIsArt() {
        return mImageIsArt;
    }

    public boolean isFollowed() {
        // Boolean.TRUE.equals treats both null and FALSE as not followed.
        return Boolean.TRUE.equals(mIsFollowed);
    }

    public boolean isFromLoggedInRequest() {
        return mIsFromLoggedInRequest;
    }

    public void setIsFromLoggedInRequest(boolean isFromLoggedInRequest) {
        mIsFromLoggedInRequest = isFromLoggedInRequest;
    }
}
