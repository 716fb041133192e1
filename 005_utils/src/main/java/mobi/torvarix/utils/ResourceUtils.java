/*
 * Fills the public fmt and text fields of each constant in an enum array from a Properties source,
 * using a key made of an optional prefix plus the constant's name. The name is used as is when
 * caseSense is true, and otherwise in a lowercase dotted form. Constants are processed in array
 * order. The first missing property or unusable field throws IllegalArgumentException, so
 * constants before it stay filled.
 */
package mobi.torvarix.utils;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Properties;

public class ResourceUtils {
  public static void initEnum(Enum[] array, Properties props, String prefix, boolean caseSense) throws IllegalArgumentException {
    StringBuilder key = new StringBuilder(64);
    for (Enum item : array) {
      // The builder is reused for every constant, so it is cleared to stop the previous key from
      // leaking in.
      key.setLength(0);
      if (prefix != null)
        key.append(prefix);
      if (!caseSense) {
        // CamelCase names get a dot before each capital, e.g. "errorCode" becomes "error.code";
        // names with underscores or all in capitals are lowercased with '_' turned to '.', e.g.
        // "ERROR_CODE" becomes "error.code" and "DONE" becomes "done".
        if (item.name().indexOf('_') == -1 && !item.name().equals(item.name().toUpperCase())) {
          // A leading capital also gets a dot, so "Error" becomes ".error".
          for (char c : item.name().toCharArray()) {
            if (Character.isUpperCase(c))
              key.append('.').append(Character.toLowerCase(c));
            else
              key.append(c);
          }
        } else {
          key.append(item.name().toLowerCase().replace('_', '.'));
        }
      } else {
        key.append(item.name());
      }
      String str = props.getProperty(key.toString());
      if (str == null) {
        throw new IllegalArgumentException("Could not find resource " + key + " for enum " + item.name());
      }

      Field fmtField = null;
      Field textField = null;
      try {
        // getField returns only public fields but also finds inherited ones. A failed lookup just
        // leaves the field null.
        fmtField = item.getClass().getField("fmt");
      } catch (Throwable ignored) {
      }
      try {
        textField = item.getClass().getField("text");
      } catch (Throwable ignored) {
      }
      if (fmtField == null && textField == null) {
        throw new IllegalArgumentException("Could not init resource enum " + item.getClass().getName() + " fmt and text fields not defined or inaccessible");
      }

      if (fmtField != null) {
        try {
          // An invalid pattern makes MessageFormat throw IllegalArgumentException, which is not
          // caught here.
          fmtField.set(item, new MessageFormat(str));
        } catch (IllegalAccessException e) {
          throw new IllegalArgumentException("Could not set fmt field of resource enum " + item.getClass().getName() + " for " + item.name(), e);
        }
      }
      if (textField != null) {
        try {
          textField.set(item, str);
        } catch (IllegalAccessException e) {
          throw new IllegalArgumentException("Could not set text field of resource enum " + item.getClass().getName() + " for " + item.name(), e);
        }
      }
    }

  }
}
