/*
 * Converts between the scalar animation Document and compact UTF-8 JSON, validating strictly in
 * both directions. Decoding caps the input at MAX_BYTES and decodes UTF-8 with errors reported. A
 * private recursive-descent Parser then builds maps, lists, strings, Booleans, nulls and raw
 * Numeric tokens, and decodeParsed checks exact field sets, types, version 1.0 and count limits
 * before building the AnimationV1 objects. Decode failures surface as CodecException with a path
 * such as $.tracks[2].keys[0].timeMs and a short code. Encoding writes fields in a fixed order,
 * with resources, tracks and cues sorted, and contentHash digests those bytes with SHA-256.
 */
package com.velvelia.miaokatzecore.api.animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Strict compact codec for the scalar animation format; unsupported schema versions are rejected rather than silently dropped. */
public final class StrictJsonCodec {

    /**
     * Caps both raw input and encoded output at 2 MiB, which is 2,097,152 bytes.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * The root is depth 0 and each container level adds one, so a value at depth 33 is rejected.
     */
    public static final int MAX_DEPTH = 32;
    /**
     * Counts UTF-16 chars after unescaping, so a string of 513 decoded chars fails.
     */
    public static final int MAX_STRING = 512;
    /**
     * A numeric token fails as soon as its run reaches 33 characters.
     */
    public static final int MAX_NUMBER = 32;
    /**
     * Counted across one whole parse: each object, array, string, literal and number counts once.
     */
    public static final int MAX_VALUES = 256 * 1024;
    public static final String FORMAT = "core.animation.scalar";

    private StrictJsonCodec() {
    }

    /** Strict-codec failure. Path and message are length-bounded. */
    public static final class CodecException extends IllegalArgumentException {
        public final String path;
        public final String code;

        CodecException(String path, String code, String reason) {
            // The message reads "path [code] reason", with the path cut to 512 chars and the
            // reason to 256.
            super(StrictJsonCodec.bounded(path, 512) + " [" + code + "] "
                    + StrictJsonCodec.bounded(reason, 256));
            this.path = StrictJsonCodec.bounded(path, 512);
            this.code = code;
        }
    }

    /**
     * A 600-char value with max 512 becomes its first 512 chars followed by "...".
     */
    private static String bounded(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max) + "...";
    }

    static CodecException error(String path, String code, String reason) {
        return new CodecException(path, code, reason);
    }

    public static AnimationV1.Document decode(InputStream stream) throws IOException {
        return decode(readBounded(stream));
    }

    /**
     * Reads in 8 KiB chunks, each asking for at most one byte beyond the remaining allowance. An
     * input of exactly MAX_BYTES therefore completes, while a longer one is caught without reading
     * far past the limit.
     */
    static byte[] readBounded(InputStream stream) throws IOException {
        if (stream == null) {
            throw error("$", "BYTE_LIMIT", "missing input");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 << 10);
        byte[] buffer = new byte[8 << 10];
        int total = 0;
        while (true) {
            // With total at MAX_BYTES - 100, limit is min(8192, 101) = 101, so a stream holding
            // more than 100 further bytes pushes total over the cap.
            int limit = Math.min(buffer.length, MAX_BYTES - total + 1);
            int read = stream.read(buffer, 0, limit);
            if (read == -1) {
                return out.toByteArray();
            }
            // limit is always at least 1 here, so a 0 return means no progress; failing avoids an
            // endless loop.
            if (read == 0) {
                throw new IOException("input stream made no progress");
            }
            total += read;
            if (total > MAX_BYTES) {
                throw error("$", "BYTE_LIMIT", "oversized input");
            }
            out.write(buffer, 0, read);
        }
    }

    public static AnimationV1.Document decode(byte[] bytes) {
        return decodeParsed(parse(bytes));
    }

    static Object parse(byte[] bytes) {
        // Repeats the size check because the byte-array overload can be called directly, without
        // readBounded.
        if (bytes == null || bytes.length > MAX_BYTES) {
            throw error("$", "BYTE_LIMIT", "missing or oversized input");
        }
        String source;
        try {
            // REPORT turns malformed or unmappable sequences into a CharacterCodingException,
            // mapped to the UTF8 code, instead of replacement characters.
            source = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
                    .toString();
        } catch (CharacterCodingException ex) {
            throw error("$", "UTF8", "malformed UTF-8");
        }
        // The Parser works on the decoded UTF-16 string, so its positions and length limits count
        // chars, not bytes.
        return new Parser(source).parse();
    }

    static AnimationV1.Document decodeParsed(Object decoded) {
        // The root must be an object with exactly these eight fields, none extra and none missing.
        Map<String, Object> root = object(decoded, "$");
        fields(root, "$", "format", "schemaVersion", "id", "durationMs", "seed", "resources",
                "tracks", "cues");
        if (!FORMAT.equals(string(root.get("format"), "$.format"))) {
            throw error("$.format", "FORMAT", "not the V0 scalar format");
        }
        Map<String, Object> version = object(root.get("schemaVersion"), "$.schemaVersion");
        fields(version, "$.schemaVersion", "major", "minor");
        // Only version 1.0 is accepted; any other major or minor fails with its own code.
        if (integer(version.get("major"), "$.schemaVersion.major") != 1L) {
            throw error("$.schemaVersion.major", "MAJOR", "unsupported major");
        }
        long minor = integer(version.get("minor"), "$.schemaVersion.minor");
        if (minor != 0L) {
            throw error("$.schemaVersion.minor", "MINOR",
                    "unsupported minor; no silent feature loss");
        }

        // Insertion order follows the input, and a false return from add marks a duplicate under
        // ResourceId's equality.
        Set<ResourceId> resources = new LinkedHashSet<ResourceId>();
        List<Object> rs = array(root.get("resources"), "$.resources", AnimationV1.MAX_RESOURCES);
        for (int i = 0; i < rs.size(); i++) {
            String path = "$.resources[" + i + "]";
            ResourceId resource = resource(string(rs.get(i), path), path);
            if (!resources.add(resource)) {
                throw error(path, "DUPLICATE_RESOURCE", "duplicate identity");
            }
        }

        List<AnimationV1.Track> tracks = new ArrayList<AnimationV1.Track>();
        List<Object> ts = array(root.get("tracks"), "$.tracks", AnimationV1.MAX_TRACKS);
        // A running key count across all tracks, checked after each track, so the cap applies to
        // the sum even when every track is within its own limit.
        int total = 0;
        for (int i = 0; i < ts.size(); i++) {
            String p = "$.tracks[" + i + "]";
            Map<String, Object> t = object(ts.get(i), p);
            fields(t, p, "id", "targetId", "property", "keys");
            AnimationV1.Property property =
                    enumeration(AnimationV1.Property.class, t.get("property"), p + ".property");
            List<Object> ks = array(t.get("keys"), p + ".keys", AnimationV1.MAX_KEYS_PER_TRACK);
            total += ks.size();
            if (total > AnimationV1.MAX_KEYS) {
                throw error(p + ".keys", "TOTAL_KEYS", "too many keys");
            }
            List<AnimationV1.Key> keys = new ArrayList<AnimationV1.Key>();
            for (int k = 0; k < ks.size(); k++) {
                String q = p + ".keys[" + k + "]";
                Map<String, Object> key = object(ks.get(k), q);
                fields(key, q, "timeMs", "value", "interpolation");
                // Field readers throw CodecException, which must pass through unchanged; other
                // IllegalArgumentExceptions from the Key constructor are rewrapped with this key's
                // path and code KEY.
                try {
                    keys.add(new AnimationV1.Key(
                            integer(key.get("timeMs"), q + ".timeMs"),
                            decimal(key.get("value"), q + ".value"),
                            enumeration(AnimationV1.Interpolation.class,
                                    key.get("interpolation"), q + ".interpolation")));
                } catch (CodecException ex) {
                    throw ex;
                } catch (IllegalArgumentException ex) {
                    throw error(q, "KEY", ex.getMessage());
                }
            }
            try {
                tracks.add(new AnimationV1.Track(string(t.get("id"), p + ".id"),
                        string(t.get("targetId"), p + ".targetId"), property, keys));
            } catch (CodecException ex) {
                throw ex;
            } catch (IllegalArgumentException ex) {
                throw error(p, "TRACK", ex.getMessage());
            }
        }

        List<AnimationV1.Cue> cues = new ArrayList<AnimationV1.Cue>();
        List<Object> cs = array(root.get("cues"), "$.cues", AnimationV1.MAX_CUES);
        for (int i = 0; i < cs.size(); i++) {
            String p = "$.cues[" + i + "]";
            Map<String, Object> cue = object(cs.get(i), p);
            fields(cue, p, "id", "timeMs", "kind", "latePolicy", "validForMs", "resource");
            // fields() has already required the resource key, so a null here means an explicit
            // JSON null, carried as a cue without a resource.
            ResourceId resource = cue.get("resource") == null ? null
                    : resource(string(cue.get("resource"), p + ".resource"), p + ".resource");
            try {
                cues.add(new AnimationV1.Cue(string(cue.get("id"), p + ".id"),
                        integer(cue.get("timeMs"), p + ".timeMs"),
                        enumeration(AnimationV1.CueKind.class, cue.get("kind"), p + ".kind"),
                        enumeration(AnimationV1.LatePolicy.class, cue.get("latePolicy"),
                                p + ".latePolicy"),
                        integer(cue.get("validForMs"), p + ".validForMs"), resource));
            } catch (CodecException ex) {
                throw ex;
            } catch (IllegalArgumentException ex) {
                throw error(p, "CUE", ex.getMessage());
            }
        }
        try {
            return new AnimationV1.Document(string(root.get("id"), "$.id"),
                    0, integer(root.get("durationMs"), "$.durationMs"),
                    integer(root.get("seed"), "$.seed"), tracks, cues, resources);
        } catch (CodecException ex) {
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw error("$", "DOCUMENT", ex.getMessage());
        }
    }

    /**
     * Writes a fixed field order with no whitespace. Resources are sorted by their string form and
     * tracks and cues by id, while keys keep their stored order, so iteration order of the
     * document's collections does not change the bytes.
     */
    public static byte[] encode(AnimationV1.Document document) {
        if (document == null) {
            throw new IllegalArgumentException("document");
        }
        StringBuilder out = new StringBuilder();
        out.append("{\"format\":");
        quote(out, FORMAT);
        // The version is always written as 1.0, the only one decode accepts.
        out.append(",\"schemaVersion\":{\"major\":1,\"minor\":0},\"id\":");
        quote(out, document.id);
        out.append(",\"durationMs\":").append(document.durationMs)
                .append(",\"seed\":").append(document.seed).append(",\"resources\":[");
        List<String> resources = new ArrayList<String>();
        for (ResourceId resource : document.resources) {
            resources.add(resource.toString());
        }
        Collections.sort(resources);
        for (int i = 0; i < resources.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            quote(out, resources.get(i));
        }
        out.append("],\"tracks\":[");
        List<AnimationV1.Track> tracks = new ArrayList<AnimationV1.Track>(document.tracks);
        Collections.sort(tracks, new Comparator<AnimationV1.Track>() {
            public int compare(AnimationV1.Track a, AnimationV1.Track b) {
                return a.id.compareTo(b.id);
            }
        });
        for (int i = 0; i < tracks.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            AnimationV1.Track t = tracks.get(i);
            out.append("{\"id\":");
            quote(out, t.id);
            out.append(",\"targetId\":");
            quote(out, t.targetId);
            out.append(",\"property\":");
            quote(out, t.property.name());
            out.append(",\"keys\":[");
            for (int k = 0; k < t.keys.size(); k++) {
                if (k > 0) {
                    out.append(',');
                }
                AnimationV1.Key key = t.keys.get(k);
                out.append("{\"timeMs\":").append(key.timeMs).append(",\"value\":")
                        .append(Double.toString(key.value)).append(",\"interpolation\":");
                quote(out, key.interpolation.name());
                out.append('}');
            }
            out.append("]}");
        }
        out.append("],\"cues\":[");
        List<AnimationV1.Cue> cues = new ArrayList<AnimationV1.Cue>(document.cues);
        Collections.sort(cues, new Comparator<AnimationV1.Cue>() {
            public int compare(AnimationV1.Cue a, AnimationV1.Cue b) {
                return a.id.compareTo(b.id);
            }
        });
        for (int i = 0; i < cues.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            AnimationV1.Cue c = cues.get(i);
            out.append("{\"id\":");
            quote(out, c.id);
            out.append(",\"timeMs\":").append(c.timeMs)
                    .append(",\"kind\":");
            quote(out, c.kind.name());
            out.append(",\"latePolicy\":");
            quote(out, c.latePolicy.name());
            out.append(",\"validForMs\":").append(c.validForMs)
                    .append(",\"resource\":");
            if (c.resource == null) {
                out.append("null");
            } else {
                quote(out, c.resource.toString());
            }
            out.append('}');
        }
        out.append("]}");
        // The limit is checked on the final UTF-8 size, so non-ASCII text counts by its encoded
        // bytes.
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw error("$", "BYTE_LIMIT", "canonical document exceeds portable limit");
        }
        return bytes;
    }

    /**
     * Lowercase hex SHA-256 of the canonical encoding, so documents differing only in track, cue
     * or resource order hash the same.
     */
    public static String contentHash(AnimationV1.Document document) {
        return sha256(encode(document));
    }

    static String sha256(byte[] bytes) {
        try {
            // Each byte gives two lowercase hex digits, high nibble first: 0xA7 becomes "a7",
            // giving 64 chars in all.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                out.append(Character.forDigit((b >>> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private static ResourceId resource(String text, String path) {
        try {
            return ResourceId.parse(text);
        } catch (IllegalArgumentException ex) {
            throw error(path, "RESOURCE_ID", ex.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value, String path) {
        if (!(value instanceof Map)) {
            throw error(path, "TYPE", "object required");
        }
        return (Map<String, Object>) value;
    }

    /**
     * The caller passes the per-field maximum; the Parser has already capped any array at 65536
     * elements.
     */
    static List<Object> array(Object value, String path, int max) {
        if (!(value instanceof List)) {
            throw error(path, "TYPE", "array required");
        }
        @SuppressWarnings("unchecked")
        List<Object> a = (List<Object>) value;
        if (a.size() > max) {
            throw error(path, "COUNT", "array count exceeded");
        }
        return a;
    }

    static String string(Object value, String path) {
        if (!(value instanceof String)) {
            throw error(path, "TYPE", "string required");
        }
        return (String) value;
    }

    /**
     * Unknown keys are checked first, so an object with both an extra and a missing field reports
     * the extra one. A key present with a null value counts as present.
     */
    static void fields(Map<String, Object> map, String path, String... fields) {
        Set<String> expected = new HashSet<String>(Arrays.asList(fields));
        for (String key : map.keySet()) {
            if (!expected.contains(key)) {
                throw error(path + "." + key, "UNKNOWN_FIELD", "unsupported field");
            }
        }
        for (String field : fields) {
            if (!map.containsKey(field)) {
                throw error(path + "." + field, "MISSING_FIELD", "required field");
            }
        }
    }

    /**
     * Matching is by exact, case-sensitive constant name: a non-string reports TYPE, and an
     * unknown name reports ENUM.
     */
    private static <T extends Enum<T>> T enumeration(Class<T> type, Object value, String path) {
        try {
            return Enum.valueOf(type, string(value, path));
        } catch (CodecException ex) {
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw error(path, "ENUM", "unsupported value");
        }
    }

    /**
     * Accepts only the plain integer form, so valid JSON numbers such as 1.0 or 1e3 fail with
     * INTEGER. A token outside the long range, such as 9223372036854775808, fails with
     * INTEGER_RANGE.
     */
    static long integer(Object value, String path) {
        if (!(value instanceof Numeric)) {
            throw error(path, "TYPE", "integer required");
        }
        String token = ((Numeric) value).text;
        if (!token.matches("-?(0|[1-9][0-9]*)")) {
            throw error(path, "INTEGER", "integer token required");
        }
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException ex) {
            throw error(path, "INTEGER_RANGE", "integer overflow");
        }
    }

    static double decimal(Object value, String path) {
        if (!(value instanceof Numeric)) {
            throw error(path, "TYPE", "number required");
        }
        double n = Double.parseDouble(((Numeric) value).text);
        // A grammar-valid token can still overflow: 1e999 parses to Infinity and is rejected here.
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            throw error(path, "FINITE", "non-finite number");
        }
        return n;
    }

    /**
     * Keeps a number as its raw token so that integer and decimal can apply different rules, and
     * so numbers stay distinct from strings.
     */
    private static final class Numeric {
        final String text;

        Numeric(String text) {
            this.text = text;
        }
    }

    /**
     * A single-use cursor over the text: at is the next char to read, and values counts every
     * value parsed, against MAX_VALUES.
     */
    private static final class Parser {
        final String text;
        int at;
        int values;

        Parser(String text) {
            this.text = text;
        }

        Object parse() {
            // The root is parsed at depth 0; only whitespace may follow it.
            Object value = value("$", 0);
            space();
            if (at != text.length()) {
                throw fail("$", "TRAILING", "trailing bytes");
            }
            return value;
        }

        CodecException fail(String path, String code, String reason) {
            return StrictJsonCodec.error(path, code, reason + " at character " + at);
        }

        /**
         * Skips only the four JSON whitespace chars, so any other char, including a non-breaking
         * space, is left to cause an error.
         */
        void space() {
            while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\n'
                    || text.charAt(at) == '\r' || text.charAt(at) == '\t')) {
                at++;
            }
        }

        Object value(String path, int depth) {
            space();
            // Depth and the value count are checked before anything is consumed, so an over-deep
            // or over-many value fails at its own path.
            if (depth > MAX_DEPTH) {
                throw fail(path, "DEPTH", "nesting limit");
            }
            if (++values > MAX_VALUES) {
                throw fail(path, "VALUES", "total values limit");
            }
            if (at >= text.length()) {
                throw fail(path, "EOF", "missing value");
            }
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                space();
                if (take('}')) {
                    return map;
                }
                while (true) {
                    space();
                    // Keys go through the same string reader as values, with the same escape,
                    // surrogate and length rules.
                    if (at >= text.length() || text.charAt(at) != '"') {
                        throw fail(path, "KEY", "quoted object key required");
                    }
                    String key = string(path);
                    space();
                    expect(':', path);
                    // A repeated key fails at the key's own path instead of overwriting the
                    // earlier value.
                    if (map.containsKey(key)) {
                        throw fail(path + "." + key, "DUPLICATE_KEY", "duplicate object key");
                    }
                    map.put(key, value(path + "." + key, depth + 1));
                    space();
                    if (take('}')) {
                        return map;
                    }
                    expect(',', path);
                }
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<Object>();
                space();
                if (take(']')) {
                    return list;
                }
                while (true) {
                    // The check runs before each element, so the 65537th element fails regardless
                    // of the per-field cap applied later.
                    if (list.size() >= 65536) {
                        throw fail(path, "ARRAY_LIMIT", "generic array limit");
                    }
                    list.add(value(path + "[" + list.size() + "]", depth + 1));
                    space();
                    if (take(']')) {
                        return list;
                    }
                    expect(',', path);
                }
            }
            if (c == '"') {
                return string(path);
            }
            if (c == 't') {
                literal("true", path);
                return Boolean.TRUE;
            }
            if (c == 'f') {
                literal("false", path);
                return Boolean.FALSE;
            }
            if (c == 'n') {
                literal("null", path);
                return null;
            }
            // Consumes the longest run of number-like chars, then validates the whole token: "01",
            // "1.", "+1" and ".5" fail with NUMBER. An unexpected char such as 'x' leaves an empty
            // token, which also fails with NUMBER.
            int start = at;
            while (at < text.length() && "-+0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
                // Checked per char, so an over-long run fails before the rest is scanned.
                if (at - start > MAX_NUMBER) {
                    throw fail(path, "NUMBER_LIMIT", "numeric token limit");
                }
            }
            String token = text.substring(start, at);
            if (!token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw fail(path, "NUMBER", "invalid JSON number");
            }
            return new Numeric(token);
        }

        /**
         * Checks only the prefix: for "trueX" the literal is accepted, and the X then fails as
         * trailing text or a syntax error.
         */
        void literal(String token, String path) {
            if (!text.startsWith(token, at)) {
                throw fail(path, "LITERAL", "invalid literal");
            }
            at += token.length();
        }

        boolean take(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        void expect(char c, String path) {
            if (!take(c)) {
                throw fail(path, "SYNTAX", "expected " + c);
            }
        }

        String string(String path) {
            expect('"', path);
            StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') {
                    for (int i = 0; i < out.length(); i++) {
                        char x = out.charAt(i);
                        if (Character.isHighSurrogate(x)) {
                            i++;
                            if (i >= out.length() || !Character.isLowSurrogate(out.charAt(i))) {
                                throw fail(path, "SURROGATE", "unpaired surrogate");
                            }
                        } else if (Character.isLowSurrogate(x)) {
                            throw fail(path, "SURROGATE", "unpaired surrogate");
                        }
                    }
                    return out.toString();
                }
                if (c < 0x20) {
                    throw fail(path, "CONTROL", "unescaped control character");
                }
                if (c == '\\') {
                    // A backslash as the last char of the text cannot start an escape.
                    if (at >= text.length()) {
                        throw fail(path, "ESCAPE", "incomplete escape");
                    }
                    c = text.charAt(at++);
                    switch (c) {
                        case '"':
                        case '\\':
                        // These three escapes stand for the char itself, so c is kept as read.
                        case '/':
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'u':
                            if (at + 4 > text.length()) {
                                throw fail(path, "ESCAPE", "short unicode escape");
                            }
                            int n = 0;
                            for (int k = 0; k < 4; k++) {
                                char hex = text.charAt(at++);
                                int v = hex >= '0' && hex <= '9' ? hex - '0'
                                        : hex >= 'a' && hex <= 'f' ? hex - 'a' + 10
                                        : hex >= 'A' && hex <= 'F' ? hex - 'A' + 10 : -1;
                                if (v < 0) {
                                    throw fail(path, "ESCAPE", "bad unicode escape");
                                }
                                n = (n << 4) | v;
                            }
                            c = (char) n;
                            break;
                        default:
                            throw fail(path, "ESCAPE", "unsupported escape");
                    }
                }
                out.append(c);
                if (out.length() > MAX_STRING) {
                    throw fail(path, "STRING_LIMIT", "string limit");
                }
            }
            // The text ended before a closing quote.
            throw fail(path, "EOF", "unclosed string");
        }
    }
}
