package fensadex;

/* Settings shared by the dialog's parts. */
public class Info {
  /* The running system's name; "Windows..." picks tghfile.exe. */
  static final String OSNAME = System.getProperty("os.name");
  /* When set, write failures are printed. */
  static final boolean DEBUG = false;
}
