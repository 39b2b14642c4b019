/*
 * Puts a filtering Reader in front of kXML2 at setInput, so large base64 attribute values never
 * reach the parser's buffers. The inner filter reads ahead of the parser, numbers each data value
 * from mNextBinaryDataId, stores deferred values in mDeferredBinaryData and writes a marker into
 * the XML. The overridden next and nextToken drop stored values that lie behind the current
 * element, and the binary data getters turn a marker back into its stored text. The filter reads
 * the two flags each time it reaches a value, so set them before setInput for them to hold for the
 * whole document.
 */
package com.mirazo.SMSBackupRestore.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.TreeMap;

/**
 * kXML2's pull parser with the additions the backup readers use: attributes by name alone, and
 * control over the binary data of MMS parts. A part keeps its attachment as base64 text in its
 * "data" attribute, which can be megabytes long. With binary data ignored or deferred, the input
 * is read through a filter that takes each data value out before the parser sees it and leaves a
 * marker "#n" (never base64) in its place. Ignored values are dropped; deferred ones are kept
 * until the caller reads them through getBinaryData or readAndAppendBinaryDataTo..., and are
 * released once the parser moves past them. Without either setting the parser reads the data
 * attribute like any other.
 */
public class KXmlParser extends org.kxml2.io.KXmlParser {
    private static final String BINARY_DATA_ATTRIBUTE = "data";
    private static final char BINARY_DATA_MARKER = '#';

    private boolean mIgnoreBinaryData;
    private boolean mDeferBinaryDataProcessing;
    /**
     * The filter reads ahead of the parser, so the values of several coming parts can wait here.
     */
    private final TreeMap<Integer, String> mDeferredBinaryData = new TreeMap<>();
    /**
     * setInput clears the map but not this counter, so ids keep counting up across documents; they
     * only need to be unique among the map's keys.
     */
    private int mNextBinaryDataId;

    public void setIgnoreBinaryData(boolean ignoreBinaryData) {
        mIgnoreBinaryData = ignoreBinaryData;
    }

    /**
     * With both flags set, deferral wins: filterTagChar creates a builder whenever deferral is on,
     * so the value is still kept.
     */
    public void setDeferBinaryDataProcessing(boolean deferBinaryDataProcessing) {
        mDeferBinaryDataProcessing = deferBinaryDataProcessing;
    }

    /**
     * setInput(InputStream, String) ends here too, after it has read the encoding.
     */
    @Override
    public void setInput(Reader reader) throws XmlPullParserException {
        // Values kept from an earlier document belong to markers that can no longer appear; a null
        // reader goes to kXML2 unwrapped.
        mDeferredBinaryData.clear();
        super.setInput(reader == null ? null : new BinaryDataFilterReader(reader));
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        // Both stepping methods are wrapped, so the pruning happens whichever one the caller uses.
        return releasePassedBinaryData(super.next());
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        return releasePassedBinaryData(super.nextToken());
    }

    /**
     * The value of the attribute with this name, in any namespace, or null.
     */
    public String getAttributeValue(String name) {
        return getAttributeValue(null, name);
    }

    /**
     * Whether the current element has binary data, even data that is ignored.
     */
    public boolean isFoundBinaryData() {
        // An ignored value still leaves its marker, so the attribute is not empty; an empty
        // data="" gets no marker and counts as no data.
        String value = getAttributeValue(BINARY_DATA_ATTRIBUTE);
        return value != null && !value.isEmpty();
    }

    /**
     * The base64 text of the current element's binary data; null when there is none or it was
     * ignored.
     */
    public String getBinaryData() {
        String value = getAttributeValue(BINARY_DATA_ATTRIBUTE);
        // A marker gives an id. Deferred values are looked up by it, and ignored ones were never
        // stored, so they give null. Any other value was read unfiltered and is returned as it is.
        int id = getBinaryDataId(value);
        return id < 0 ? value : mDeferredBinaryData.get(id);
    }

    public void readAndAppendBinaryDataToWriter(Writer writer) throws IOException {
        String data = getBinaryData();
        if (data != null) {
            writer.write(data);
        }
        // A value that has been read is dropped at once instead of waiting for the next marked
        // element.
        releaseCurrentBinaryData();
    }

    /**
     * Writes the base64 text as ASCII bytes, typically into a decoding stream.
     */
    public void readAndAppendBinaryDataToStream(OutputStream outputStream) throws IOException {
        String data = getBinaryData();
        if (data != null) {
            // Base64 text is ASCII, so casting each char to a byte leaves it unchanged; the
            // 8192-byte buffer avoids one write call per character.
            byte[] buffer = new byte[8192];
            int count = 0;
            for (int i = 0; i < data.length(); i++) {
                buffer[count++] = (byte) data.charAt(i);
                if (count == buffer.length) {
                    outputStream.write(buffer, 0, count);
                    count = 0;
                }
            }
            outputStream.write(buffer, 0, count);
        }
        releaseCurrentBinaryData();
    }

    private void releaseCurrentBinaryData() {
        int id = getBinaryDataId(getAttributeValue(BINARY_DATA_ATTRIBUTE));
        if (id >= 0) {
            mDeferredBinaryData.remove(id);
        }
    }

    /**
     * Values come in document order, so at a marked element all earlier ones are behind.
     */
    private int releasePassedBinaryData(int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            int id = getBinaryDataId(getAttributeValue(BINARY_DATA_ATTRIBUTE));
            if (id >= 0) {
                // headMap(id) holds the ids below this one: with #3, #4 and #5 waiting, the
                // element marked #4 drops #3 and keeps #4 and #5.
                mDeferredBinaryData.headMap(id).clear();
            }
        } else if (eventType == XmlPullParser.END_DOCUMENT) {
            mDeferredBinaryData.clear();
        }
        return eventType;
    }

    private static int getBinaryDataId(String value) {
        // A marker needs the '#' and at least one more character; "#" alone, or a value that does
        // not start with it, gives -1.
        if (value == null || value.length() < 2 || value.charAt(0) != BINARY_DATA_MARKER) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Passes the XML through, but for the value of each data attribute while binary data is
     * ignored or deferred. It follows just enough of the markup to know where attribute values
     * are: tags, quoted values, comments, CDATA sections, processing instructions and
     * declarations.
     */
    private final class BinaryDataFilterReader extends Reader {
        private static final int STATE_TEXT = 0;
        private static final int STATE_MARKUP_START = 1;
        private static final int STATE_BANG = 2;
        private static final int STATE_COMMENT_START = 3;
        private static final int STATE_SKIPPED_MARKUP = 4;
        private static final int STATE_TAG = 5;
        private static final int STATE_VALUE = 6;
        private static final int STATE_BINARY_VALUE = 7;

        private final Reader mSource;
        /**
         * Source text is read in blocks of this size and filtered into mOutput, which read then
         * hands out starting at mOutputPosition.
         */
        private final char[] mSourceBuffer = new char[8192];
        private final StringBuilder mOutput = new StringBuilder();
        private int mOutputPosition;

        private int mState = STATE_TEXT;
        /** The end of a comment, CDATA section, processing instruction or declaration. */
        private String mMarkupEnd;
        private int mMarkupEndMatched;
        /**
         * The quote that opened the current value; only the same character closes it.
         */
        private char mQuote;
        /** The last attribute name of the tag; a name character after a break starts a new one. */
        private final StringBuilder mName = new StringBuilder();
        private boolean mNameEnded;
        /** Null while an ignored value is skipped. */
        private StringBuilder mBinaryValue;
        /**
         * Counts even the characters of an ignored value, so an empty value can be told from a
         * non-empty one.
         */
        private int mBinaryValueLength;
        /** Non-null inside an entity reference of a kept value. */
        private StringBuilder mEntity;

        BinaryDataFilterReader(Reader source) {
            mSource = source;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            // This loops because a whole block may produce no output, for example 8192 characters
            // that all lie inside a data value. It returns -1 only once the source has ended and
            // all output has been handed out.
            while (mOutputPosition >= mOutput.length()) {
                mOutput.setLength(0);
                mOutputPosition = 0;
                int count = mSource.read(mSourceBuffer, 0, mSourceBuffer.length);
                if (count < 0) {
                    return -1;
                }
                for (int i = 0; i < count; i++) {
                    filter(mSourceBuffer[i]);
                }
            }

            int count = Math.min(length, mOutput.length() - mOutputPosition);
            mOutput.getChars(mOutputPosition, mOutputPosition + count, buffer, offset);
            mOutputPosition += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            mSource.close();
        }

        private void filter(char c) {
            // Each character is appended to the output after the switch unless its case returns;
            // the tag and data value cases return because they write for themselves.
            switch (mState) {
                case STATE_TEXT:
                    if (c == '<') {
                        mState = STATE_MARKUP_START;
                    }
                    break;
                case STATE_MARKUP_START:
                    // The character after '<' decides: '!' may start a comment, CDATA or
                    // declaration, '?' starts a processing instruction, and anything else starts a
                    // start or end tag.
                    if (c == '!') {
                        mState = STATE_BANG;
                    } else if (c == '?') {
                        skipMarkupUntil("?>");
                    } else {
                        mState = STATE_TAG;
                        mName.setLength(0);
                        mNameEnded = false;
                        // The first tag character goes through the tag logic, so the element name
                        // fills mName until a space ends it.
                        filterTagChar(c);
                        return;
                    }
                    break;
                case STATE_BANG:
                    // After "<!", a '-' is taken as the start of a comment, a '[' as CDATA, and
                    // anything else as a declaration that ends at '>'.
                    if (c == '-') {
                        mState = STATE_COMMENT_START;
                    } else if (c == '[') {
                        skipMarkupUntil("]]>");
                    } else {
                        skipMarkupUntil(">");
                    }
                    break;
                case STATE_COMMENT_START:
                    skipMarkupUntil("-->");
                    break;
                case STATE_SKIPPED_MARKUP:
                    // Matches the end string one character at a time; on a mismatch the match
                    // restarts, counting this character if it begins the end string. For "-->", in
                    // "-x-->" the first '-' matches, 'x' resets, and then "-->" completes.
                    if (c == mMarkupEnd.charAt(mMarkupEndMatched)) {
                        mMarkupEndMatched++;
                        if (mMarkupEndMatched == mMarkupEnd.length()) {
                            mState = STATE_TEXT;
                        }
                    } else {
                        mMarkupEndMatched = c == mMarkupEnd.charAt(0) ? 1 : 0;
                    }
                    break;
                case STATE_TAG:
                    filterTagChar(c);
                    return;
                case STATE_VALUE:
                    // Inside a kept value only the opening quote ends it, so a '>' or the other
                    // kind of quote there passes through as text.
                    if (c == mQuote) {
                        mState = STATE_TAG;
                        mNameEnded = true;
                    }
                    break;
                case STATE_BINARY_VALUE:
                    filterBinaryValueChar(c);
                    return;
            }
            mOutput.append(c);
        }

        private void skipMarkupUntil(String end) {
            mState = STATE_SKIPPED_MARKUP;
            mMarkupEnd = end;
            mMarkupEndMatched = 0;
        }

        private void filterTagChar(char c) {
            mOutput.append(c);
            if (c == '>') {
                mState = STATE_TEXT;
            } else if (c == '"' || c == '\'') {
                mQuote = c;
                // Only an attribute named exactly "data" is diverted, and only while a flag is
                // set; every other value passes through STATE_VALUE unchanged.
                if (BINARY_DATA_ATTRIBUTE.contentEquals(mName) && (mIgnoreBinaryData || mDeferBinaryDataProcessing)) {
                    mState = STATE_BINARY_VALUE;
                    mBinaryValue = mDeferBinaryDataProcessing ? new StringBuilder() : null;
                    mBinaryValueLength = 0;
                    mEntity = null;
                } else {
                    mState = STATE_VALUE;
                }
            } else if (c == '=' || c == '/' || Character.isWhitespace(c)) {
                mNameEnded = true;
            } else {
                // Example: in <part ct="a" data="b"> mName holds part, then ct, then data by the
                // time the third quote arrives.
                if (mNameEnded) {
                    mName.setLength(0);
                    mNameEnded = false;
                }
                mName.append(c);
            }
        }

        private void filterBinaryValueChar(char c) {
            // Every character except the closing quote belongs to the value and is kept out of the
            // output.
            if (c != mQuote) {
                mBinaryValueLength++;
                if (mBinaryValue != null) {
                    appendBinaryValueChar(c);
                }
                return;
            }

            // An empty value gets no id and no marker, so the parser still sees it as empty.
            if (mBinaryValueLength > 0) {
                int id = mNextBinaryDataId++;
                if (mBinaryValue != null) {
                    // Ignored values use up an id too, but only deferred ones are stored under it.
                    mDeferredBinaryData.put(id, mBinaryValue.toString());
                }
                // The marker takes the value's place between the quotes: data="AAAA" becomes
                // data="#7" when the id is 7.
                mOutput.append(BINARY_DATA_MARKER).append(id);
            }
            mBinaryValue = null;
            mOutput.append(c);
            mState = STATE_TAG;
            mNameEnded = true;
        }

        private void appendBinaryValueChar(char c) {
            // The parser never sees this value, so its entity references are resolved here and the
            // stored text holds the characters instead of the references.
            if (mEntity == null) {
                if (c == '&') {
                    mEntity = new StringBuilder();
                } else {
                    mBinaryValue.append(c);
                }
            } else if (c == ';') {
                mBinaryValue.append(resolveEntity(mEntity.toString()));
                mEntity = null;
            } else {
                mEntity.append(c);
            }
        }

        private String resolveEntity(String entity) {
            switch (entity) {
                case "amp":
                    return "&";
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                default:
                    try {
                        if (entity.startsWith("#x")) {
                            return String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
                        }
                        if (entity.startsWith("#")) {
                            return String.valueOf((char) Integer.parseInt(entity.substring(1)));
                        }
                    } catch (NumberFormatException e) {
                        // Kept as written below
                    }
                    return "&" + entity + ";";
            }
        }
    }
}
