/*
 * These tests drive the CFensaDex dialog through its main method on a design folder in a temporary
 * folder, press its controls on the Swing event thread, and check its fields, its messages and the
 * files it writes. A security manager set before all tests turns System.exit into a
 * SecurityException and sets exited, so a test can see that OK, Cancel or closing the window ended
 * the program while the JVM keeps running. The manager is removed after all tests. Each test's
 * windows are disposed afterwards, so start only finds the dialog that the next test opens.
 */
package fensadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFensaDexTest {
  static final File SHM = new File("/dev/shm");
  /**
   * Volatile because it is set on the event thread where exit is called, and read on the test
   * thread.
   */
  static volatile boolean exited;

  /* Under /dev/shm where it exists, so that the .lci file lies on another file system than /tmp. */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder(SHM.canWrite() ? SHM : null);

  @BeforeClass
  public static void trapExit() {
    System.setSecurityManager(new SecurityManager() {
      // An empty check allows every other permission, including releaseExit putting the manager
      // back to null.
      public void checkPermission(Permission p) {
      }
      public void checkExit(int status) {
        exited = true;
        // Throwing stops the exit. Under invokeAndWait the exception comes back wrapped in an
        // InvocationTargetException, which onEventThread handles.
        throw new SecurityException("exit");
      }
    });
  }

  @AfterClass
  public static void releaseExit() {
    System.setSecurityManager(null);
  }

  @After
  public void closeWindows() {
    // A disposed window no longer shows, so start's isShowing check cannot match a dialog left
    // from an earlier test.
    for (Window w : Window.getWindows())
      w.dispose();
  }

  /* The design's folder; its path holds a space, which tghfile must get whole. */
  File dir;

  /* Writes design.lci (none for null) and starts the program on it as the README does; returns the dialog. */
  CFensaDex start(String lci) throws Exception {
    dir = folder.newFolder("my design");
    if (lci != null) Files.writeString(file("design.lci").toPath(), lci);
    exited = false;
    // start expects the dialog to be showing by the time main returns. The -bin folder is the
    // stubs folder under the working directory, given as an absolute path.
    CFensaDex.main(new String[] {"-dir", dir.getPath(), "-lci", "design.lci",
        "-amp", "design.amp", "-art", "design.art", "-tcm", "design.tcm", "-tcp", "design.tcp",
        "-bin", new File("stubs").getAbsolutePath()});
    for (Window w : Window.getWindows())
      if (w instanceof CFensaDex && w.isShowing())
        return (CFensaDex) w;
    throw new AssertionError("the dialog did not open");
  }

  File file(String name) {
    return new File(dir, name);
  }

  String read(String name) throws Exception {
    return Files.readString(file(name).toPath());
  }

  /* Runs the action on the event thread; an exit it makes is trapped. */
  static void onEventThread(Runnable action) throws Exception {
    try {
      EventQueue.invokeAndWait(action);
    } catch (InvocationTargetException e) {
      // An exception is rethrown only if no exit was trapped, so an exit made by the action counts
      // as a normal end.
      if (!exited) throw e;
    }
  }

  /* Runs the action on the event thread, closes the message it shows with this title and returns its text. */
  static String message(String title, Runnable action) throws Exception {
    // invokeLater is used rather than invokeAndWait because a modal message blocks the action
    // until it is closed. Only this thread closes it, so waiting here would never return.
    EventQueue.invokeLater(action);
    // Polls up to 100 times at 50 ms each, about five seconds.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
          // This relies on the message dialog's content pane holding the JOptionPane as its first
          // component.
          String text = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
          EventQueue.invokeAndWait(w::dispose);
          // The empty task is queued behind the action's remaining work after the message closes,
          // such as restoring the field, so the test reads the final state.
          EventQueue.invokeAndWait(() -> { });
          return text;
        }
      Thread.sleep(50);
    }
    throw new AssertionError("no \"" + title + "\" message");
  }

  /**
   * Before route is checked, continue, delay 30. After route is unchecked, stop.
   */
  static final String SETTINGS = "[CHECKPOINT BEFORE_ROUTE]\nRun_CheckPoint = check;\nFails = cont;\nLogic_Delay = 30;\n"
      + "[CHECKPOINT AFTER_ROUTE]\nRun_CheckPoint = uncheck;\nFails = stop;\n";

  @Test
  public void loadShowsTheFilesSettings() throws Exception {
    CFensaDex d = start(SETTINGS);
    assertEquals("Timing Checkpoint Options", d.getTitle());
    assertTrue(d.checkpointmap.isSelected());
    assertTrue(d.chkptmapcont.isSelected() && d.chkptmapcont.isEnabled());
    assertTrue(d.chkptmaplogifield.isEnabled());
    assertFalse(d.checkpointroute.isSelected());
    assertTrue(d.chkptroutestop.isSelected());
    // Both after-route choices are expected to be disabled because that section's Run checkbox is
    // unchecked.
    assertFalse(d.chkptroutecont.isEnabled() || d.chkptroutestop.isEnabled());
    assertEquals("30", d.chkptmaplogifield.getText());
    // The route estimate is expected to be 100 minus the delay: 30 gives 70, 25 gives 75, and 45
    // gives 55 below.
    assertEquals("70", d.chkptmapdlylabel.getText());
  }

  @Test
  public void loadTakesTheDefaultDelayFromThePartType() throws Exception {
    // The section has no Logic_Delay, so the delay comes from the Device PartType.
    CFensaDex d = start("; no delay\n[Device]\nPartType = or3l165b;\n[CHECKPOINT BEFORE_ROUTE]\nRun_CheckPoint = check;\n");
    assertEquals("25", d.chkptmaplogifield.getText());
    assertEquals("75", d.chkptmapdlylabel.getText());
  }

  @Test
  public void loadWithoutAnLciFileShowsTheDefaults() throws Exception {
    CFensaDex d = start(null);
    assertTrue(d.checkpointmap.isSelected() && d.checkpointroute.isSelected());
    assertEquals("50", d.chkptmaplogifield.getText());
    assertEquals("50", d.chkptmapdlylabel.getText());
  }

  @Test
  public void runCheckpointEnablesItsOptions() throws Exception {
    CFensaDex d = start(SETTINGS);
    // Each doClick toggles the checkbox, so the second one restores the checked state.
    onEventThread(d.checkpointmap::doClick);
    assertFalse(d.chkptmapcont.isEnabled() || d.chkptmapstop.isEnabled() || d.chkptmaplogifield.isEnabled());
    onEventThread(d.checkpointmap::doClick);
    assertTrue(d.chkptmapcont.isEnabled() && d.chkptmapstop.isEnabled() && d.chkptmaplogifield.isEnabled());
  }

  /* Waits for the file that tghfile touches in the background. */
  boolean touched(String name) throws Exception {
    // Polls up to about five seconds, because the file appears only after the background tool
    // runs.
    for (int i = 0; i < 100 && !file(name).exists(); i++)
      Thread.sleep(50);
    return file(name).exists();
  }

  @Test
  public void okWritesTheOptionFilesAndSavesTheChangedSections() throws Exception {
    CFensaDex d = start("; project\n[Device]\nPartType = or3l165b;\n\n[CHECKPOINT BEFORE_ROUTE]\n; before\n"
        + "Run_CheckPoint = check;\nFails = stop;\nLogic_Delay = 30;\n[Other]\nKey = 1;\n");
    onEventThread(() -> {
      d.chkptmaplogifield.setText("45");
      d.chkptmapcont.doClick();
      d.checkpointroute.doClick();
      d.ok.doClick();
    });
    assertTrue(exited);
    // The new delay 45 and Continue go into the map options file, followed by a blank line.
    assertEquals("-a cont -l 45\n\n", read("design.amp"));
    // With after-route unchecked, the route options file gets "-a nothing".
    assertEquals("-a nothing\n\n", read("design.art"));
    // The changed keys are rewritten in the order Run_CheckPoint, Fails, Logic_Delay, with the
    // section's own comment after them. Other sections and the opening comment stay as they were.
    // The missing after-route section is added at the end after a blank line.
    assertEquals("; project\n[Device]\nPartType = or3l165b;\n\n[CHECKPOINT BEFORE_ROUTE]\n"
        + "Run_CheckPoint = check;\nFails = cont;\nLogic_Delay = 45;\n; before\n[Other]\nKey = 1;\n"
        + "\n[CHECKPOINT AFTER_ROUTE]\nRun_CheckPoint = uncheck;\nFails = stop;\n", read("design.lci"));
    assertTrue(touched("design.tcm") && touched("design.tcp"));
  }

  @Test
  public void okOnAnUnchangedDialogKeepsTheLciFile() throws Exception {
    CFensaDex d = start(SETTINGS);
    onEventThread(d.ok::doClick);
    assertTrue(exited);
    assertEquals(SETTINGS, read("design.lci"));
    assertEquals("-a cont -l 30\n\n", read("design.amp"));
    assertEquals("-a nothing\n\n", read("design.art"));
    // Waits half a second, so a background tool started by mistake would have had time to create
    // the files.
    Thread.sleep(500);
    assertFalse(file("design.tcm").exists() || file("design.tcp").exists());
  }

  @Test
  public void okRefusesAnInvalidDelayAndWritesNothing() throws Exception {
    CFensaDex d = start(SETTINGS);
    // Both a non-number and 0 are rejected, and the field goes back to the last valid delay, 30.
    for (String delay : new String[] {"abc", "0"}) {
      d.chkptmaplogifield.setText(delay);
      assertEquals(delay + " is not valid entry for the Estimated Logic Delay.", message("Invalid Entry", d.ok::doClick));
      assertEquals("30", d.chkptmaplogifield.getText());
    }
    assertFalse(exited);
    assertTrue(d.isShowing());
    assertEquals(SETTINGS, read("design.lci"));
    assertFalse(file("design.amp").exists() || file("design.art").exists());
  }

  @Test
  public void cancelAndClosingTheWindowExitWritingNothing() throws Exception {
    CFensaDex d = start(SETTINGS);
    onEventThread(() -> {
      d.checkpointroute.doClick();
      d.cancel.doClick();
    });
    assertTrue(exited);
    // Reset so that the window-closing exit is checked on its own.
    exited = false;
    onEventThread(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    assertTrue(exited);
    assertEquals(SETTINGS, read("design.lci"));
    // Only design.lci is in the folder, so no option file was written.
    assertEquals(1, dir.list().length);
  }

  /* Types the delay into the field and presses Enter there. */
  static Runnable enter(CFensaDex d, String delay) {
    return () -> {
      d.chkptmaplogifield.setText(delay);
      // postActionEvent fires the field's action listeners the way pressing Enter does.
      d.chkptmaplogifield.postActionEvent();
    };
  }

  @Test
  public void enterInTheDelayFieldUpdatesTheRouteEstimate() throws Exception {
    CFensaDex d = start(SETTINGS);
    onEventThread(enter(d, "45"));
    assertEquals("55", d.chkptmapdlylabel.getText());
    // After each rejected entry, both the field and the estimate are expected to keep 45 and 55.
    for (String delay : new String[] {"0", "x"}) {
      assertEquals(delay + " is not valid entry for the Estimated Logic Delay.", message("Invalid Entry", enter(d, delay)));
      assertEquals("45", d.chkptmaplogifield.getText());
      assertEquals("55", d.chkptmapdlylabel.getText());
    }
  }

  @Test
  public void helpShowsTheOptionsAndKeepsTheDialog() throws Exception {
    CFensaDex d = start(SETTINGS);
    String help = message("Timing Checkpoint Options Help", d.help::doClick);
    // The help text is expected to name the checkbox, the Continue/Stop choice and the 1 to 99 %
    // range for the delay.
    assertTrue(help.contains("Run Checkpoint") && help.contains("Continue or Stop") && help.contains("1 to 99 %"));
    assertTrue(d.isShowing());
    assertFalse(exited);
  }
}
