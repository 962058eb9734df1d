/*
 * Holds the name, server, id and hash returned for an uploaded bitmap, and carries them between
 * JSON, Android Parcels and the network layer's upload response. Every constructor fills the same
 * four immutable fields. toJSONObject and writeToParcel each pair with a matching constructor, so
 * both forms round-trip.
 */
package com.mivevex.android.upload.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.shared.network.data.UploadModule;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapUploadResponse implements Parcelable {

    private final String mHash;
    private final String mId;
    private final String mName;
    private final String mServer;


    public BitmapUploadResponse(String name, String server, String id, String hash) {
        super();
        mName = name;
        mServer = server;
        mId = id;
        mHash = hash;
    }

    /**
     * Zero means the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getHash() {
        return mHash;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getServer() {
        return mServer;
    }

    /**
     * Uses the same keys that the JSONObject constructor reads, so the two round-trip.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("name", mName);
        out.put("server", mServer);
        out.put("hash", mHash);
        out.put("id", mId);

        return out;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor (name, server, id,
        // hash); a mismatch would silently swap fields.
        dest.writeString(mName);
        dest.writeString(mServer);
        dest.writeString(mId);
        dest.writeString(mHash);
    }

    public BitmapUploadResponse(JSONObject source) {
        super();
        // optString falls back to a default instead of throwing, so a missing key does not stop
        // construction.
        mName = source.optString("name");
        mServer = source.optString("server");
        mId = source.optString("id");
        mHash = source.optString("hash");
    }

    public BitmapUploadResponse(Parcel in) {
        super();
        mName = in.readString();
        mServer = in.readString();
        mId = in.readString();
        mHash = in.readString();
    }

    public BitmapUploadResponse(UploadModule.UploadResponse response) {
        super();
        mName = response.getName();
        mServer = response.getServer();
        mId = response.getID();
        mHash = response.getHash();
    }

    /**
     * Android's unparcelling looks up this static CREATOR field, which hands off to the Parcel
     * constructor.
     */
    public static final Creator<BitmapUploadResponse> CREATOR = new Creator<BitmapUploadResponse>() {
        @Override
        public BitmapUploadResponse createFromParcel(Parcel in) {
            return new BitmapUploadResponse(in);
        }

        @Override
        public BitmapUploadResponse[] newArray(int size) {
            return new BitmapUploadResponse[size];
        }
    };
}
