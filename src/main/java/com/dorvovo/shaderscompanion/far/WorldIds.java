/*
 * Keeps a per-world id in a text file under the save's data folder, so that the far terrain store
 * belongs to one world even when another has the same name. readOrCreate tries read first. When no
 * valid id is found, it makes a random UUID and writes it after a comment line, replacing any
 * invalid content. readId takes the last non-blank line that isn't a comment and accepts it only
 * if it matches the allowed characters and length.
 */
package com.dorvovo.shaderscompanion.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class WorldIds {

   public static final String SAVE_FILE = "shaderscompanion-far-store-id.txt";

   public static final int MAX_LENGTH = 64;

   private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

   private WorldIds() {}

   /**
    * Returns null when the file is missing, too large, or holds no valid id.
    */
   public static String read(Path saveRoot) throws IOException {
      return readId(saveRoot.resolve("data").resolve(SAVE_FILE));
   }

   public static String readOrCreate(Path saveRoot) throws IOException {
      String id = read(saveRoot);
      if (id == null) {
         // A UUID string is 36 letters, digits and dashes, so it always passes valid.
         id = UUID.randomUUID().toString();
         Path file = saveRoot.resolve("data").resolve(SAVE_FILE);
         if (Files.isRegularFile(file)) {
            ShadersCompanion.LOGGER.warn(
                  "Shaders Companion: {} held no valid world id (at most {} letters, digits, '.', '_' or '-'); it now holds a new one",
                  file, MAX_LENGTH);
         }
         Files.createDirectories(file.getParent());
         writeId(file, id,
               "Shaders Companion: this world's id, so its far terrain store (shaderscompanion/lod) is never another world's of the same name.");
      }
      return id;
   }

   public static String readId(Path file) throws IOException {
      // Files over 4096 bytes are not read at all and count as holding no id.
      if (!Files.isRegularFile(file) || Files.size(file) > 4096) {
         return null;
      }
      List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
      for (int i = lines.size() - 1; i >= 0; i--) {
         String line = lines.get(i).trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         // Only the last such line counts; an invalid last line gives null even when an earlier
         // line is valid.
         return valid(line) ? line : null;
      }
      return null;
   }

   public static boolean valid(String id) {
      return id != null && VALID.matcher(id).matches();
   }

   /**
    * Overwrites the whole file, with the comment first so readId skips it.
    */
   public static void writeId(Path file, String id, String comment) throws IOException {
      Files.writeString(file, "# " + comment + "\n" + id + "\n", StandardCharsets.UTF_8);
   }
}
