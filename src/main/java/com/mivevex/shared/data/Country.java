package com.mivevex.shared.data;

import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A country with its code, name, currency and address format, loaded from country_list.json.
 */
public final class Country {

	private static final Country[] sList;
	private static final Map<String, Country> sMap;
	public static final Country US;
	/**
	 * Used when a country has no address format. parse puts both street lines before it.
	 */
	private static final AddressFormat DEFAULT_ADDRESS_FORMAT = AddressFormat.parse("CITY STATE ZIP|COUNTRY");
    /**
     * Countries whose postal codes may contain letters. isZipAlphaNumeric is false for every other
     * code.
     */
    private static final Set<String> COUNTRIES_WITH_ALPHANUMERIC_ZIPS =
            Stream.of("CA", "GB", "IE", "NL", "NZ").collect(Collectors.toCollection(HashSet::new));


	/**
	 * These values are kept when a JSON entry leaves the field out.
	 */
	private String code = "US";
	private String name = "United States";
	private String currency = "USD";
	private String addressFormat = null;

	/** Lazy loaded cache so that parse isn't run multiple times. */
	private AddressFormat mCachedAddressFormat = null;

	static {
		// Runs once, on first use of the class. Any failure here fails class initialization, so
		// later uses of Country fail too.
		try (final InputStream is = Country.class.getResourceAsStream("country_list.json");
				final InputStreamReader reader = new InputStreamReader(is, "utf-8")) {
			sList = BCGson.getDefaultGson().fromJson(reader, CountryList.class).countryList;
		} catch (IOException e) {
			// utf-8 is always supported and closing a resource stream should not fail, so this
			// should never be hit
			throw new AssertionError("Failed to load country_list.json because " + e);
		}

		// Keyed by code. If a code appears twice in the list, the later entry wins.
		sMap = new HashMap<String, Country>(sList.length);
		for (Country country : sList) {
			sMap.put(country.code, country);
		}

		// Stays null if the list has no "US" entry.
		US = get("US");
	}

	public static final class CountryList {
	    public Country[] countryList;

	    private CountryList() {}
	}

	/** Something that can get the token values out of a representation of a specific address. */
	public interface Address {
		String getTokenValue(AddressFormat.Token token);
	}

	/**
	 * Gets the country for the specified country code.
     * Returns null if the code is null, empty or unknown.
	 */
	public static Country get(String code) {
		// Null and empty return null without looking up or logging. Only unknown non-empty codes
		// log a warning.
		if (code != null && !"".equals(code)) {
			Country country = sMap.get(code);
			if (country == null) {
				BCLog.DATA_LOG.warn("Unknown country code", code);
			}
			return country;
		} else {
			return null;
		}
	}

	/**
	 * Returns the shared array itself, so changing an element changes it for every caller.
	 */
	public static Country[] getList() {
		return sList;
	}

	public AddressFormat getAddressFormat() {
		// Parsed once per country and cached. A null or empty format falls back to the default.
		if (mCachedAddressFormat == null) {
			if (this.addressFormat == null || this.addressFormat.isEmpty()) {
				mCachedAddressFormat = DEFAULT_ADDRESS_FORMAT;
			} else {
				mCachedAddressFormat = AddressFormat.parse(this.addressFormat);
			}
		}
		return mCachedAddressFormat;
	}

	public String getCode() {
		return code;
	}

	public Currency getCurrency() {
		// A missing currency becomes USD and is stored back.
		if (this.currency == null || this.currency.isEmpty()) {
			this.currency = "USD";
		}
		return Currency.getInstance(this.currency);
	}

	public String getName() {
		return name;
	}

	public boolean isZipAlphaNumeric() {
	    return COUNTRIES_WITH_ALPHANUMERIC_ZIPS.contains(getCode());
    }

	@Override
	public String toString() {
		return name;
	}
	/**
	 * Layout of an address, built from a format string of token names where "|" marks a line break.
	 */
	public static class AddressFormat {
		public static enum Token {
			NAME, STREET1, STREET2, CITY, STATE, ZIP, COUNTRY;

			/** Label for the token. */
			public String getLocalizedLabel() {
				switch (this) {
					// Both street lines share the label "street".
					case STREET1:
					case STREET2:
						return "street";
					default:
						return name().toLowerCase();
				}
			}
		}

		/**
		 * NAME is not in the pattern, so formatAddress never fills it in.
		 */
		private static final Pattern sPattern = Pattern.compile("STREET1|STREET2|CITY|STATE|ZIP|COUNTRY");
		private final List<Token> mTokenOrdering;
		private final String mFormat;

		/**
		 * Throws unless CITY, ZIP and COUNTRY all appear. STATE is optional and left out of the
		 * ordering when absent.
		 */
		private AddressFormat(String format) {
			mFormat = format.replace('|', '\n'); // '|' marks a line break

			int cityIdx = format.indexOf(Token.CITY.name());
			int stateIdx = format.indexOf(Token.STATE.name());
			int zipIdx = format.indexOf(Token.ZIP.name());
			int countryIdx = format.indexOf(Token.COUNTRY.name());
			int street1Idx = format.indexOf(Token.STREET1.name());
			int street2Idx = format.indexOf(Token.STREET2.name());
			List<Token> tokens = new ArrayList<Token>(Arrays.asList(Token.values()));
			if (cityIdx == -1) {
				throw new RuntimeException("missing CITY");
			} else if (zipIdx == -1) {
				throw new RuntimeException("missing ZIP");
			} else if (countryIdx == -1) {
				throw new RuntimeException("missing COUNTRY");
			}
			if (stateIdx == -1) {
				tokens.remove(Token.STATE);
			}

			// Sort tokens by their position in the format string; NAME always comes first.
			Collections.sort(tokens, new Comparator<Token>() {
				@Override
				public int compare(Token token1, Token token2) {
					// Example: "STREET1|STREET2|CITY STATE ZIP|COUNTRY" puts STREET1 at 0, STREET2
					// at 8, CITY at 16, STATE at 21, ZIP at 27 and COUNTRY at 31. NAME's -999
					// keeps it first.
					return idx(token1) - idx(token2);
				}

				private int idx(Token token) {
					switch (token) {
						case STREET1: return street1Idx;
						case STREET2: return street2Idx;
						case NAME: return -999;
						case CITY: return cityIdx;
						case STATE: return stateIdx;
						case ZIP: return zipIdx;
						case COUNTRY: return countryIdx;
						default: return 0;
					}
				}
			});
			mTokenOrdering = Collections.unmodifiableList(tokens);
		}

        /** Builds a new AddressFormat from the given format, with both street lines put in front. */
		public static AddressFormat parse(String format) {
            // Every format gets STREET1 and STREET2 as its first two lines, so a country's format
            // lists only what follows the street.
            return new AddressFormat("STREET1|STREET2|" + format);
		}

        /** Fills the format with the address's values. */
		public String formatAddress(Address address) {
			// Copies the text between tokens and substitutes each value. For
			// "STREET1\nSTREET2\nCITY" with STREET2 empty, the result is "<street1>\n<city>", with
			// no blank line.
			Matcher matcher = sPattern.matcher(mFormat);
			StringBuilder ret = new StringBuilder();
			while (matcher.find()) {
				String val = address.getTokenValue(Token.valueOf(matcher.group()));
				if (val == null) val = "";
				if (val.equals("")) {
					if (matcher.start() > 0) {
						// drop the separator before an empty value
						ret.append(mFormat, matcher.regionStart(), matcher.start() - 1);
					}
				} else {
					ret.append(mFormat, matcher.regionStart(), matcher.start());
				}
				ret.append(val);
				// Restarts the search after this token, so regionStart marks the text not yet
				// copied.
				matcher.region(matcher.end(), mFormat.length());
			}
			return ret.toString();
		}

		/**
		 * Returns the tokens in the order they appear in the address.
		 */
		public List<Token> getTokenOrdering() {
			return mTokenOrdering;
		}
	}
}
