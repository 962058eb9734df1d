package com.mivevex.artistapp.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.ObjectUtils;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;

/**
 * Represents a message sent from a band to its fans, or a direct message
 * between a band and one specific fan.
 */
public class Message
{
    /** Type of message. */

    public static enum ReleaseType
    {
        /**
         * Gson reads and writes these two-letter codes, not the constant names, so the codes must
         * match what the server sends while the constant names can change freely.
         */
        @SerializedName("am") ALL_FANS_MESSAGE,
        @SerializedName("sm") SUBSCRIBER_ONLY_MESSAGE,
        @SerializedName("fm") NONSUBSCRIBER_ONLY_MESSAGE,
        @SerializedName("dm") DIRECT_MESSAGE,
        @SerializedName("nr") NEW_RELEASE,
        @SerializedName("sr") SUBSCRIBER_ONLY_RELEASE
    }

    private final ReleaseType mType;

    /**
     * Defaults to the creation time; updateFromServer treats a different date as a newer version
     * and takes the token along with it.
     */
    @NonNull protected Date mDate = new Date();
    /**
     * The token is the message's identity for equals and hashCode; it starts empty, so messages
     * that never got a token all compare equal.
     */
    String mToken = "";

    private final int mRecipientCount;
    int mCommentCount;
    private int mUnreadCommentCount;

    @Nullable String mMessageText = "";

    @Nullable private final ImageId mImageId;
    private final int mImageWidth;
    private final int mImageHeight;
    @Nullable private final URL mVideoURL;

    // Only set for DM messages.
    private final long mFanId;
    @Nullable private final String mFanName;
    @Nullable private final ImageId mFanImageId;

    /**
     * This is only part of the sender test: isFromBand also returns true whenever mFanId is 0.
     */
    boolean mFromBand = false;


    /** Type of Album, Track, or Package message corresponds to. */
    public enum ItemType
    {
        @SerializedName("a") ALBUM,     // Album
        @SerializedName("t") TRACK,     // Track
        @SerializedName("p") PACKAGE    // Package
    }

    @Nullable private final ItemType mItemType;
    private final long mItemId;
    @Nullable private final String mItemTitle;
    @Nullable private final ImageId mItemImageId;

    @Nullable private final String mItemArtist;


    /** Create placeholder message. */

    protected Message()
    {
        // Placeholder: an all-fans message with an empty token and no image, fan or item.
        mType = ReleaseType.ALL_FANS_MESSAGE;
        mRecipientCount = 0;
        mMessageText = "";
        mImageId = null;
        mImageWidth = 0;
        mImageHeight = 0;
        mVideoURL = null;
        mFanId = 0;
        mFanName = null;
        mFanImageId = null;
        mFromBand = false;
        mItemType = null;
        mItemId = 0;
        mItemTitle = null;
        mItemArtist = null;
        mItemImageId = null;
    }

    /** Create local DM stub sent from the band to the given fan. */

    Message(long fanId, String fanName, @Nullable ImageId fanImageId)
    {
        // The stub starts with an empty token and the current date; updateFromDeets or
        // updateFromServer supplies the real ones.
        mType = ReleaseType.DIRECT_MESSAGE;
        mRecipientCount = 0;
        mMessageText = "";
        mImageId = null;
        mImageWidth = 0;
        mImageHeight = 0;
        mVideoURL = null;
        mFanId = fanId;
        mFanName = fanName;
        mFanImageId = fanImageId;
        mFromBand = true;
        mItemType = null;
        mItemId = 0;
        mItemTitle = null;
        mItemArtist = null;
        mItemImageId = null;
    }


    /** Copy constructor. */

    protected Message(Message m)
    {
        mType = m.mType;
        mToken = m.mToken;
        // Date is mutable and is assigned by reference here, so the copy and the original share
        // one Date object.
        mDate = m.mDate;
        mRecipientCount = m.mRecipientCount;
        mCommentCount = m.mCommentCount;
        mUnreadCommentCount = m.mUnreadCommentCount;
        mMessageText = m.mMessageText;
        mImageId = m.mImageId;
        mImageWidth = m.mImageWidth;
        mImageHeight = m.mImageHeight;
        mVideoURL = m.mVideoURL;
        mFanId = m.mFanId;
        mFanName = m.mFanName;
        mFanImageId = m.mFanImageId;
        mFromBand = m.mFromBand;
        mItemType = m.mItemType;
        mItemId = m.mItemId;
        mItemTitle = m.mItemTitle;
        mItemArtist = m.mItemArtist;
        mItemImageId = m.mItemImageId;
    }

    @Override public boolean equals(@Nullable Object other)
    {
        boolean result;

        if (other instanceof Message)
        {
            Message otherMessage = (Message) other;

            // Only the token is compared, and updateFromServer and updateFromDeets can replace it,
            // so a message's hash can change after it is placed in a hash-based collection.
            result = otherMessage.mToken.equals(mToken);
        }
        else
        {
            result = false;
        }
        
        return result;
    }

    @Override public int hashCode() {
        return mToken.hashCode();
    }

    @Override public String toString()
    {
        return "<Message " + mType + " " + mToken + ">";
    }

    /**
     * Incrementally update a message record from a new version pulled from
     * the server.
     *
     * @param update Newer version of this message.
     *
     * @return True if anything changed, false otherwise.
     */

    boolean updateFromServer(Message update)
    {
        boolean didChange = false;

        // Only comment counts, text, sender flag and date/token are refreshed; type, image, fan
        // and item fields are final and keep their first values.
        if (mCommentCount != update.mCommentCount)
        {
            mCommentCount = update.mCommentCount;
            didChange = true;
        }

        if (mUnreadCommentCount != update.mUnreadCommentCount)
        {
            mUnreadCommentCount = update.mUnreadCommentCount;
            didChange = true;
        }

        if (!ObjectUtils.equals(mMessageText, update.mMessageText))
        {
            mMessageText = update.mMessageText;
            didChange = true;
        }

        if (mFromBand != update.mFromBand)
        {
            mFromBand = update.mFromBand;
            didChange = true;
        }

        // The token is taken only together with a changed date, so the two always move as a pair.
        if (!mDate.equals(update.mDate))
        {
            mDate = update.mDate;
            mToken = update.mToken;

            didChange = true;
        }

        return didChange;
    }

    /** Returns the message's type. */

    public ReleaseType getType()
    {
        return mType;
    }

    /**
     * Returns true if the message is a release message, i.e., a new release
     * or subscriber-only release message.
     *
     * @return True if message is a release message, false otherwise.
     */

    public boolean isTalreviaType()
    {
        final boolean result;

        // Each new ReleaseType needs a case here, or this method throws AssertionError for it.
        switch (mType)
        {
        case ALL_FANS_MESSAGE:
        case SUBSCRIBER_ONLY_MESSAGE:
        case NONSUBSCRIBER_ONLY_MESSAGE:
        case DIRECT_MESSAGE:
            result = false;
            break;

        case NEW_RELEASE:
        case SUBSCRIBER_ONLY_RELEASE:
            result = true;
            break;

        default:
            throw new AssertionError("Invalid message type " + mType);
        }

        return result;
    }

    /**
     * Returns true if the message is a Direct Message type.
     *
     * @return True if message is a DM, false otherwise.
     */

    public boolean isDMType()
    {
        return mType == ReleaseType.DIRECT_MESSAGE;
    }

    /** Returns true if message was sent from the band, as opposed to from a fan. */

    public boolean isFromBand()
    {
        // A fan id of 0 marks a message to fans in general, and those always count as sent by the
        // band.
        return mFanId == 0 || mFromBand;
    }

    /** Returns the message token. */

    @NonNull public String getToken()
    {
        return mToken;
    }

    /** Returns the message date. */

    @NonNull public Date getDate()
    {
        return mDate;
    }

    /** Returns the recipient count. */

    public int getRecipientCount()
    {
        return mRecipientCount;
    }

    /** Returns the message comment count. */

    public int getCommentCount()
    {
        return mCommentCount;
    }

    /** Returns the number of unread comments. */

    public int getUnreadCommentCount()
    {
        return mUnreadCommentCount;
    }

    /** Returns the message text, if any. */

    @Nullable public String getMessageText()
    {
        return mMessageText;
    }

    /** Returns the attached image id or null if no image is attached. */

    @Nullable public ImageId getImageId()
    {
        return mImageId;
    }

    /** Returns the attached image width in pixels. */

    public int getImageWidth()
    {
        return mImageWidth;
    }

    /** Returns the attached image height in pixels. */

    public int getImageHeight()
    {
        return mImageHeight;
    }

    /** Returns the aspect ratio of the image or 1.0 if the image is absent. */

    public float getImageAspectRatio()
    {
        float result;

        if (mImageId == null) {
            result = 1.0f;
        }
        else
        {
            // An 800 x 600 image gives 1.333. A present image with height 0 gives Infinity, or NaN
            // for 0 x 0, because float division does not throw.
            result = ((float) mImageWidth / (float) mImageHeight);
        }

        return result;
    }

    /**
     * Returns the attached video URL that was posted for this message or
     * null if there is no such URL.  Note that the presence
     * of the URL does not guarantee the presence of an image.
     */

    @Nullable public URL getVideoURL()
    {
        return mVideoURL;
    }

    /**
     * Returns the fan ID for a DM or 0 if not a DM.
     */

    public long getFanId()
    {
        return mFanId;
    }

    /**
     * Returns the fan name for a DM or null if not a DM.
     */

    @Nullable public String getFanName()
    {
        return mFanName;
    }

    /** Returns the attached fan photo id, if set. */

    @Nullable public ImageId getFanImageId()
    {
        return mFanImageId;
    }

    /**
     * Get the image id for the last message sender for a DM: the selected band's photo if sent
     * from the band, otherwise the fan's photo.
     */

    @Nullable public ImageId getLastDMSenderImageId()
    {
        ImageId result;

        if (isFromBand())
        {
            // Any message sent by the band reaches this, including non-DMs with fan id 0, so a
            // logged-in selected band is required or this throws.
            Band selectedBand = User.getLoggedInSelectedBand();

            if (selectedBand != null)
            {
                result = selectedBand.getPhotoID();
            }
            else
            {
                throw new AssertionError("null selected band for from-band DM message id " + mToken);
            }
        }
        else
        {
            result = mFanImageId;
        }

        return result;
    }

    /** Return type of item that message corresponds to (or is associated with) or null if not set. */

    @Nullable public ItemType getItemType()
    {
        return mItemType;
    }

    /** Return id of item that message corresponds to (or is associated with) or 0 if not set. */

    public long getItemId()
    {
        return mItemId;
    }

    /** Return title of item that message corresponds to (or is associated with) or null if not set. */

    @Nullable public String getItemTitle()
    {
        return mItemTitle;
    }

    /** Returns the associated album or track artist name. */

    @Nullable public String getItemArtist()
    {
        return mItemArtist;
    }

    /** Return art/image id of item that message corresponds to (or is associated with) or null if not set. */

    @Nullable public ImageId getItemImageId()
    {
        return mItemImageId;
    }

    /**
     * Make a MessageDeets from the same data.
     *
     * @return Details created.
     */

    @NonNull MessageDeets makeDeets()
    {
        return new MessageDeets(this);
    }

    /** Update from the details record. */

    void updateFromDeets(MessageDeets deets)
    {
        // The comment count is always copied. Token, sender flag, text and date are copied only
        // for DMs.
        mCommentCount = deets.mCommentCount;

        if (isDMType())
        {
            mToken = deets.mToken;
            mFromBand = deets.mFromBand;
            mMessageText = deets.mMessageText;
            mDate = deets.mDate;
        }
    }
}
