/*
 * Reads and writes the part of TOML that ConfigSpec's files use: [a.b] tables, dotted keys
 * (bare or quoted), basic strings with escapes, literal strings, integers (decimal, 0x, 0o, 0b),
 * floats (with inf and nan), booleans, arrays (over several lines too) and # comments. parse walks
 * the text with one cursor and throws IllegalArgumentException, naming the line, on anything else
 * (multi-line strings, inline tables, arrays of tables, dates), so ConfigSpec treats it as a syntax
 * error. value renders one value as a TOML literal, the way write puts it in the file.
 */
package com.dorvovo.shaderscompanion.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small TOML reader and value writer for the config files. */
public final class Toml {
  private static final Pattern BARE = Pattern.compile("[A-Za-z0-9_-]+");
  private static final Pattern INTEGER = Pattern.compile("[+-]?(0|[1-9](_?[0-9])*)");
  private static final Pattern FLOAT = Pattern.compile(
      "[+-]?(0|[1-9](_?[0-9])*)(\\.[0-9](_?[0-9])*)?([eE][+-]?[0-9](_?[0-9])*)?");
  private static final Pattern RADIX = Pattern.compile("0x[0-9A-Fa-f](_?[0-9A-Fa-f])*|0o[0-7](_?[0-7])*|0b[01](_?[01])*");

  /**
   * A parsed file. values holds every key by its full dotted path, in file order; integers are
   * Longs, floats Doubles and arrays Lists. comments holds the comment lines (without their #)
   * directly above each key, and above each table header under "[" + the table's dotted name.
   */
  public record Document(Map<String, Object> values, Map<String, List<String>> comments) {
    public static final Document EMPTY = new Document(Map.of(), Map.of());
  }

  private final String text;
  private int at;

  private Toml(String text) {
    this.text = text;
    // A byte order mark left by an editor is not part of the first key.
    this.at = text.startsWith("\uFEFF") ? 1 : 0;
  }

  /** Parses a whole file; throws IllegalArgumentException on a syntax error or a key defined twice. */
  public static Document parse(String text) {
    return new Toml(text).document();
  }

  /** A value as a TOML literal: a quoted string, a number, true or false, or [a, b]. */
  public static String value(Object value) {
    if (value instanceof List<?> list) {
      List<String> items = new ArrayList<>();
      for (Object item : list) items.add(value(item));
      return "[" + String.join(", ", items) + "]";
    }
    if (value instanceof Double || value instanceof Float) {
      double d = ((Number) value).doubleValue();
      return Double.isNaN(d) ? "nan" : Double.isInfinite(d) ? (d > 0 ? "inf" : "-inf") : value.toString();
    }
    if (value instanceof Number || value instanceof Boolean) return value.toString();
    StringBuilder out = new StringBuilder("\"");
    for (char c : String.valueOf(value).toCharArray()) {
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\t' -> out.append("\\t");
        case '\r' -> out.append("\\r");
        default -> out.append(c < 0x20 || c == 0x7f ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    return out.append('"').toString();
  }

  private Document document() {
    Map<String, Object> values = new LinkedHashMap<>();
    Map<String, List<String>> comments = new LinkedHashMap<>();
    Set<String> tables = new HashSet<>();
    String table = "";
    // Comment lines wait here for the next key or header, which takes them.
    List<String> pending = new ArrayList<>();
    while (true) {
      skipSpaces();
      if (at >= text.length()) break;
      char c = text.charAt(at);
      if (c == '#') {
        pending.add(comment());
        continue;
      }
      if (c == '\n' || c == '\r') {
        newline();
        continue;
      }
      if (c == '[') {
        at++;
        if (next() == '[') throw error("arrays of tables are not supported");
        skipSpaces();
        table = key();
        skipSpaces();
        expect(']');
        if (!tables.add(table)) throw error("table [" + table + "] is defined twice");
        comments.put("[" + table, pending);
      } else {
        String path = table.isEmpty() ? key() : table + "." + key();
        skipSpaces();
        expect('=');
        skipSpaces();
        if (values.putIfAbsent(path, value()) != null) throw error(path + " is defined twice");
        comments.put(path, pending);
      }
      pending = new ArrayList<>();
      // Only spaces and a comment may follow on the same line.
      skipSpaces();
      if (next() == '#') comment();
      else if (at < text.length()) newline();
    }
    return new Document(Collections.unmodifiableMap(values), Collections.unmodifiableMap(comments));
  }

  /** A dotted key, its parts joined with dots. */
  private String key() {
    List<String> parts = new ArrayList<>();
    while (true) {
      skipSpaces();
      if (next() == '"' || next() == '\'') {
        parts.add(string());
      } else {
        Matcher bare = BARE.matcher(text).region(at, text.length());
        if (!bare.lookingAt()) throw error("a key was expected");
        parts.add(bare.group());
        at = bare.end();
      }
      skipSpaces();
      if (next() != '.') return String.join(".", parts);
      at++;
    }
  }

  private Object value() {
    char c = next();
    if (c == '"' || c == '\'') return string();
    if (c == '[') return array();
    if (c == '{') throw error("inline tables are not supported");
    int start = at;
    while (at < text.length() && " \t\r\n,]#".indexOf(text.charAt(at)) < 0) at++;
    String token = text.substring(start, at);
    if (token.equals("true") || token.equals("false")) return Boolean.valueOf(token);
    String digits = token.replace("_", "");
    try {
      if (INTEGER.matcher(token).matches()) return Long.parseLong(digits);
      if (RADIX.matcher(token).matches()) {
        return Long.parseLong(digits.substring(2), switch (token.charAt(1)) { case 'x' -> 16; case 'o' -> 8; default -> 2; });
      }
      if (FLOAT.matcher(token).matches()) return Double.parseDouble(digits);
    } catch (NumberFormatException e) {
      throw error(token + " is out of range");
    }
    if (token.matches("[+-]?inf")) return token.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    if (token.matches("[+-]?nan")) return Double.NaN;
    throw error(token.isEmpty() ? "a value was expected" : token + " is not a value");
  }

  /** An array; it may run over several lines and hold comments, and may end with a comma. */
  private List<Object> array() {
    expect('[');
    List<Object> items = new ArrayList<>();
    while (true) {
      skipSpacesAndLines();
      if (next() == ']') break;
      items.add(value());
      skipSpacesAndLines();
      if (next() != ',') break;
      at++;
    }
    expect(']');
    return Collections.unmodifiableList(items);
  }

  /** A basic string with escapes or a literal string, on one line. */
  private String string() {
    char quote = text.charAt(at++);
    if (text.startsWith(String.valueOf(quote).repeat(2), at)) throw error("multi-line strings are not supported");
    StringBuilder out = new StringBuilder();
    while (true) {
      if (at >= text.length() || text.charAt(at) == '\n') throw error("a string is not closed");
      char c = text.charAt(at++);
      if (c == quote) return out.toString();
      if (c != '\\' || quote == '\'') {
        out.append(c);
        continue;
      }
      char escape = at < text.length() ? text.charAt(at++) : ' ';
      switch (escape) {
        case 'b' -> out.append('\b');
        case 't' -> out.append('\t');
        case 'n' -> out.append('\n');
        case 'f' -> out.append('\f');
        case 'r' -> out.append('\r');
        case '"' -> out.append('"');
        case '\\' -> out.append('\\');
        case 'u', 'U' -> {
          int length = escape == 'u' ? 4 : 8;
          if (at + length > text.length()) throw error("a \\" + escape + " escape is cut short");
          try {
            out.appendCodePoint(Integer.parseInt(text.substring(at, at + length), 16));
          } catch (IllegalArgumentException e) {
            throw error("\\" + escape + text.substring(at, at + length) + " is not a character");
          }
          at += length;
        }
        default -> throw error("\\" + escape + " is not an escape");
      }
    }
  }

  /** The rest of a # comment line without its #, and the line break after it. */
  private String comment() {
    int start = ++at;
    while (at < text.length() && text.charAt(at) != '\n') at++;
    String line = text.substring(start, at);
    if (at < text.length()) at++;
    return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  private void newline() {
    if (text.startsWith("\r\n", at)) at += 2;
    else if (next() == '\n') at++;
    else throw error("unexpected " + (next() == 0 ? "end of file" : "'" + next() + "'"));
  }

  private void skipSpaces() {
    while (next() == ' ' || next() == '\t') at++;
  }

  private void skipSpacesAndLines() {
    while (true) {
      skipSpaces();
      if (next() == '#') comment();
      else if (next() == '\n' || next() == '\r') newline();
      else return;
    }
  }

  private void expect(char c) {
    if (next() != c) throw error("'" + c + "' was expected");
    at++;
  }

  /** The character at the cursor, or 0 at the end of the text. */
  private char next() {
    return at < text.length() ? text.charAt(at) : 0;
  }

  private IllegalArgumentException error(String message) {
    int line = 1;
    for (int i = 0; i < Math.min(at, text.length()); i++) if (text.charAt(i) == '\n') line++;
    return new IllegalArgumentException(message + " (line " + line + ")");
  }
}
