/*
 * Reads and writes whole JSON objects as UTF-8 files. A read returns null for a missing,
 * unreadable or malformed file, so callers treat all three as empty state. A write goes to a
 * sibling ".tmp" file, is flushed to disk, then renamed onto the target.
 */
package au.com.miverel.phonelink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Tiny JSON-file (de)serialiser. Writes go to a temp file which is then renamed
// over the target.
final class Files {
  private Files() {}

  static JSONObject readJson(File f) {
    if (!f.exists()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  static boolean writeJson(File f, JSONObject obj) {
    File tmp = new File(f.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(obj.toString().getBytes(StandardCharsets.UTF_8));
      // Syncing before the rename puts the new bytes on disk before they replace the old file.
      out.getFD().sync();
    } catch (Exception e) {
      return false;
    }
    // The result is false if writing failed or if the rename did not succeed.
    return tmp.renameTo(f);
  }
}
