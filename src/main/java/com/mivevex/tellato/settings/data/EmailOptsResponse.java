/*
 * Deserialized response holding a list of email opts, each with a type string, a label and an
 * enabled flag. The static setOpt helper returns a list with the flag changed for matching types.
 * Equality by type alone lets opts be compared whatever their label or state.
 */
package com.mivevex.tellato.settings.data;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

import util.ObjectUtils;

public class EmailOptsResponse extends ErrorResponse {
	/**
	 * Starts empty so getOpts returns a list when the JSON omits the key.
	 */
	private List<EmailOpt> mOpts = new LinkedList<>();

	@SuppressWarnings("unused")
	private EmailOptsResponse() {
		// used by GSON deserializer
	}

	public List<EmailOpt> getOpts() {
		return mOpts;
	}

	public static class EmailOpt {
		private String mType;
		private String mLabel;
		private boolean mEnabled;

		@SuppressWarnings("unused")
		private EmailOpt() {
			// used by GSON deserializer
		}

		/**
		 * Copies only the list: the EmailOpt objects are shared, so each opt whose type equals the
		 * given type is changed in the input list too. Every match is updated, and a type with no
		 * match gives an unchanged copy.
		 */
		public static List<EmailOpt> setOpt(List<EmailOpt> opts, String type, boolean enabled) {
			List<EmailOpt> newOpts = new LinkedList<>(opts);
			for (EmailOpt opt : newOpts) {
				if (opt.getType().equals(type)) {
					opt.mEnabled = enabled;
				}
			}
			return newOpts;
		}

		private EmailOpt(String type, String label, boolean enabled) {
			mType = type;
			mLabel = label;
			mEnabled = enabled;
		}

		@Override
		public boolean equals(Object other) {
			// Equal when types match, ignoring label and enabled, which keeps it consistent with
			// hashCode.
			return other instanceof EmailOpt && ((EmailOpt)other).getType().equals(getType());
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashAll(EmailOpt.class, getType());
		}

		public String getType() {
			return mType;
		}

		public String getLabel() {
			return mLabel;
		}

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnabled(boolean enabled) {
			mEnabled = enabled;
		}

		public boolean getEnabled() {
			return mEnabled;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("<EmailOpt ");
			sb.append("type=");
			sb.append(mType);
			sb.append(" enabled=");
			sb.append(mEnabled);
			sb.append(" label=\"");
			sb.append(mLabel);
			sb.append("\"");
			sb.append(">");
			return sb.toString();
		}
	}
}
