/*
 * Reads JSON text whose top level is an array, with a recursive-descent parser driven by one
 * cursor, pos, over text. parseValue looks at the next character and reads an array, an object, a
 * quoted string or a bare word. The constructor then rejects anything but whitespace after the
 * closing bracket. Nested arrays are built with the private constructor but filled by the outer
 * instance's cursor, so all parsing for one text runs inside that outer instance.
 */
package json;

import java.util.Vector;

/**
 * A JSON array parsed from text. Elements are JsonObject, JsonArray or String
 * (numbers, true and false as their text; null is left out of objects).
 */
public class JsonArray {
    private Vector items = new Vector();
    /**
     * text and pos are set only on the outermost array; nested arrays keep a null text and are
     * never parsed on their own.
     */
    private String text;
    private int pos;

    public JsonArray(String text) throws Exception {
        this.text = text;
        parseArray(this);
        skipSpace();
        if (pos != text.length()) {
            throw new Exception("JSON: text after the array at " + pos);
        }
    }

    private JsonArray() {
    }

    public int length() {
        return items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    private void parseArray(JsonArray array) throws Exception {
        expect('[');
        skipSpace();
        if (peek() == ']') {
            pos++;
            return;
        }
        // After each element, next() consumes either ',' or the closer; on anything else the loop
        // ends, pos-- steps back, and expect reports the bad character: "[1 2]" fails with "']'
        // expected at 3".
        do {
            array.items.addElement(parseValue());
            skipSpace();
        } while (next() == ',');
        pos--;
        expect(']');
    }

    private Object parseValue() throws Exception {
        skipSpace();
        char c = peek();
        if (c == '[') {
            JsonArray array = new JsonArray();
            parseArray(array);
            return array;
        }
        if (c == '{') {
            pos++;
            JsonObject object = new JsonObject();
            skipSpace();
            if (peek() == '}') {
                pos++;
                return object;
            }
            do {
                skipSpace();
                String key = parseString();
                skipSpace();
                expect(':');
                Object value = parseValue();
                // A null value leaves the key out, so JsonObject.getString returns "" for it, as
                // for a missing key.
                if (value != null) {
                    object.values.put(key, value);
                }
                skipSpace();
            } while (next() == ',');
            pos--;
            expect('}');
            return object;
        }
        if (c == '"') {
            return parseString();
        }
        int start = pos;
        // A bare word runs to a comma, a closing bracket or brace, or whitespace, with no check of
        // number or literal syntax, so any such run is kept as text.
        while (pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.length() == 0) {
            throw new Exception("JSON: value expected at " + start);
        }
        return word.equals("null") ? null : word;
    }

    private String parseString() throws Exception {
        expect('"');
        StringBuffer sb = new StringBuffer();
        char c;
        while ((c = next()) != '"') {
            if (c == '\\') {
                // Escapes other than b, f, n, r, t and u keep the escaped character itself, which
                // covers \", \\ and \/.
                c = next();
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u':
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                        break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private void skipSpace() {
        // Every character at or below ' ' counts as space, control characters included.
        while (pos < text.length() && text.charAt(pos) <= ' ') {
            pos++;
        }
    }

    private char peek() throws Exception {
        if (pos >= text.length()) {
            throw new Exception("JSON: unexpected end");
        }
        return text.charAt(pos);
    }

    private char next() throws Exception {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) throws Exception {
        if (next() != c) {
            // next() has already advanced, so pos - 1 is the index of the offending character.
            throw new Exception("JSON: '" + c + "' expected at " + (pos - 1));
        }
    }
}
