/*
 * Replaces each ${name} in a path with the system property of that name, e.g. ${user.home}/x
 * becomes the home directory followed by /x; a placeholder with no such property is left as
 * written.
 */
package mobi.torvarix.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
  /**
   * The reluctant .*? stops at the first closing brace, so ${a}${b} gives two matches.
   */
  static Pattern envPattern = Pattern.compile("\\$\\{(.*?)\\}");

  public static File expandFile(final String name) {
    if (name == null)
      return null;
    return new File(expandPath(name));
  }

  public static String expandPath(final String name) {
    if (name == null)
      return null;
    Matcher m = envPattern.matcher(name);
    StringBuilder sb = new StringBuilder(512);
    int pos = 0;
    while (m.find()) {
      final String env = m.group(1);
      final String subst = System.getProperty(env);
      if (subst != null) {
        if (m.start() > pos)
          sb.append(name.substring(pos, m.start()));
        sb.append(subst);
        pos = m.end();
      }
    }
    if (pos < name.length())
      sb.append(name.substring(pos));
    return sb.toString();
  }
}
