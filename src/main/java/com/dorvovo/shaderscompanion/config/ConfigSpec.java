/*
 * Binds a fixed set of typed entries, made by Builder, to one TOML file and keeps the file and the
 * in-memory values in step. load sets the path, seeds a missing file from a defaults file and
 * calls read. read parses the file, validates each entry, repairs or resets bad entries and
 * rewrites the whole file whenever anything differed from what the spec would write.
 * reloadIfChanged polls the modification time and runs read again on a change. loadedModified
 * holds the timestamp of the last read or write, so the spec's own saves are not taken for outside
 * edits. Until load runs, file is null, and save and reloadIfChanged do nothing.
 */
package com.dorvovo.shaderscompanion.config;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A small TOML configuration: one {@code .toml} file, with {@code #} comments that explain
 * every setting. Value reads are volatile and file access is synchronized; the file is
 * re-read only when it is found to have changed on disk.
 *
 * <p>A missing or invalid key logs a warning and falls back to its default rather than
 * discarding the whole file.
 */
public final class ConfigSpec {
  /**
   * Immutable copy in declaration order; the entries never change after build, only their values.
   */
  private final List<ConfigValue<?>> values;
  /** Optional comment for each section, keyed by its dotted name. */
  private final Map<String, List<String>> sectionComments;
  /** The values in the order the file lists them, grouped by section; {@code write} follows it. */
  private List<ConfigValue<?>> order;
  private Path file;
  /**
   * Starts at Long.MIN_VALUE, so the first poll differs from any real timestamp; read sets it back
   * to this value when the timestamp can't be read, which makes the next poll read the file again.
   */
  private long loadedModified = Long.MIN_VALUE;
  /**
   * Milliseconds of the last poll; it starts at 0, so the first call always passes the one-second
   * gate.
   */
  private long lastCheck;

  private ConfigSpec(List<ConfigValue<?>> values, Map<String, List<String>> sectionComments) {
    this.values = List.copyOf(values);
    this.sectionComments = sectionComments;
    this.order = this.values;
    // Back-reference that lets ConfigValue.save write the whole file.
    for (ConfigValue<?> value : this.values) value.spec = this;
  }

  /**
   * Binds this spec to {@code <configDir>/<fileName>} and reads it. A file that is missing
   * is first copied from the default config directory, if a default exists there.
   */
  public void load(String fileName) {
    load(Platform.INSTANCE.configDir().resolve(fileName),
        Platform.INSTANCE.defaultConfigDir().resolve(fileName));
  }

  /** As {@code load}, from an explicit file and an optional file of defaults. */
  public synchronized void load(Path path, Path defaults) {
    this.file = path;
    // An existing file is never replaced by defaults, and Files.copy without REPLACE_EXISTING
    // would fail rather than overwrite.
    if (!Files.exists(file) && defaults != null && Files.isRegularFile(defaults)) {
      try {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.copy(defaults, file);
        ShadersCompanion.LOGGER.info("Shaders Companion: {} copied from {}", file.getFileName(), defaults);
      } catch (IOException e) {
        // A failed copy is only logged; read then treats the file as missing, and every value is
        // written out with its built-in default.
        ShadersCompanion.LOGGER.warn("Shaders Companion: copying {} to {} failed", defaults, file, e);
      }
    }
    read(true);
  }

  /**
   * Picks up edits to the TOML file without a restart. The file timestamp is checked at most
   * once a second, and the spec's own write is ignored by comparing against the timestamp it
   * recorded after saving.
   */
  public void reloadIfChanged() {
    long now = System.currentTimeMillis();
    // The gate is checked before the lock is taken, so most calls return without synchronizing.
    if (file == null || now - lastCheck < 1000L) return;
    lastCheck = now;
    synchronized (this) {
      try {
        // The check is for inequality, not for a newer time, so a timestamp that moved backwards
        // also triggers a read; a deleted file triggers nothing, and the current values stay.
        if (Files.isRegularFile(file)
            && Files.getLastModifiedTime(file).toMillis() != loadedModified) {
          ShadersCompanion.LOGGER.info("Shaders Companion: {} changed, reading it again", file.getFileName());
          read(true);
        }
      } catch (IOException ignored) {
      }
    }
  }

  /** Writes the current values and their comments to the file, atomically. */
  public synchronized void save() {
    if (file == null) return;
    try {
      Files.createDirectories(file.toAbsolutePath().getParent());
      // The temporary file sits beside the target so that the move stays in one directory and can
      // be atomic.
      Path temp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(temp, write(), StandardCharsets.UTF_8);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      // Recording the new timestamp keeps reloadIfChanged from reading this write back as an
      // outside edit.
      loadedModified = Files.getLastModifiedTime(file).toMillis();
    } catch (IOException e) {
      ShadersCompanion.LOGGER.error("Shaders Companion: writing {} failed", file, e);
    }
  }

  private void read(boolean correct) {
    // With an empty document every entry is treated as missing.
    Toml.Document parsed = Toml.Document.EMPTY;
    boolean exists = Files.isRegularFile(file);
    if (exists) {
      try {
        parsed = Toml.parse(Files.readString(file, StandardCharsets.UTF_8));
      } catch (IOException | RuntimeException e) {
        // A syntax error must not cost the player all of their settings: read everything
        // from its defaults. The defaults are rewritten below, and the file that could not
        // be read is kept as a copy so that nothing of what it said is lost.
        ShadersCompanion.LOGGER.warn("Shaders Companion: {} can't be read ({}); its settings are back to their defaults",
            file.getFileName(), e.toString());
        try {
          // The .bak copy is replaced each time, so it holds only the most recent unreadable
          // version.
          Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
        parsed = Toml.Document.EMPTY;
      }
    }
    // A missing file counts as corrected, so the defaults get written out.
    boolean corrected = !exists; // rewrite missing files from defaults
    Set<String> known = new HashSet<>();
    for (ConfigValue<?> value : values) {
      known.add(value.path);
      // Keys are full dotted paths, such as "a.b.name" for name under push("a") then push("b").
      Object raw = parsed.values().get(value.path);
      if (raw == null) {
        // Missing from the file: note it and add it with its default.
        if (exists) ShadersCompanion.LOGGER.warn("Shaders Companion: {} in {} was missing; it is now {}", value.path, file.getFileName(), Toml.value(value.defaultValue));
        value.reset();
        corrected = true;
      } else if (value.test(raw)) {
        value.read(raw);
      } else {
        // correct picks the fallback by type: IntValue clamps, ListValue keeps its valid elements,
        // and the rest reset to the default.
        value.correct(raw);
        ShadersCompanion.LOGGER.warn("Shaders Companion: {} in {} was not valid ({}); it is now {}", value.path, file.getFileName(), Toml.value(raw), Toml.value(value.get()));
        corrected = true;
      }
      // Comments are compared too, so a comment that was edited or is out of date triggers a
      // rewrite that restores the builder's text.
      if (exists && !value.comment.equals(parsed.comments().get(value.path))) corrected = true;
    }
    for (Map.Entry<String, List<String>> section : sectionComments.entrySet()) {
      // Section comments are looked up under "[" followed by the dotted section name; a missing
      // entry compares as an empty list, so a section defined without a comment needs no rewrite.
      List<String> comment = parsed.comments().get("[" + section.getKey());
      if (exists && !section.getValue().equals(comment == null ? List.of() : comment)) corrected = true;
    }
    for (String key : parsed.values().keySet())
      if (!known.contains(key)) corrected = true; // unknown key, dropped by the rewrite
    // order is refreshed on every read, so later saves keep the layout that was just read.
    order = fileOrder(parsed);
    // Only read(true) saves; otherwise the current timestamp is recorded instead.
    if (corrected && correct) save();
    else try { loadedModified = Files.getLastModifiedTime(file).toMillis(); } catch (IOException e) { loadedModified = Long.MIN_VALUE; }
  }

  /** Reorders the values the way the file lists them, so that writing does not shuffle people's keys. */
  private List<ConfigValue<?>> fileOrder(Toml.Document parsed) {
    Map<String, Integer> position = new HashMap<>();
    int index = 0;
    for (String key : parsed.values().keySet()) position.put(key, index++);
    Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
    // The top-level group is inserted first, so top-level keys come before every section even if
    // the file lists a section first.
    bySection.put("", new ArrayList<>());
    List<ConfigValue<?>> sorted = new ArrayList<>(values);
    // Keys absent from the file sort as Integer.MAX_VALUE, after all listed keys, and the stable
    // sort keeps their declaration order; for a file listing b then a, with c new, the order is b,
    // a, c.
    sorted.sort(Comparator.comparingInt(value -> position.getOrDefault(value.path, Integer.MAX_VALUE)));
    for (ConfigValue<?> value : sorted)
      bySection.computeIfAbsent(value.section(), section -> new ArrayList<>()).add(value);
    List<ConfigValue<?>> ordered = new ArrayList<>(values.size());
    bySection.values().forEach(ordered::addAll); // top-level keys first, then each section
    return ordered;
  }

  private String write() {
    String nl = System.lineSeparator();
    StringBuilder out = new StringBuilder();
    // Starting at "" means top-level values get no header; each change of section writes a blank
    // line, the section's comment lines and its [header].
    String section = "";
    Set<String> written = new HashSet<>();
    for (ConfigValue<?> value : order) {
      String valueSection = value.section();
      if (!valueSection.equals(section)) {
        section = valueSection;
        // A commented parent that holds only subsections gets its own header, written once.
        for (int dot = section.indexOf('.'); dot >= 0; dot = section.indexOf('.', dot + 1)) {
          String parent = section.substring(0, dot);
          if (!sectionComments.getOrDefault(parent, List.of()).isEmpty()
              && order.stream().noneMatch(other -> other.section().equals(parent)) && written.add(parent)) {
            header(out, parent, nl);
          }
        }
        header(out, section, nl);
      }
      // Values inside a section are indented by one tab.
      String indent = section.isEmpty() ? "" : "\t";
      for (String line : value.comment) out.append(indent).append('#').append(line).append(nl);
      // The value is rendered with Toml.value, the same formatter the warnings in read use.
      out.append(indent).append(value.name()).append(" = ").append(Toml.value(value.get())).append(nl);
    }
    return out.append(nl).toString();
  }

  /** A blank line, the section's comment lines and its [header]. */
  private void header(StringBuilder out, String section, String nl) {
    out.append(nl);
    for (String line : sectionComments.getOrDefault(section, List.of()))
      out.append('#').append(line).append(nl);
    out.append('[').append(section).append(']').append(nl);
  }

  /** Entry builder: {@code comment}, {@code push}/{@code pop}, typed defines. */
  public static final class Builder {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<String, List<String>> sectionComments = new LinkedHashMap<>();
    private final List<String> path = new ArrayList<>();
    /**
     * The pending comment is taken by the next push or define and then cleared.
     */
    private List<String> comment = List.of();

    public Builder comment(String... lines) {
      List<String> split = new ArrayList<>();
      // Each argument is split on newlines, so "a\nb" gives two comment lines; write prefixes
      // every line with '#' and no space.
      for (String line : lines) split.addAll(List.of(line.split("\n")));
      this.comment = split;
      return this;
    }

    public Builder push(String section) {
      path.add(section);
      // The pending comment goes to the section; pushing the same dotted name again replaces its
      // earlier comment.
      sectionComments.put(String.join(".", path), comment);
      comment = List.of();
      return this;
    }

    public Builder pop() {
      // pop with no open section throws IndexOutOfBoundsException.
      path.remove(path.size() - 1);
      return this;
    }

    private String key(String name) {
      // After push("a") and push("b"), key("c") gives "a.b.c".
      return path.isEmpty() ? name : String.join(".", path) + "." + name;
    }

    private <V extends ConfigValue<?>> V add(V value, String... extraComment) {
      List<String> lines = new ArrayList<>(comment);
      // Extra lines, such as the range note, come after the pending comment.
      lines.addAll(List.of(extraComment));
      value.comment = lines;
      comment = List.of();
      values.add(value);
      return value;
    }

    public BooleanValue define(String name, boolean defaultValue) {
      return add(new BooleanValue(key(name), defaultValue));
    }

    public ConfigValue<String> define(String name, String defaultValue) {
      return add(new ConfigValue<>(key(name), defaultValue,
          raw -> raw instanceof String, raw -> (String) raw));
    }

    public IntValue defineInRange(String name, int defaultValue, int min, int max) {
      return add(new IntValue(key(name), defaultValue, min, max),
          "Range: " + min + " ~ " + max);
    }

    @SuppressWarnings("unchecked")
    public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> allowed) {
      // TOML integers are longs, so an Integer-typed value stored in a long would make
      // Objects.equals(3, 3L) fail and the value would fall back to its default.
      if (defaultValue instanceof Integer) {
        Function<Object, Object> asInt = raw -> {
          // Only longs that fit in an int are narrowed: 3L becomes 3, while 5000000000L stays a
          // Long and fails the allowed check.
          return raw instanceof Long l && l == l.intValue() ? l.intValue() : raw;
        };
        ConfigValue<T> value = new ConfigValue<>(key(name), defaultValue,
            raw -> allowed.contains(asInt.apply(raw)), raw -> (T) asInt.apply(raw));
        return add(value);
      }
      // Other types compare the parsed object as it is, so it matches only if it equals an allowed
      // entry.
      ConfigValue<T> value = new ConfigValue<>(key(name), defaultValue,
          raw -> (allowed).contains(raw), raw -> (T) raw);
      return add(value);
    }

    public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> names,
          Supplier<List<? extends T>> defaultValue, Predicate<Object> elementValidator) {
      // names are joined with dots under the current path, so ["x","y"] inside section "a" gives
      // "a.x.y", whose section is "a.x"; the supplier is called once, here.
      return add(new ListValue<>(key(String.join(".", names)), List.copyOf(defaultValue.get()), elementValidator));
    }

    public ConfigSpec build() {
      return new ConfigSpec(values, sectionComments);
    }
  }

  /** One config entry; the value is volatile so that other threads can read it. */
  public static class ConfigValue<T> {
    final String path;
    final T defaultValue;
    private final Predicate<Object> validator;
    private final Function<Object, T> converter;
    List<String> comment = List.of();
    ConfigSpec spec;
    /**
     * Holds the default until read or set changes it.
     */
    private volatile T value;

    ConfigValue(String path, T defaultValue, Predicate<Object> validator, Function<Object, T> converter) {
      this.path = path;
      this.defaultValue = defaultValue;
      this.validator = validator;
      this.converter = converter;
      this.value = defaultValue;
    }

    boolean test(Object raw) {
      try {
        return validator.test(raw);
      } catch (RuntimeException e) {
        return false;
      }
    }

    void read(Object raw) {
      this.value = converter.apply(raw);
    }

    /**
     * The base version ignores raw; subclasses override it to salvage part of it.
     */
    void correct(Object raw) {
      this.value = defaultValue;
    }

    void reset() {
      this.value = defaultValue;
    }

    String section() {
      // The section is everything before the last dot, so "a.b.c" is in "a.b" and "c" is top level
      // ("").
      int dot = path.lastIndexOf('.');
      return dot < 0 ? "" : path.substring(0, dot);
    }

    public T get() {
      return value;
    }

    public T getDefault() {
      return defaultValue;
    }

    public void set(T newValue) {
      // null is rejected with NullPointerException; set changes only the in-memory value until
      // save is called.
      this.value = Objects.requireNonNull(newValue);
    }

    /** Writes the whole file that this value belongs to. */
    public void save() {
      // spec is set only when ConfigSpec is constructed, so before build this does nothing.
      if (spec != null) spec.save();
    }

    /** The key itself, without its section path. */
    public String name() {
      int dot = path.lastIndexOf('.');
      return dot < 0 ? path : path.substring(dot + 1);
    }
  }

  public static final class BooleanValue extends ConfigValue<Boolean> {
    BooleanValue(String path, boolean defaultValue) {
      // booleans written as strings are accepted as well
      super(path, defaultValue,
          raw -> raw instanceof Boolean
              || raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")),
          raw -> raw instanceof Boolean b ? b : Boolean.valueOf(((String) raw).equalsIgnoreCase("true")));
    }

    public boolean getAsBoolean() {
      return get();
    }
  }

  public static final class IntValue extends ConfigValue<Integer> {
    public final int min;
    public final int max;

    IntValue(String path, int defaultValue, int min, int max) {
      super(path, defaultValue,
          raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
          raw -> ((Number) raw).intValue());
      this.min = min;
      this.max = max;
    }

    /** A number outside the range is clamped to it instead of being reset. */
    @Override
    void correct(Object raw) {
      // With range 0 ~ 10, -3 becomes 0 and 42 becomes 10; NaN fails both comparisons in the
      // validator and is not below min here, so it becomes max.
      if (raw instanceof Number n) set(n.doubleValue() < min ? min : max);
      else super.correct(raw);
    }

    public int getAsInt() {
      return get();
    }
  }

  public static final class ListValue<T> extends ConfigValue<List<? extends T>> {
    private final Predicate<Object> elementValidator;

    @SuppressWarnings("unchecked")
    ListValue(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
      super(path, defaultValue,
          raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator),
          raw -> List.copyOf((List<? extends T>) raw));
      this.elementValidator = elementValidator;
    }

    /** Keep the entries that are valid, so one bad entry does not empty the whole list. */
    @Override
    void correct(Object raw) {
      if (raw instanceof List<?> list) {
        // With an element validator for integers, [1, "x", 2] becomes [1, 2]; a list left empty,
        // or a value that is not a list, falls back to the default.
        List<T> valid = new ArrayList<>((List<T>) list);
        valid.removeIf(elementValidator.negate());
        if (!valid.isEmpty()) {
          set(List.copyOf(valid));
          return;
        }
      }
      super.correct(raw);
    }
  }
}
