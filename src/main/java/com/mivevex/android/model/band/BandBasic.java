/*
 * Holds the basic profile of a band (id, name, bio, image ids, and whether the image is art) and
 * can follow or unfollow it through the band controller reached from the application context. It
 * builds instances from a JSON object that may carry the id under either of two keys, and it turns
 * blank bios and JSON nulls into Java nulls. Search fields are filled in afterwards through the
 * searchable-item setters, not by parsing.
 */
package com.mivevex.android.model.band;

import android.content.Context;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.model.Followable;
import com.mivevex.android.model.ISearchableCollectionItem;

import java.io.Serializable;

import org.json.JSONObject;

public class BandBasic extends Followable implements ISearchableCollectionItem, Serializable
{
    /**
     * Set only by the second constructor; the first one always leaves it false.
     */
    private final boolean mImageIsArt;
    private long mId;
    private String mName;
    private String mBio;
    private Long mImageId;
    private final Long mHeaderImageId;

    /**
     * Image ids are boxed so that null can mean "no image". A null follow state is passed on
     * unchanged to setIsFollowed.
     */
    public BandBasic(long id, String name, String bio, Long imageId, Long headerImageId, Boolean followState)
    {
        mId = id;
        mName = name;
        mBio = bio;
        mImageId = imageId;
        mHeaderImageId = headerImageId;
        setIsFollowed(followState, true);
        mImageIsArt = false;
    }

    /**
     * Primitive variant where -1 is the "no header image" sentinel, so a header id of -1 is stored
     * as null. The image id is boxed as given.
     */
    public BandBasic(long id, String name, String bio, long imageId, long headerImageId, boolean followState, boolean isArt)
    {
        mId = id;
        mName = name;
        mBio = bio;
        mImageId = imageId;
        mHeaderImageId = (headerImageId == -1) ? null : headerImageId;
        setIsFollowed(followState, true);
        mImageIsArt = isArt;
    }

    public boolean imageIsArt()
    {
        return mImageIsArt;
    }

    @Override
    public long getId()
    {
        return mId;
    }

    @Override
    public FollowController<Followable> getController(Context context)
    {
        // Casts the application context, so it only works when that context is a
        // PlayerApplication.
        return ((PlayerApplication) context.getApplicationContext()).bands();
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public void setImageId(Long id) {
        mImageId = id;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    public String getBio()
    {
        return mBio;
    }

    public Long getImageId()
    {
        return mImageId;
    }

    /**
     * Builds a band without a known follow state, because the last constructor argument is null.
     */
    public static BandBasic parseJSON(JSONObject json)
    {
        // A missing or -1 band_id falls through to "id", and optLong gives 0 when that key is
        // missing too.
        long id = json.optLong("band_id", -1);
        if (id == -1)
        {
            // some responses carry 'id' rather than 'band_id'
            id = json.optLong("id");
        }

        String name = json.optString("name");
        // isNull is true both for a missing key and for JSON null, so either gives a null bio. A
        // bio of only whitespace, such as "  ", also becomes null.
        String bio = json.isNull("bio") ? null : json.optString("bio");
        if (bio != null && bio.trim().isEmpty())
        {
            bio = null;
        }

        Long imageId = json.isNull("image_id") ? null : json.optLong("image_id");
        // A missing or null header_image_id gives null. A value that is present but not a number
        // gives -1.
        Long headerImageId = json.isNull("header_image_id")? null : json.optLong("header_image_id", -1);

        return new BandBasic(id, name, bio, imageId, headerImageId, null);
    }

    @Override
    public void setSearchableBandName(String bandName)
    {
        mSearchableBandName = bandName;
    }

    @Override
    public void setSearchableName(String name)
    {
        mSearchableName = name;
    }

    @Override
    public String getSearchableBandName()
    {
        return mSearchableBandName;
    }

    @Override
    public String getSearchableName()
    {
        return mSearchableName;
    }

    /**
     * Filled only through the setters above; parsing and the constructors leave them null.
     */
    private String mSearchableBandName;
    private String mSearchableName;

    public Long getHeaderImageId() {
        return mHeaderImageId;
    }

}
