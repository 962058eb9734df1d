/*
 * Builds and caches the Gson instances used for JSON, mapping camelCase field names (minus an m
 * prefix) to lower_case_underscore. Adapters and factories registered through the static methods
 * collect in two static collections. getCustomGson builds a Gson from them on first use and keeps
 * it until a later registration clears the cache, so the next call rebuilds it. getDefaultGson
 * returns a fixed instance that has only the naming policy and the unix-seconds Date adapter.
 */
package com.mivevex.shared.util;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.DateUtils2;

public class BCGson {

    /**
     * Reads a boolean leniently: JSON null becomes false rather than null, and any number is true
     * unless it is 0, so 2 and -1 read as true. A real boolean passes through, and strings or
     * other tokens throw IllegalStateException.
     */
    public static class NullOrOneBooleanTypeAdapter extends TypeAdapter<Boolean> {
        private NullOrOneBooleanTypeAdapter() {
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case NULL:
                    in.nextNull();
                    return false;
                case NUMBER:
                    return in.nextLong() == 0 ? false: true;
                case BOOLEAN:
                    return in.nextBoolean();
                default:
                    throw new IllegalStateException(
                            "Expected null or number for boolean JSON value but found " + token);
            }

        }

        @Override
        public void write(JsonWriter str, Boolean obj) throws IOException {
            str.value(obj);
        }
    }

    /**
     * A simple TypeAdapter which reads and writes a <code>Date</code> as a unix timestamp
     * (seconds since the epoch).
     */
    public static class UnixTimestampDateTypeAdapter extends TypeAdapter<Date> {
        private UnixTimestampDateTypeAdapter() {
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(1000 * in.nextLong());
        }

        @Override
        public void write(JsonWriter str, Date obj) throws IOException {
            // Integer division drops the milliseconds: 1500000000999 ms is written as 1500000000,
            // so a round trip loses sub-second precision.
            str.value(obj.getTime() / 1000);
        }
    }

    public static class JsonDateTypeAdapter extends TypeAdapter<Long> {
        @Override
        public Long read(JsonReader in) throws IOException {
            String timestampString = null;

            timestampString = in.nextString();
            return DateUtils2.parseTimestamp(timestampString);
        }

        @Override
        public void write(JsonWriter str, Long obj) throws IOException {
            String timestampString = DateUtils2.formatTimestamp(obj);
            str.value(timestampString);

        }
    }

    /**
     * Map of Type objects to TypeAdapter objects that are registered with the custom Gson
     * builder.
     */
    private static Map<Type, TypeAdapter> sTypeAdapters =
            new HashMap<Type, TypeAdapter>();

    /**
     * Registers the default type adapters.
     */
    static {
        // Runs when the class initializes, after the map above has been created, so it must stay
        // below that declaration. Boxed and primitive boolean are both registered because Gson
        // looks them up separately. The Date adapter is wrapped in nullSafe, while the boolean
        // adapters handle null themselves.
        registerTypeAdapter(Boolean.class, new NullOrOneBooleanTypeAdapter());
        registerTypeAdapter(boolean.class, new NullOrOneBooleanTypeAdapter());
        registerTypeAdapter(Date.class, new UnixTimestampDateTypeAdapter().nullSafe());
    }


    /**
     * TypeAdapterFactory objects that are registered with the custom Gson builder.
     */
    private static Set<TypeAdapterFactory> sTypeAdapterFactories =
            new HashSet<TypeAdapterFactory>();

    /**
     * Trace for mUserId2: the prefix is stripped to give UserId2. The match rI appends use, r, _
     * and i. Then d2 appends an empty slice, d, _ and 2. The empty remainder then yields
     * user_id_2. Runs of capitals are not split, so mURLPath becomes urlpath.
     */
    public static class LowerCaseUnderscoreNamingPolicy implements FieldNamingStrategy {
        public static final Pattern PREFIX_PATTERN = Pattern.compile("\\Am[A-Z]");
        public static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("([a-z])([A-Z0-9])");

        @Override
        public String translateName(Field f) {
            String name = f.getName();

            // strip the "m" member prefix
            if (PREFIX_PATTERN.matcher(name).lookingAt()) { name = name.substring(1); }

            Matcher camelCaseMatcher = CAMEL_CASE_PATTERN.matcher(name);
            StringBuilder builder = new StringBuilder();

            while (camelCaseMatcher.find()) {
                builder.append(name.substring(camelCaseMatcher.regionStart(), camelCaseMatcher.start()).toLowerCase(java.util.Locale.ROOT));
                builder.append(camelCaseMatcher.group(1));
                builder.append('_');
                builder.append(camelCaseMatcher.group(2).toLowerCase(java.util.Locale.ROOT));

                // Narrowing the region makes regionStart mark the first character not yet copied,
                // which the next slice and the final append start from.
                camelCaseMatcher.region(camelCaseMatcher.end(), name.length());
            }

            builder.append(name.substring(camelCaseMatcher.regionStart()).toLowerCase(java.util.Locale.ROOT));
            return builder.toString();
        }
    }

    private static Gson sCustomGson = null;
    private static final Gson sDefaultGson = new GsonBuilder()
            .disableHtmlEscaping()
            .setFieldNamingStrategy(new LowerCaseUnderscoreNamingPolicy())
            .registerTypeAdapter(Date.class, new UnixTimestampDateTypeAdapter().nullSafe())
            .create();

    /**
     * Lazily builds and caches the custom instance under the class lock. Callers holding an older
     * instance keep its adapters after a new registration.
     */
    public static synchronized Gson getCustomGson() {
        if (sCustomGson == null) {
            GsonBuilder builder = makeCustomGsonBuilder();
            sCustomGson = builder.create();
        }

        return sCustomGson;
    }

    public static Gson getDefaultGson() {
        return sDefaultGson;
    }

    public static synchronized GsonBuilder makeCustomGsonBuilder() {
        GsonBuilder builder = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingStrategy(new LowerCaseUnderscoreNamingPolicy());

        for (Map.Entry<Type, TypeAdapter> pair : sTypeAdapters.entrySet()) {
            builder.registerTypeAdapter(pair.getKey(), pair.getValue());
        }

        for (TypeAdapterFactory factory : sTypeAdapterFactories) {
            builder.registerTypeAdapterFactory(factory);
        }

        // Reads Platform.instance, so this throws NullPointerException if no platform has been set
        // yet.
        if (Platform.getConfiguration().getEnvironment() ==
            Configuration.Environment2.DEVELOPMENT) {
            builder.setPrettyPrinting();
        }

        return builder;
    }

    /**
     * A second adapter for the same type replaces the first. Clearing the cache makes the next
     * getCustomGson call include the change.
     */
    public static synchronized void registerTypeAdapter(Type type, TypeAdapter adapter) {
        sTypeAdapters.put(type, adapter);
        sCustomGson = null;
    }

    /**
     * Factories sit in a HashSet, so an equal factory is added only once, and registration order
     * is not kept when the builder adds them.
     */
    public static synchronized void registerTypeAdapterFactory(TypeAdapterFactory
                                                                       f) {
        sTypeAdapterFactories.add(f);
        sCustomGson = null;
    }
}
