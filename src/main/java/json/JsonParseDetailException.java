/*
 * Turns a Jackson parse error into a checked exception whose message joins a location, a dotted
 * path of quoted field names and a detail text. Callers wrap the error with
 * fromProcessingException, each enclosing level adds its field through withField, and getMessage
 * renders all three.
 */
package json;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;

public final class JsonParseDetailException extends Exception {

    public final String detail;
    public final JsonLocation location;

    private PathNode path;

    public JsonParseDetailException(String detail, JsonLocation location) {
        this.detail = detail;
        this.location = location;
        this.path = null;
    }

    public static JsonParseDetailException fromProcessingException(JsonProcessingException e) {
        String raw = e.getMessage();
        // Jackson appends the location to its message; cutting at the last " at [Source" keeps
        // only the text, and a message without it is kept whole.
        int index = raw.lastIndexOf(" at [Source");
        if (index >= 0) {
            raw = raw.substring(0, index);
        }

        return new JsonParseDetailException(raw, e.getLocation());
    }

    public static void appendLocation(StringBuilder builder, JsonLocation location) {
        Object source = location.getSourceRef();
        if (source instanceof File) {
            builder.append(((File) source).getPath()).append(": ");
        }
        // Line and column are joined by a dot, giving e.g. "conf.json: 3.7" for a file source or
        // just "3.7" otherwise.
        builder.append(location.getLineNr()).append('.').append(location.getColumnNr());
    }

    public JsonParseDetailException withField(String field) {
        // Prepends, so the last field added becomes the head: withField("b") then withField("a")
        // prints "a"."b".
        this.path = new PathNode('"' + field + '"', this.path);
        return this;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        appendLocation(sb, this.location);
        sb.append(": ");

        if (this.path != null) {
            PathNode path = this.path;
            sb.append(path.name);

            while ((path = path.next) != null) {
                sb.append('.').append(path.name);
            }
            sb.append(": ");
        }

        sb.append(this.detail);
        return sb.toString();
    }


    public static final class PathNode {

        public final String name;
        public final PathNode next;

        public PathNode(String name, PathNode next) {
            this.name = name;
            this.next = next;
        }
    }
}
