package fensadex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an INI-style file: "[section]" headers, "key = value" lines and ";" comment lines.
 * Section and key names match without regard to case.
 */
public class IniProfile {
  /**
   * Keys are stored as section and key, trimmed and upper-cased and joined by "]", so lookups
   * ignore case. A repeated key in a section keeps the last value read.
   */
  HashMap members = new HashMap();

  public IniProfile(String filename) {
    String strLine = "";
    String section = "";
    try {
      BufferedReader reader = new BufferedReader(new FileReader(filename));
      while((strLine = reader.readLine()) != null) {
        strLine = strLine.trim();
        // Comment lines are dropped before "=" is looked for, so "; a = b" never becomes a member.
        if(strLine.startsWith(";")) continue;
        int equal = strLine.indexOf('=');
        // Header lines are tested first. equal > 0 drops a line that starts with "=", since it has
        // no key. Members before any header fall under section "".
        if(strLine.startsWith("[") && strLine.endsWith("]"))
          section = strLine.substring(1, strLine.length() - 1).trim();
        else if(equal > 0)
          members.put(memberName(section, strLine.substring(0, equal)), strLine.substring(equal + 1).trim());
      }
      reader.close();
    }
    catch (IOException e) {
      /* A missing or unreadable file leaves every member at its default. */
      if(Info.DEBUG) System.out.println(e);
    }
  }

  /* The value after "=" of key in [section], trailing ";" kept, or defaultValue. */
  public String getStrMember(String section, String key, String defaultValue) {
    String value = (String)members.get(memberName(section, key));
    return value == null ? defaultValue : value;
  }

  String memberName(String section, String key) {
    // For example, section "Device" and key "PartType" give "DEVICE]PARTTYPE".
    return section.trim().toUpperCase() + "]" + key.trim().toUpperCase();
  }
}
