package com.mivevex.tellato.wishlist.data;

import com.mivevex.shared.data.Token;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Wishlist token whose raw string starts with an integer version,
 * separated from the rest by a colon.
 */
public class WishlistToken implements Token {
    //this is the raw string representation of the token
    private final String mRaw;

    //the integer before the first colon in the raw token string
    private final int mVersion;

    /**
     * The raw value must begin with a base-10 integer. For example, "3:abc" gives version 3 and
     * "7" gives 7. A non-numeric prefix throws NumberFormatException.
     */
    public WishlistToken(final String raw) {
        mRaw = raw;

        //the version is the part before the first colon
        mVersion = Integer.parseInt(raw.split(":")[0], 10);
    }

    public String getTokenString() {
        return mRaw;
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return "WishlistToken<" + getTokenString() + ">";
    }

    /**
     * Equality and hashing use only the raw string, so tokens with equal raw text match. The
     * version is derived from it and so always agrees.
     */
    @Override
    public boolean equals(final Object obj) {
        if(obj instanceof WishlistToken) {
            final WishlistToken wt = (WishlistToken)obj;
            return wt.mRaw.equals(mRaw);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mRaw.hashCode();
    }

    public static class TokenTypeAdapter extends TypeAdapter<Token> {

        @Override
        public void write(final JsonWriter out, Token value) throws IOException {
            out.value(value instanceof WishlistToken
                    ? ((WishlistToken) value).getTokenString() : value.toString());
        }

        /**
         * Reading always yields a WishlistToken, whatever Token type was written.
         */
        @Override
        public Token read(final JsonReader in) throws IOException {
            return new WishlistToken(in.nextString());
        }
    }
}
