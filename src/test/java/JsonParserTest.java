import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The JSON reading and escaping that every request and reply of the app goes through. */
public class JsonParserTest {

    @Test
    public void readsNestedObjectsArraysAndEscapes() {
        Hashtable<?, ?> reply = (Hashtable<?, ?>) new JsonParser().parse(
                "{ \"boards\" : [ {\"id\":\"1\", \"body\":\"a \\\"b\\\" \\\\ \\/ \\n\\u00e9\"}, {\"id\": -12.5e3} ],"
                + " \"ok\": true, \"none\": null, \"empty\": {} }");
        Vector<?> boards = (Vector<?>) reply.get("boards");
        assertEquals(2, boards.size());
        assertEquals("a \"b\" \\ / \n\u00e9", ((Hashtable<?, ?>) boards.elementAt(0)).get("body"));
        assertEquals("-12.5e3", ((Hashtable<?, ?>) boards.elementAt(1)).get("id"));
        assertEquals(Boolean.TRUE, reply.get("ok"));
        assertEquals(null, reply.get("none"));
        assertEquals(0, ((Hashtable<?, ?>) reply.get("empty")).size());
    }

    @Test
    public void escapedTextReadsBackUnchanged() {
        String text = "say \"hi\"\\ to a/b\n\ttab\r\b\f";
        Hashtable<?, ?> parsed = (Hashtable<?, ?>) new JsonParser().parse("{\"body\":\"" + JsonParser.escape(text) + "\"}");
        assertEquals(text, parsed.get("body"));
    }

    @Test
    public void unexpectedCharacterIsRefused() {
        try {
            new JsonParser().parse("{\"status\": ok}");
            fail("parsed a bare word");
        } catch (RuntimeException expected) {
            assertEquals("Unexpected character in JSON input: o", expected.getMessage());
        }
    }
}
