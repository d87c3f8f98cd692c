/*
 * Checks Toml.parse on every construct the config files may hold, Toml.value's round trip, and
 * that malformed text throws rather than yielding partial values.
 */
package com.dorvovo.shaderscompanion.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class TomlTest {
    @Test
    void parsesTablesValuesAndCommentsInFileOrder() {
        Toml.Document doc = Toml.parse("top = 'C:\\no\\escapes'\r\n"
                + "#about the table\n[a . \"q\"]\n"
                + "\t# one\n\tn = 1_000 # trailing\n"
                + "\th = 0xff\n\tf = -2.5e-1\n"
                + "\ts = \"tab\\there \\u00e9 \\\"q\\\"\"\n"
                + "\tlist = [\n\t\t1, # first\n\t\t[true, false],\n\t]\n");
        assertEquals(List.of("top", "a.q.n", "a.q.h", "a.q.f", "a.q.s", "a.q.list"), List.copyOf(doc.values().keySet()));
        assertEquals(List.of("C:\\no\\escapes", 1000L, 255L, -0.25, "tab\there \u00e9 \"q\"", List.of(1L, List.of(true, false))),
                List.copyOf(doc.values().values()));
        assertEquals(List.of("about the table"), doc.comments().get("[a.q"));
        assertEquals(List.of(" one"), doc.comments().get("a.q.n"));
    }

    @Test
    void valuesReadBackAsWritten() {
        List<Object> values = List.of("quote \" backslash \\ line\n bell \u0007", 42, -7L, 0.5, true, List.of("a", 3L));
        for (Object value : values) {
            Object read = Toml.parse("x = " + Toml.value(value)).values().get("x");
            assertEquals(value instanceof Integer i ? (Object) i.longValue() : value, read);
        }
    }

    @Test
    void malformedTextThrows() {
        for (String bad : List.of("a =", "a = 1\na = 2", "a = \"open", "[t]\n[t]", "a = 1 2", "a = \"\\q\"",
                "a = 9223372036854775808", "a = {x = 1}", "[[t]]", "a = [1, 2", "= 1", "a = 01"))
            assertThrows(IllegalArgumentException.class, () -> Toml.parse(bad), bad);
    }
}
