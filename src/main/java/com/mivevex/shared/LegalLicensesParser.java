/*
 * Collects license notices for bundled libraries from XML. Inputs are registered as raw streams or
 * as ready parsers. The first getLicenses or load call parses each input once and turns every
 * Library element into a LicenseEntry holding its name attribute and reflowed text. The entries
 * are then sorted by library name and frozen in an unmodifiable list, so later calls return that
 * list without reading again. Streams and parsers therefore have to be added before the first
 * load.
 */
package com.mivevex.shared;

import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LegalLicensesParser {

    public static final BCLog LOG = BCLog.BANDCAMP_LOG;
    /**
     * Stream inputs, which the constructor seeds with the bundled resource looked up relative to
     * this class. A HashSet keeps one copy of each stream object, and it does not iterate in
     * insertion order.
     */
    public final Set<InputStream> streams = new HashSet<InputStream>();
    public final Set<XmlPullParser> parsers = new HashSet<XmlPullParser>();
    /**
     * Null until load runs and non-null afterwards; that change is what stops load from running a
     * second time.
     */
    public List<LicenseEntry> licenses;

    public LegalLicensesParser() {
        addStream(getClass().getResourceAsStream("shared_legal_licenses.xml"));

    }

    /**
     * Joins wrapped lines into paragraphs: each nonblank line is trimmed and followed by a space,
     * and each blank line becomes a paragraph break. Example: "a\n b\n\nc" gives "a b \n\nc", and
     * two blank lines in a row give four newlines.
     */
    public static String reflowText(String text) {
        StringBuilder sb = new StringBuilder();
        // look for blank lines

        String lines[] = text.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0) {
                sb.append("\n\n");
            } else {
                sb.append(line);
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    public void addStream(InputStream stream) {
        streams.add(stream);
    }

    public void addParser(XmlPullParser parser) {
        parsers.add(parser);
    }

    public synchronized List<LicenseEntry> getLicenses() {
        load();
        return licenses;
    }

    public Set<XmlPullParser> getParsers() {
        return Collections.unmodifiableSet(parsers);
    }

    public final void load() {
        if (licenses != null) {
            return;
        }
        // Assigned before the parser is created, so even a factory failure leaves a non-null empty
        // list and load is not retried.
        licenses = new ArrayList<LegalLicensesParser.LicenseEntry>();
        XmlPullParser pullParser;
        try {
            // One parser is created here and pointed at each stream in turn through setInput.
            pullParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            LOG.errorException(e, "failed to create legal license stream parser");
            return;
        }

        for (InputStream stream : streams) {
            try {
                pullParser.setInput(stream, "utf-8");
                parseLicenses(pullParser);
                // A stream is closed only after it parsed without an exception. On failure the
                // error is logged and the remaining streams are still read.
                stream.close();
            } catch (XmlPullParserException e) {
                LOG.errorException(e, "failed to create legal license parser for stream", stream);
            } catch (IOException e) {
                LOG.errorException(e, "failed to create legal license parser for stream", stream);
            }
        }

        // Caller-supplied parsers get no setInput call and are read from their current position,
        // so they must already have input.
        for (XmlPullParser parser : parsers) {
            try {
                parseLicenses(parser);
            } catch (XmlPullParserException e) {
                LOG.errorException(e, "failed to parse legal license for parser", parser);
            } catch (IOException e) {
                LOG.errorException(e, "failed to parse legal license for parser", parser);
            }
        }

        // Entries from all inputs are merged before this sort by libraryName, so the order of the
        // inputs does not matter.
        Collections.sort(licenses);

        licenses = Collections.unmodifiableList(licenses);
    }

    /**
     * Walks events until END_DOCUMENT. A Library START_TAG opens an entry, its END_TAG appends it
     * to licenses, and each TEXT seen while an entry is open replaces its text, so the last text
     * node wins. It needs licenses to exist already, as load arranges.
     */
    public final void parseLicenses(XmlPullParser parser) throws IOException, XmlPullParserException {
        LicenseEntry license = null;
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if (tagName.equals("Library")) {
                    license = new LicenseEntry();
                    license.libraryName = parser.getAttributeValue(null, "name");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();
                if (tagName.equals("Library")) {
                    licenses.add(license);
                    license = null;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (license != null) {
                    license.licenseText = reflowText(parser.getText().trim());
                }
            }
            parser.next();
        }
    }

    /**
     * Orders entries by libraryName using String.compareTo, which is case-sensitive.
     */
    public static class LicenseEntry implements Comparable<LicenseEntry> {
        public String libraryName;
        public String licenseText;

        @Override
        public int compareTo(LicenseEntry o) {
            return libraryName.compareTo(o.libraryName);
        }
    }
}
