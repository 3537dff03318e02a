package com.solrefen.primus.jce.encoding;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class Json {

    static class Pair {

        final String key;
        final Object value;

        Pair(final String key, Object value) {
            check(key);
            check(value);
            check("type", value instanceof String || value instanceof Json
                    || value instanceof Object[]);
            // copy any array, as to protect value from changes
            if (value instanceof Object[]) {
                value = ((Object[]) value).clone();
            }
            this.key = key;
            this.value = value;
        }
    }

    final Pair[] pairs;

    boolean spacing = true; // whether to insert spaces and newlines
    boolean avoidcomma = true; // whether to avoid a trailing comma
    boolean shortcut = false; // whether to open nested values on the key's line
    int indentwidth = 2; // how many spaces to indent

    Json(final Json that) {
        this(check(that).pairs); // shares the key-value-pairs
        this.spacing = that.spacing;
        this.avoidcomma = that.avoidcomma;
        this.shortcut = that.shortcut;
        this.indentwidth = that.indentwidth;
    }

    Json(final Pair[] pairs) {
        this.pairs = check(pairs);
    }

    static <T> T check(final T what) {
        check("null", what != null);
        return what;
    }

    static void check(final String msg, final boolean what) {
        if (!what) {
            throw msg == null ? new IllegalArgumentException()
                    : new IllegalArgumentException(msg);
        }
    }

    public static Json valueOf(final String json) throws BufferUnderflowException,
            ParseException {
        if (json == null) {
            return null;
        }
        try {
            return parseJson(CharBuffer.wrap(normalize(protectescapedquotes(json))));
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw (ParseException) new ParseException(e.toString(), json.length())
                    .initCause(e);
        }
    }

    static Json parseJson(final CharBuffer src) throws BufferUnderflowException,
            ParseException {
        check(src);
        expect('{', src);
        List<Pair> pairs = new LinkedList<Pair>();
        while (src.get(src.position()) != '}') {
            pairs.add(parseJsonKeyValuePair(src));
        }
        expect('}', src);
        return new Json(pairs.toArray(new Pair[0]));
    }

    static Object[] parseJsonArray(final CharBuffer src)
            throws BufferUnderflowException, ParseException {
        check(src);
        expect('[', src);
        List<Object> values = new LinkedList<Object>();
        while (src.get(src.position()) != ']') {
            values.add(parseJsonValue(src));
        }
        expect(']', src);
        return values.toArray(new Object[0]);
    }

    static Pair parseJsonKeyValuePair(final CharBuffer src)
            throws BufferUnderflowException, ParseException {
        check(src);
        String key = unprotectescapedquotes(fetchstring(src)); // key
        assert key != null;
        expect(':', src); // colon
        Object value = parseJsonValue(src); // value
        return new Pair(key, value);
    }

    static Object parseJsonValue(final CharBuffer src)
            throws BufferUnderflowException, ParseException {
        check(src);
        char c = src.get(src.position());
        final Object value;
        if (c == '{') { // {...}
            value = parseJson(src);
            assert value != null;
        } else if (c == '[') { // [...]
            value = parseJsonArray(src);
            assert value != null;
        } else { // "aa" aa
            value = unprotectescapedquotes(fetchstring(src));
            assert value != null;
        }
        if (src.hasRemaining() && src.get(src.position()) == ',') {
            expect(',', src);
        }
        return value;
    }

    static void expect(final char what, final CharBuffer src)
            throws ParseException {
        check(src);
        int position = src.position();
        char c = src.get();
        if (c != what) {
            throw new ParseException("expected '" + what + "' [instead of '"
                    + c + "']", position);
        }
    }

    static String fetchstring(final CharBuffer src) throws ParseException {
        check(src);
        if (src.get(src.position()) == '"') {
            return fetchquotedstring(src);
        } else {
            return fetchunquotedstring(src);
        }
    }

    static String fetchquotedstring(final CharBuffer src) throws ParseException {
        check(src);
        expect('"', src);
        int len = find('"', src.slice());
        String s = src.subSequence(0, len).toString();
        src.position(src.position() + len);
        expect('"', src);
        return s;
    }

    static String fetchunquotedstring(final CharBuffer src)
            throws ParseException {
        check(src);
        int len = min(findeasy(':', src.slice()), findeasy(',', src.slice()),
                findeasy('}', src.slice()), findeasy(']', src.slice()));
        if (len == -1) {
            throw new ParseException("no end of unquoted string found", src
                    .position());
        }
        String s = src.subSequence(0, len).toString();
        src.position(src.position() + len);
        return s;
    }

    static int find(final char what, final CharBuffer cb)
            throws ParseException {
        CharBuffer cc = check(cb).duplicate();
        int position;
        do {
            position = cc.position();
        } while (!(cc.get() == what));
        return position;
    }

    static int findeasy(final char what, final CharBuffer cb) {
        try {
            return find(what, cb);
        } catch (BufferUnderflowException e) {
            return -1;
        } catch (ParseException e) {
            return -1;
        }
    }

    // smallest of the arguments, ignoring -1 (not found)
    static int min(int x, int y, int z, int t) {
        int m = -1;
        m = (m == -1 || (x != -1 && x < m)) ? x : m;
        m = (m == -1 || (y != -1 && y < m)) ? y : m;
        m = (m == -1 || (z != -1 && z < m)) ? z : m;
        m = (m == -1 || (t != -1 && t < m)) ? t : m;
        return m;
    }

    static String normalize(String json) {
        if (json == null) {
            return null;
        }
        CharBuffer src = CharBuffer.wrap(json).asReadOnlyBuffer();
        CharBuffer dst = CharBuffer.allocate(src.length());
        boolean instring = false;
        while (src.hasRemaining()) {
            char c = src.get();
            if (!instring) {
                if (c == '"') {
                    instring = toggle(instring);
                } else {
                    if (iswhitespace(c)) {
                        continue;
                    }
                }
            } else if (c == '"') {
                instring = toggle(instring);
            }
            dst.put(c);
        }
        return dst.flip().toString();
    }

    static String protectescapedquotes(final String s) {
        // protect escaped quotes by transforming them to the unit separator
        return changeescaped(s, '"', '\u001f');
    }

    static String unprotectescapedquotes(final String s) {
        // unprotect the escaped quotes by backtransforming them
        return changeescaped(s, '\u001f', '"');
    }

    static String changeescaped(final String s, final char from, final char to) {
        if (s == null) {
            return null;
        }
        CharBuffer src = CharBuffer.wrap(s).asReadOnlyBuffer();
        CharBuffer dst = CharBuffer.allocate(src.length());
        boolean lastwasescape = false;
        while (src.hasRemaining()) {
            char c = src.get();
            if (lastwasescape) {
                lastwasescape = toggle(lastwasescape);
                // leave any escape-sequence other than the one of 'from'
                if (c == from) {
                    c = to;
                }
            } else if (c == '\\') {
                lastwasescape = toggle(lastwasescape);
            }
            dst.put(c);
        }
        return dst.flip().toString();
    }

    public static String processescaped(final String s) {
        // transforms sequences like '\n' into a newline
        if (s == null) {
            return null;
        }
        CharBuffer src = CharBuffer.wrap(s).asReadOnlyBuffer();
        CharBuffer dst = CharBuffer.allocate(src.length());
        boolean lastwasescape = false;
        while (src.hasRemaining()) {
            char c = src.get();
            if (lastwasescape) {
                lastwasescape = toggle(lastwasescape);
                c = processescaped(c);
            } else if (c == '\\') {
                lastwasescape = toggle(lastwasescape);
                continue;
            }
            dst.put(c);
        }
        return dst.flip().toString();
    }

    static boolean toggle(final boolean b) {
        return !b;
    }

    static boolean iswhitespace(final char c) {
        switch (c) {
            case ' ':
            case '\n':
            case '\f':
            case '\r':
            case '\t':
            case '\u000B':
                return true;
            default:
                return false;
        }
    }

    static char processescaped(final char c) {
        switch (c) {
            case 'a':
                return '\07';
            case 'b':
                return '\010';
            case 'e':
                return '\033';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case 'v':
                return '\013';
            case '0':
                return '\00';
            case '\n':
                return ' ';
            default:
                return c;
        }
    }

    public Object find(final String what) {
        return find(what, false);
    }

    public String findString(final String what) {
        Object o = find(what);
        return o == null ? null : String.valueOf(o);
    }

    public Object finddeep(final String what) {
        return find(what, true);
    }

    public String finddeepString(final String what) {
        Object o = finddeep(what);
        return o == null ? null : String.valueOf(o);
    }

    Object find(final String what, final boolean deep) {
        for (Pair pair : pairs) {
            assert pair != null;
            assert pair.key != null;
            if (pair.key.equals(what)) {
                return pair.value;
            }
            if (deep) {
                if (pair.value instanceof Json) {
                    Object deepvalue = ((Json) pair.value).find(what, deep);
                    if (deepvalue != null) {
                        return deepvalue;
                    }
                } else if (pair.value instanceof Object[]) {
                    for (Object value : (Object[]) pair.value) {
                        if (value instanceof Json) {
                            Object deepvalue = ((Json) value).find(what, deep);
                            if (deepvalue != null) {
                                return deepvalue;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Json from(final Object... args) { // alternating keys and values
        if (args == null) {
            return null;
        }
        int l = args.length;
        if (l % 2 != 0) { // odd number?
            throw new IllegalArgumentException("uneven number of arguments");
        }
        Pair[] pairs = new Pair[l / 2];
        for (int i = 0; i < l; i += 2) {
            Object k = args[i];
            Object v = args[i + 1];
            if (k == null) {
                throw new IllegalArgumentException("key can't be null");
            }
            if (v == null) {
                throw new IllegalArgumentException("value can't be null");
            }
            if (!(k instanceof String)) { // key is String?
                throw new IllegalArgumentException(
                        "key must be a string, not a "
                                + k.getClass().getName());
            }
            if (!((v instanceof String) || (v instanceof Json) || (v instanceof Object[]))) { // value is String, Json or array
                throw new IllegalArgumentException(
                        "value must be a string or a Json or an array of them, not a "
                                + v.getClass().getName());
            }
            if (v instanceof Object[]) {
                v = ((Object[]) v).clone(); // note that this copy is only one-level deep
                for (Object vv : (Object[]) v) {
                    if (vv == null) {
                        throw new IllegalArgumentException(
                                "nested value can't be null");
                    }
                    if (vv instanceof Object[]) {
                        throw new IllegalArgumentException(
                                "nested value can't be nested");
                    }
                    if (!((vv instanceof String) || (vv instanceof Json))) { // value is String or Json
                        throw new IllegalArgumentException(
                                "nested value must be a string or a Json, not a "
                                        + vv.getClass().getName());
                    }
                }
            }
            pairs[i / 2] = new Pair((String) k, v);
        }
        return new Json(pairs);
    }

    public String toString(final boolean spacing) {
        Json j = new Json(this);
        j.spacing = spacing; // switch spacing in this copy
        return j.toString();
    }

    StringBuilder toStringJson(final Json json, final StringBuilder sb, final int level, final boolean dontindent) {
        check(json);
        check(sb);
        indent(sb, dontindent ? 0 : level); // avoid double indentation
        sb.append("{");
        newline(sb);
        for (int i = 0; i < json.pairs.length; i++) {
            toStringJsonKeyValuePair(json.pairs[i], sb, level + 1);
            if ((!avoidcomma) || (i < json.pairs.length - 1)) {
                sb.append(",");
            }
            newline(sb);
        }
        indent(sb, level);
        sb.append("}");
        return sb;
    }

    StringBuilder toStringJsonArray(final Object[] values, final StringBuilder sb, final int level, final boolean dontindent) {
        check(values);
        check(sb);
        indent(sb, dontindent ? 0 : level); // avoid double indentation
        sb.append("[");
        newline(sb);
        for (int i = 0; i < values.length; i++) {
            toStringJsonValue(values[i], sb, level + 1);
            if ((!avoidcomma) || (i < values.length - 1)) {
                sb.append(",");
            }
            newline(sb);
        }
        indent(sb, level);
        sb.append("]");
        return sb;
    }

    StringBuilder toStringJsonKeyValuePair(final Pair pair, final StringBuilder sb, final int level) {
        check(pair);
        check(sb);
        indent(sb, level);
        toStringKey(pair.key, sb);
        sb.append(":");
        if (pair.value instanceof Json) {
            if (shortcut) {
                space(sb);
            } else {
                newline(sb);
            }
            toStringJson((Json) pair.value, sb, level, shortcut);
        } else if (pair.value instanceof Object[]) {
            if (shortcut) {
                space(sb);
            } else {
                newline(sb);
            }
            toStringJsonArray((Object[]) pair.value, sb, level, shortcut);
        } else { // plain string value
            space(sb);
            toStringValue(String.valueOf(pair.value), sb);
        }
        return sb;
    }

    StringBuilder toStringJsonValue(final Object value, final StringBuilder sb, final int level) {
        check(value);
        check(sb);
        if (value instanceof Json) {
            toStringJson((Json) value, sb, level, false);
        } else if (value instanceof Object[]) {
            toStringJsonArray((Object[]) value, sb, level, false);
        } else { // plain string value
            indent(sb, level);
            toStringValue(String.valueOf(value), sb);
        }
        return sb;
    }

    StringBuilder indent(final StringBuilder sb, final int level) {
        return spaces(level * indentwidth, sb);
    }

    StringBuilder spaces(final int n, final StringBuilder sb) {
        for (int i = n; i > 0; i--) {
            space(sb);
        }
        return sb;
    }

    StringBuilder space(final StringBuilder sb) {
        return spacing ? check(sb).append(" ") : sb;
    }

    StringBuilder newline(final StringBuilder sb) {
        return spacing ? check(sb).append("\n") : sb;
    }

    @Override
    public String toString() {
        return newline(toStringJson(this, new StringBuilder(), 0, false))
                .toString(); // ...with additional newline
    }

    StringBuilder toStringKey(final String s, final StringBuilder sb) {
        return toStringQuoted(s, sb);
    }

    StringBuilder toStringValue(final String s, final StringBuilder sb) {
        return toStringQuoted(s, sb);
    }

    StringBuilder toStringQuoted(final String s, final StringBuilder sb) {
        check(sb);
        sb.append("\"").append(s != null ? s : "").append("\"");
        return sb;
    }

    static final String sample = "{\n"
            + "  \"schema_version\": \"1.0.0\",\n" + "  \"header\":\n"
            + "  {\n"
            + "    \"kid\": \"<key identifier of the KEK>\",\n"
            + "    \"alg\": \"dir\",\n"
            + "    \"enc\": \"CKM_RSA_AES_KEY_WRAP\"\n" + "  },\n"
            + "  \"ciphertext\":\"BASE64URL(<ciphertext contents>)\",\n"
            + "  \"generator\": \"BYOK tool name and version; source HSM name and firmware version\"\n"
            + "}\n";

    static final String sample2 = "{\n"
            + "    \"ParametersValidTo\": 1568290320.0,\n"
            + "    \"PublicKey\": \"public key base64 encoded data\",\n"
            + "    \"KeyId\": \"arn:aws:kms:us-west-2:111122223333:key/1234abcd-12ab-34cd-56ef-1234567890ab\",\n"
            + "    \"ImportToken\": \"import token base64 encoded data\"\n"
            + "}\n";

    static final String sample3 = "{\n" +
            "  \"tasks\": [\n" +
            "    {\n" +
            "      \"detailLevel\": \"level6\",\n" +
            "      \"id\": \"d82595e7-ac81-4676-9488-fb4d03fa2483\",\n" +
            "      \"approvalToBeSigned\": \"1AAAADsABAABAAAAAhAWAFRTQl9UVVRPUklBTF8zLUNPTVBMRVgAAFQQOAA0AAAAVxAPAEJpdGNvaW5QYXlsb2FkCgAHAQgAjhnzXgAAAAACEA0AdGltZXN0YW1wLWtleQAAAFYQWQAwVzAMBggqhkjOPQQDAgUAA0cAMEQCICHcoxMP67+2WD5HUy9ElATmsUgc+dRTX/3Rbr+r2XpAAiAIf9XO10EuJ+XM/ZgHXdL78QPUsY2+cqSLvu9OgVGcIAAAAFcQDwBCaXRjb2luUGF5bG9hZAoA\",\n" +
            "      \"payload\": \"Qml0Y29pblBheWxvYWQK\",\n" +
            "      \"payloadType\": \"UNSPECIFIED\",\n" +
            "      \"metaData\": null,\n" +
            "      \"metaDataSignature\": null,\n" +
            "      \"requestBase64\": \"eyJzaWduUmVxdWVzdCI6eyJwYXlsb2FkIjoiUW1sMFkyOXBibEJoZVd4dllXUUsiLCJwYXlsb2FkVHlwZSI6IlVOU1BFQ0lGSUVEIiwic2lnbktleU5hbWUiOiJUU0JfVFVUT1JJQUxfMy1DT01QTEVYIiwibWV0YURhdGEiOm51bGwsIm1ldGFEYXRhU2lnbmF0dXJlIjpudWxsLCJzaWduYXR1cmVBbGdvcml0aG0iOiJTSEEyNTZfV0lUSF9FQ0RTQSJ9LCJyZXF1ZXN0U2lnbmF0dXJlIjpudWxsfQ==\",\n" +
            "      \"signedSignRequest\": {\n" +
            "        \"signRequest\": {\n" +
            "          \"payload\": \"Qml0Y29pblBheWxvYWQK\",\n" +
            "          \"payloadType\": \"UNSPECIFIED\",\n" +
            "          \"signKeyName\": \"TSB_TUTORIAL_3-COMPLEX\",\n" +
            "          \"metaData\": null,\n" +
            "          \"metaDataSignature\": null,\n" +
            "          \"signatureAlgorithm\": \"SHA256_WITH_ECDSA\"\n" +
            "        },\n" +
            "        \"requestSignature\": null\n" +
            "      },\n" +
            "      \"signedModifyKeyRequest\": null,\n" +
            "      \"signedBlockKeyRequest\": null,\n" +
            "      \"signedUnblockKeyRequest\": null,\n" +
            "      \"signedDecryptRequest\": null,\n" +
            "      \"signedUnwrapKeyRequest\": null,\n" +
            "      \"timestamp\": \"NAAAAFcQDwBCaXRjb2luUGF5bG9hZAoABwEIAI4Z814AAAAAAhANAHRpbWVzdGFtcC1rZXkAAAA=\",\n" +
            "      \"timestampSignature\": \"MEQCICHcoxMP67+2WD5HUy9ElATmsUgc+dRTX/3Rbr+r2XpAAiAIf9XO10EuJ+XM/ZgHXdL78QPUsY2+cqSLvu9OgVGcIA==\",\n" +
            "      \"timestampSignatureAlgorithm\": \"SHA256_WITH_ECDSA\",\n" +
            "      \"timestampSignatureWithAlgorithm\": \"MEkwDAYIKoZIzj0EAwIFAAM5ADQAAABXEA8AQml0Y29pblBheWxvYWQKAAcBCACOGfNeAAAAAAIQDQB0aW1lc3RhbXAta2V5AAAA\",\n" +
            "      \"keyAttributes\": \"<private_key creation=\\\"generated\\\">\\n\\t<label>TSB_TUTORIAL_3-COMPLEX</label>\\n\\t<create_time>2020-06-24T09:13:21Z</create_time>\\n\\t<attest_time>2020-06-24T09:19:40Z</attest_time>\\n\\t<algorithm>EC</algorithm>\\n\\t<algorithm_oid>1.2.840.10045.2.1</algorithm_oid>\\n\\t<curve_oid>1.3.132.0.10</curve_oid>\\n\\t<public_key>MIIBMzCB7AYHKoZIzj0CATCB4AIBATAsBgcqhkjOPQEBAiEA/////////////////////////////////////v///C8wRAQgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAEIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABPHuto+RofRffDvqWANNv9XAnPZzv2QgCl3A7tKhmn1A8GyOrjDe7dNaGup/m3TDU1gKtmp2f5kUnHZvmQ/LbG4=</public_key>\\n\\t<address_truncated format=\\\"BTC\\\">EBB19FACCDD1195A0B1D0B411A37240AE9B8300A</address_truncated>\\n\\t<attributes>\\n\\t\\t<decrypt>false</decrypt>\\n\\t\\t<sign>true</sign>\\n\\t\\t<unwrap>false</unwrap>\\n\\t\\t<derive>false</derive>\\n\\t\\t<sensitive>true</sensitive>\\n\\t\\t<always_sensitive>true</always_sensitive>\\n\\t\\t<extractable>false</extractable>\\n\\t\\t<never_extractable>true</never_extractable>\\n\\t\\t<modifiable>false</modifiable>\\n\\t\\t<copyable>true</copyable>\\n\\t\\t<destroyable>true</destroyable>\\n\\t</attributes>\\n\\t<policy>\\n\\t\\t<key_status>\\n\\t\\t\\t<blocked>false</blocked>\\n\\t\\t</key_status>\\n\\t\\t<rule_use>\\n\\t\\t\\t<token name=\\\"Token1\\\">\\n\\t\\t\\t\\t<timelock>0</timelock>\\n\\t\\t\\t\\t<timeout>3600</timeout>\\n\\t\\t\\t\\t<group name=\\\"FinanceOfficers\\\">\\n\\t\\t\\t\\t\\t<quorum>1</quorum>\\n\\t\\t\\t\\t\\t<approval type=\\\"public_key\\\" name=\\\"FinanceOfficer2\\\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEB1WLdBR5T3Yan52cu9xKI0LMETjeuKC65r+15nadtJoT2EFPnRuJZ5EOMz6fRzf3ExLI3+jO4jReHj7/tiZOMg==</approval>\\n\\t\\t\\t\\t\\t<approval type=\\\"public_key\\\" name=\\\"FinanceOfficer1\\\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpXT7B3PyhPLT3vzVz1jWe6t5NmkAA3A+oz7LwPuxvBrEX3KJrRUxyDyw7qAaXSDRZwH5P8tQ1C1FzhT0hMMK+Q==</approval>\\n\\t\\t\\t\\t</group>\\n\\t\\t\\t\\t<group name=\\\"RiskOfficers\\\">\\n\\t\\t\\t\\t\\t<quorum>1</quorum>\\n\\t\\t\\t\\t\\t<approval type=\\\"public_key\\\" name=\\\"RiskOfficer1\\\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEiaQJpi5o4xBwp7m7UYRN32+RQDZxM6iVVWnCWiXJJCb5ynID73I8TIegiyRzk0yNNCkuPWaChVqfAESNNV6fQg==</approval>\\n\\t\\t\\t\\t\\t<approval type=\\\"public_key\\\" name=\\\"RiskOfficer2\\\">MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpeeOY7L02jwxJi+z40BMKjD2xf7md8wRQSna3JvfYYPUejRtxDX0tRQWmg9r0PEj6h4aenNAoo+2pXiKRdsInA==</approval>\\n\\t\\t\\t\\t</group>\\n\\t\\t\\t</token>\\n\\t\\t</rule_use>\\n\\t\\t<rule_block>\\n\\t\\t\\t<token name=\\\"Token1\\\">\\n\\t\\t\\t\\t<timelock>0</timelock>\\n\\t\\t\\t\\t<timeout>0</timeout>\\n\\t\\t\\t</token>\\n\\t\\t</rule_block>\\n\\t\\t<rule_unblock>\\n\\t\\t\\t<token name=\\\"Token1\\\">\\n\\t\\t\\t\\t<timelock>0</timelock>\\n\\t\\t\\t\\t<timeout>0</timeout>\\n\\t\\t\\t</token>\\n\\t\\t</rule_unblock>\\n\\t\\t<rule_modify>\\n\\t\\t\\t<token name=\\\"Token1\\\">\\n\\t\\t\\t\\t<timelock>0</timelock>\\n\\t\\t\\t\\t<timeout>0</timeout>\\n\\t\\t\\t</token>\\n\\t\\t</rule_modify>\\n\\t</policy>\\n</private_key>\\n\\n\\u0000\",\n" +
            "      \"keyAttributesSignature\": \"kewFymgirCn2HMrzZudP66B7WMPtUtRuizbjjRGzyDv0eoZLG7ZeafCjO689vAw6beIVmYmQDxUPi7/5qFP6KWEzx+mUyvXYZuL6pz1IkYiGHiaDX28JxDZOkSTd9gEGnJM9cufdp8OdEtuU3+aotN2ajXNL2w0TNiqBVy0+qEjGfhRsdWNJtXnUqL4bmOF6fyAZqs4ugE7uhgAHBm6O//8k8G4WXCcouCQgjCrjbo5jdtsW8ggY2otmVDi0LzQd9fuQNW5/MC0Hc9DpIQW9dltVJaJVwnW5zj9pn4axNqkhi314yskMgO3LhDNH7o1vzEcQiOAH5SV4Fr5VOA27Ew==\",\n" +
            "      \"requestStatus\": {\n" +
            "        \"id\": \"da5af61c-2842-4ab7-af57-aa4e907f0f73\",\n" +
            "        \"status\": \"PENDING\",\n" +
            "        \"executionTime\": null,\n" +
            "        \"approvedBy\": [\n" +
            "          \"MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpXT7B3PyhPLT3vzVz1jWe6t5NmkAA3A+oz7LwPuxvBrEX3KJrRUxyDyw7qAaXSDRZwH5P8tQ1C1FzhT0hMMK+Q==\"\n" +
            "        ],\n" +
            "        \"notYetApprovedBy\": [\n" +
            "          \"MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEiaQJpi5o4xBwp7m7UYRN32+RQDZxM6iVVWnCWiXJJCb5ynID73I8TIegiyRzk0yNNCkuPWaChVqfAESNNV6fQg==\",\n" +
            "          \"MFYwEAYHKoZIzj0CAQYFK4EEAAoDQgAEpeeOY7L02jwxJi+z40BMKjD2xf7md8wRQSna3JvfYYPUejRtxDX0tRQWmg9r0PEj6h4aenNAoo+2pXiKRdsInA==\"\n" +
            "        ],\n" +
            "        \"rejectedBy\": [],\n" +
            "        \"result\": null\n" +
            "      }\n" +
            "    }\n" +
            "  ]\n" +
            "}\n";

    static void test() throws Exception {
        System.out.println(Json.valueOf(sample));
        System.out.println(Json.valueOf(sample).toString(false));
        assert Json.valueOf(sample).toString(false).equals(Json.normalize(sample));
        assert Json.valueOf(sample).find("ciphertext") != null;
        assert Json.valueOf(sample).find("enc") == null;
        assert Json.valueOf(sample).finddeep("enc") != null;
    }

    static void test2() throws Exception {
        System.out.println(Json.valueOf(sample2));
    }

    static void test3() throws Exception {
        System.out.println(Json.valueOf(sample3));
        // null is printed as "null"
        assert Json.valueOf(sample3).toString(false).replace("\"null\"", "null").equals(Json.normalize(sample3));
        assert Json.valueOf(sample3).finddeep("approvalToBeSigned") != null;
        assert Json.valueOf(sample3).finddeep("approvalToBeSigned").equals("1AAAADsABAABAAAAAhAWAFRTQl9UVVRPUklBTF8zLUNPTVBMRVgAAFQQOAA0AAAAVxAPAEJpdGNvaW5QYXlsb2FkCgAHAQgAjhnzXgAAAAACEA0AdGltZXN0YW1wLWtleQAAAFYQWQAwVzAMBggqhkjOPQQDAgUAA0cAMEQCICHcoxMP67+2WD5HUy9ElATmsUgc+dRTX/3Rbr+r2XpAAiAIf9XO10EuJ+XM/ZgHXdL78QPUsY2+cqSLvu9OgVGcIAAAAFcQDwBCaXRjb2luUGF5bG9hZAoA");
        assert Json.valueOf(sample3).finddeep("approvalNotToBeSigned") == null;
        System.out.println(Json.valueOf(sample3).finddeepString("keyAttributes"));
        System.out.println(Json.processescaped(Json.valueOf(sample3).finddeepString("keyAttributes")));
    }
}
