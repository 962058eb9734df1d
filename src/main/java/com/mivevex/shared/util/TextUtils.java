/*
 * String helpers: emptiness checks, joining, paragraph extraction, reading a whole stream as
 * UTF-8, null-tolerant equality, and a small markup parser. parseSimpleHtml walks the source once,
 * copying plain characters into a SpannableStringBuilder, decoding character entities with
 * parseEntityNumber, and turning <b> and <i> pairs into StyleSpan marks over the text copied
 * between them. Malformed markup is logged and skipped.
 */
package com.mivevex.shared.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class TextUtils {

  private static final BCLog log = BCLog.UI_LOG;

  /**
   * A blank line, with either LF or CRLF endings, separates paragraphs.
   */
  private static final Pattern PARAGRAPH_BREAK = Pattern.compile("\r?\n\r?\n");

  public static boolean isEmpty(@Nullable CharSequence str) {
    return (str == null || str.length() == 0);
  }


  /**
   * Marker attached to the builder by parseSimpleHtml; style holds BOLD or ITALIC.
   */
  public static final class StyleSpan {
    public final int style;

    public StyleSpan(int style) {
      this.style = style;
    }

    public int getStyle() {
      return this.style;
    }
  }

  public static final int BOLD = 1;
  public static final int ITALIC = 2;

  /**
   * True when any argument is null or empty; false when called with none.
   */
  public static boolean anyEmpty(CharSequence... values) {
    boolean anyEmpty = false;
    for (CharSequence value : values) {
      if (isEmpty(value)) {
        anyEmpty = true;
        break;
      }
    }

    return anyEmpty;
  }

  public static String join(String separator, Iterable <?> objs) {
    StringBuilder sb = new StringBuilder();
    for (Object obj : objs) {
      // The separator is added only once output is non-empty, so leading items that print as empty
      // strings get none: "" and "a" joined by "," give "a". Null items print as null.
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append((obj == null) ? "null" : obj.toString());
    }
    return sb.toString();
  }

  public static String makeNonBreaking(String paypalName) {
    // Only the ASCII space is replaced, by U+00A0, so text layout treats those positions as
    // non-breaking; tabs and other whitespace stay.
    return paypalName.replaceAll(" ", "\u00A0");
  }

  /**
   * Return the first paragraph of text from input text
   *
   * @param text paragraph-broken input text
   * @return first paragraph from the text, or null if text was empty
   */
  @Nullable
  public static String firstParagraph(@Nullable CharSequence text) {
    if (!isEmpty(text)) {
      String[] paragraphs = PARAGRAPH_BREAK.split(text);
      // Input made only of paragraph breaks splits into no elements because trailing empty strings
      // are dropped, so null is returned; input starting with a break yields an empty first
      // paragraph.
      if (paragraphs.length > 0) {
        return paragraphs[0];
      }
    }
    return null;
  }

  @NonNull
  public static String stringFromStream(@NonNull InputStream stream) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int size;

    // read returns -1 at end of stream; the stream is not closed here.
    while ((size = stream.read(buffer)) >= 0) {
      output.write(buffer, 0, size);
    }

    // Decoding once after all bytes are collected keeps multi-byte UTF-8 sequences that straddle
    // two reads intact.
    return output.toString("UTF-8");
  }

  // Super-lame stub of a simple HTML support
  public static Spannable parseSimpleHtml(@NonNull String source) {

    SpannableStringBuilder builder = new SpannableStringBuilder();
    // Output positions where the last <b> or <i> opened; -1 means none seen yet.
    int boldOn = -1;
    int italicOn = -1;

    // Room for a surrogate pair when an entity names a code point above U+FFFF.
    char[] characterBuffer = new char[2];

    for (int sourcePos = 0; sourcePos < source.length(); sourcePos++) {
      char chr = source.charAt(sourcePos);

      switch (chr) {
        case '&':
          // Character entity reference: named (&amp;), decimal (&#111;) or hex (&#xD04; or &xD04;)
          int endChar = source.indexOf(';', sourcePos);
          // Needs at least two characters between '&' and ';', as in "&lt;". A missing ';' gives
          // -1 and is caught here too. On rejection the '&' is dropped and scanning continues with
          // the next character.
          if (endChar < sourcePos + 3) {
            log.error("parseSimpleHtml invalid character entity at", sourcePos, "in:", source);
            break;
          }
          int hexDesignator, decimalDesignator;
          // "x" or "#x" directly after '&' marks hex and '#' alone marks decimal; e.g. "&#65;"
          // gives 65, which is 'A'.
          hexDesignator = (source.charAt(sourcePos + 1) == 'x' ? 1
              : (source.charAt(sourcePos + 1) == '#'
                  && Character.toLowerCase(source.charAt(sourcePos + 2)) == 'x') ? 2 : 0);
          decimalDesignator = (hexDesignator == 0 && source.charAt(sourcePos + 1) == '#' ? 1 : 0);

          // Stays -1 for named entities, which are appended directly, so the code-point step below
          // adds nothing for them.
          int entityAlphaNum = -1;

          if (hexDesignator > 0) {
            // Digits run from after the designator to the ';'; e.g. "&#x41;" gives hexDesignator
            // 2, digits "41", value 65.
            entityAlphaNum = parseEntityNumber(source.substring(sourcePos + 1 + hexDesignator, endChar), 16);
          } else if (decimalDesignator == 1) {
            entityAlphaNum = parseEntityNumber(source.substring(sourcePos + 1 + decimalDesignator, endChar), 10);
          } else {
            String entity = source.substring(sourcePos + 1, endChar);
            if (entity.equalsIgnoreCase("quot")) {
              builder.append('\"');
            } else if (entity.equalsIgnoreCase("amp")) {
              builder.append('&');
            } else if (entity.equalsIgnoreCase("apos")) {
              builder.append('\'');

            } else if (entity.equalsIgnoreCase("lt")) {
              builder.append('<');
            } else if (entity.equalsIgnoreCase("gt")) {
              builder.append('>');

            } else {
              log.error("parseSimpleHtml unknown character entity at", sourcePos, "in:", source);
            }
          }

          // A failed parse (-1) or a value outside the Unicode range appends nothing.
          if (Character.isValidCodePoint(entityAlphaNum)) {
            int numChars = Character.toChars(entityAlphaNum, characterBuffer, 0);
            builder.append(characterBuffer[0]);
            if (numChars == 2) {
              builder.append(characterBuffer[1]);
            }
          }

          // Jumps to the ';' so the loop's increment resumes after the entity.
          sourcePos = endChar;
          break;

        case '<':
          int endTag = source.indexOf('>', sourcePos);
          // Without a '>', only the '<' is dropped and the remaining text is copied as plain
          // characters.
          if (endTag == -1) {
            log.error("parseSimpleHtml tag not closed at", sourcePos, "in:", source);

          } else if (source.charAt(sourcePos + 1) == '/') {
            if (endTag == sourcePos + 2) {
              log.error("parseSimpleHtml empty close tag at", sourcePos, "in:", source);

            } else {
              // Only the first letter of the name is checked, lowercase only, so any close tag
              // starting with b or i ends that style.
              switch (source.charAt(sourcePos + 2)) {
                case 'b':
                  if (boldOn >= 0) {
                    // The span covers the text appended since the matching open tag, with flags 0.
                    builder.setSpan(new StyleSpan(BOLD), boldOn, builder.length(), 0);
                  } else {
                    log.error("parseSimpleHtml extra close tag at", sourcePos, "in:", source);
                  }
                  break;

                case 'i':
                  if (italicOn >= 0) {
                    builder.setSpan(new StyleSpan(ITALIC), italicOn, builder.length(), 0);
                  } else {
                    log.error("parseSimpleHtml extra close tag at", sourcePos, "in:", source);
                  }
                  break;

                default:
                  log.error("parseSimpleHtml unknown close tag at", sourcePos, "in:", source);
                  break;
              }
            }
            sourcePos = endTag;

          } else {
            // An open tag only records the current output length; nothing is appended for the tag
            // itself.
            switch (source.charAt(sourcePos + 1)) {
              case 'b':
                boldOn = builder.length();
                break;

              case 'i':
                italicOn = builder.length();
                break;

              default:
                log.error("parseSimpleHtml unknown open tag at", sourcePos, "in:", source);
                break;
            }
            sourcePos = endTag;
          }
          break;

        default:
          builder.append(chr);
      }
    }

    return builder;
  }

  /**
   * Returns -1, an invalid code point, when the digits don't parse, so the caller appends nothing.
   */
  private static int parseEntityNumber(String digits, int radix) {
    try {
      return Integer.parseInt(digits, radix);
    } catch (NumberFormatException e) {
      log.error("parseSimpleHtml invalid numeric character entity:", digits);
      return -1;
    }
  }

  public static boolean nullSafeEquals(@Nullable String a, @Nullable String b) {
    // Two nulls are equal; one null never equals a non-null.
    return (a == null && b == null) ? true : (a == null || b == null) ? false : a.equals(b);
  }

  public static boolean nullSafeEqualsIgnoreCase(@Nullable String a, @Nullable String b) {
    return (a == null && b == null) ? true : (a == null || b == null) ? false : a.equalsIgnoreCase(b);
  }
}
