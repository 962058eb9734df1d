/*
 * Models the server's list of push notification options, each a type key, a display label and an
 * enabled flag. fake builds a three-option response locally, setOpt returns an updated list after
 * a change to one type, and two options are equal whenever their type keys match, whatever their
 * labels or flags.
 */
package com.mivevex.tellato.push.data;

import app.download.ErrorResponse;

import com.mivevex.shared.data.PushNotifications;

import java.util.LinkedList;
import java.util.List;

import util.ObjectUtils;

public class NotificationOptsResponse extends ErrorResponse
{
    /**
     * Builds a response locally with three fixed options, follower and message notifications on
     * and new-release notifications off, without any server data.
     */
    public static NotificationOptsResponse fake()
    {
        NotificationOptsResponse response = new NotificationOptsResponse();
        response.mOpts.add(
            new NotificationOpt(PushNotifications.PushType.FanNewFollower,
                "Notify me when I get a new follower",
                true)
        );
        response.mOpts.add(
            new NotificationOpt(PushNotifications.PushType.FanNewRelease,
                "Notify me when artists I follow release new music",
                false)
        );
        response.mOpts.add(
            new NotificationOpt(PushNotifications.PushType.FanMessage,
                "Notify me when artist I follow post new messages",
                true)
        );
        return response;
    }

    private List<NotificationOpt> mOpts;

    /**
     * Starts with an empty list, which fake adds to directly.
     */
    private NotificationOptsResponse()
    {
        mOpts = new LinkedList<>();
    }

    public List<NotificationOpt> getOpts()
    {
        return mOpts;
    }

    public static class NotificationOpt
    {
        private String mType;
        private String mLabel;
        private boolean mEnabled;

        private NotificationOpt() {}

        private NotificationOpt(PushNotifications.PushType type, String label, boolean enabled)
        {
            // Stores the push type's key string, which setOpt, equals and hashCode compare
            // against.
            mType = type.key;
            mLabel = label;
            mEnabled = enabled;
        }

        /**
         * Copies the list and sets the flag on every option whose type equals the given key; a key
         * matching no option returns an unchanged copy.
         */
        public static
        List<NotificationOpt> setOpt(List<NotificationOpt> copy, String type, boolean enabled)
        {
            copy = new LinkedList<>(copy);
            for(NotificationOpt opt : copy)
            {
                if(opt.getType().equals(type))
                    opt.mEnabled = enabled;
            }
            return copy;
        }

        /**
         * Equal by type key only, so an option for the same type with a different label or flag
         * still counts as equal, in step with hashCode.
         */
        @Override
        public boolean equals(Object other)
        {
            return other instanceof NotificationOpt &&
                ((NotificationOpt) other).getType().equals(getType());
        }

        public boolean getEnabled()
        {
            return mEnabled;
        }

        public String getLabel()
        {
            return mLabel;
        }

        public String getType()
        {
            return mType;
        }

        @Override
        public int hashCode()
        {
            return ObjectUtils.hashAll(NotificationOpt.class, new Object[]{getType()});
        }

        public boolean isEnabled()
        {
            return mEnabled;
        }
        public void setEnabled(boolean value)
        {
            mEnabled = value;
        }

        @Override
        public String toString()
        {
            return "<NotificationOpt type="+mType+
                   " enabled="+mEnabled+
                   " label=\""+mLabel+"\">";
        }
    }
}
