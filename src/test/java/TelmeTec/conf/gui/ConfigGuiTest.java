/*
 * Drives the tree window on the example configuration from the Swing event thread. It opens popups
 * with made-up right-clicks, answers option dialogs from a polling thread, and checks the tree
 * model, the window labels and whatever the actions print. Each test gets a freshly loaded
 * FileConfiguration, ConfigGui and TreeView from start, and closeWindows disposes every window
 * afterwards, so changes made through menus in one test are not seen by the next. Tree paths are
 * built from nodes that gui makes anew, and they match the tree's nodes because those nodes
 * compare by their fields.
 */
package TelmeTec.conf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sctConf.FileConfiguration;

/** Uses the program as a user does: through the tree's popup menus, the dialogs and the windows. */
public class ConfigGuiTest {

  /**
   * Like Runnable but allowed to throw checked exceptions, so edt can pass them back to the test.
   */
  interface SwingTask {
    void run() throws Exception;
  }

  private FileConfiguration conf;
  private ConfigGui gui;
  private TreeView treeView;
  private JTree tree;
  private TreeModel model;

  /** Joins the parts as ConfigGui.main does, but keeps them at hand. */
  @Before
  public void start() throws Exception {
    // find(...).get(0) takes the first JTree in depth-first order and fails if the window holds
    // none.
    edt(() -> {
      conf = new FileConfiguration("stubs/example.conf");
      gui = new ConfigGui(conf);
      treeView = new TreeView(gui, conf);
      treeView.pack();
      treeView.setVisible(true);
      tree = find(treeView, JTree.class).get(0);
      model = tree.getModel();
    });
  }

  @After
  public void closeWindows() throws Exception {
    // Disposes every window, including those opened by main, by ROD views and by MUR editors.
    edt(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  /**
   * invokeAndWait blocks until the task is done. An Exception caught on the event thread is kept
   * in the one-slot array, which a lambda may write where it couldn't assign a local, and is
   * rethrown on the test thread. An AssertionError is not an Exception, so it skips the slot and
   * reaches the caller wrapped in the InvocationTargetException that invokeAndWait throws; the
   * test still fails.
   */
  private static void edt(SwingTask task) throws Exception {
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        task.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /**
   * Walks depth first with the parent before its children, c itself included; tests that use
   * get(1) or a label's position depend on this order.
   */
  private static <T> List<T> find(Component c, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(c)) {
      found.add(type.cast(c));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }

  private static List<String> labels(Component c) {
    List<String> texts = new ArrayList<>();
    for (JLabel label : find(c, JLabel.class)) {
      texts.add(label.getText());
    }
    return texts;
  }

  /** The newest showing window of that type whose title starts with the given text. */
  private static <T extends Window> T window(Class<T> type, String title) {
    T found = null;
    for (Window w : Window.getWindows()) {
      if (type.isInstance(w) && w.isShowing() && (title == null || ((JFrame) w).getTitle().startsWith(title))) {
        found = type.cast(w);
      }
    }
    return found;
  }

  private static TreePath path(Object... nodes) {
    return new TreePath(nodes);
  }

  /**
   * Partition is fixed at 0, and the arguments are reordered for gui.getMUR: mur(1, 0, 0, 20) is
   * MUR 20, first in ROD 0 of crate 1.
   */
  private TreePath mur(int crate, int rod, int index, int id) {
    return path("Partitions", gui.getPartition(0), gui.getCrate(crate, 0), gui.getRod(rod, 0, crate),
                gui.getMUR(index, id, 0, crate, rod));
  }

  /**
   * Reads through the model, so it sees children whether or not the node is expanded.
   */
  private List<Object> children(Object parent) {
    List<Object> kids = new ArrayList<>();
    for (int i = 0; i < model.getChildCount(parent); i++) {
      kids.add(model.getChild(parent, i));
    }
    return kids;
  }

  /** Opens the popup on the node at the end of path and clicks the item; gives what was printed. */
  private String menu(TreePath path, String item) throws Exception {
    // System.out is swapped for an autoflushing buffer so that messages the action prints can be
    // returned; finally puts it back even when the click fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      edt(() -> {
        // A node under a collapsed parent has no bounds, so getPathBounds would give null and the
        // click coordinates would fail.
        tree.expandPath(path.getParentPath());
        Rectangle r = tree.getPathBounds(path);
        // A right-button press two pixels inside the node's bounds, marked as a popup trigger.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                                          r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        // The popup is expected as the first element of the menu selection; clearing the selection
        // closes it before an item is clicked.
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        MenuSelectionManager.defaultManager().clearSelectedPath();
        for (JMenuItem mi : find(popup, JMenuItem.class)) {
          if (mi.getText().equals(item)) {
            // Every item with that text is clicked with no press delay. The action runs here on
            // the event thread, so what it prints lands in the buffer. A modal dialog it opens
            // runs its own event loop, where the Dialogs thread's invokeLater answers reach it.
            mi.doClick(0);
          }
        }
      });
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  /** Answers the option dialogs that a menu item shows, in turn; null cancels. Any dialog past them is cancelled. */
  static class Dialogs extends Thread {
    private final Object[] answers;
    /**
     * Written by the test thread and read by the poller, hence volatile.
     */
    private volatile boolean done;
    /**
     * Read in finish only after join, which makes the poller's writes visible.
     */
    int shown;

    Dialogs(Object... answers) {
      this.answers = answers;
      setDaemon(true);
      start();
    }

    public void run() {
      while (!done) {
        for (Window w : Window.getWindows()) {
          List<JOptionPane> panes = find(w, JOptionPane.class);
          if (w.isShowing() && !panes.isEmpty()) {
            // Dialogs beyond the given answers get null and so are cancelled, and they are still
            // counted.
            Object answer = shown < answers.length ? answers[shown] : null;
            shown++;
            JOptionPane pane = panes.get(0);
            // The pane is changed on the event thread. Setting its value ends the dialog
            // JOptionPane built, and the input value is what an input dialog returns.
            SwingUtilities.invokeLater(() -> {
              pane.setInputValue(answer == null ? JOptionPane.UNINITIALIZED_VALUE : answer);
              pane.setValue(answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
            });
            // Waits until that dialog is hidden so that the next sweep doesn't answer and count it
            // again.
            while (w.isShowing()) {
              LockSupport.parkNanos(10_000_000);
            }
          }
        }
        LockSupport.parkNanos(10_000_000);
      }
    }

    /**
     * The returned count lets a test check how many dialogs an action opened. join waits out the
     * current sweep, including any dialog still being closed.
     */
    int finish() throws InterruptedException {
      done = true;
      join();
      return shown;
    }
  }

  @Test
  public void startOpensTheTreeAndThePhysicalView() throws Exception {
    // main runs on the event thread as Swing code should; the window it opens is a second TreeView
    // besides the one start made, and window picks the later one.
    edt(() -> ConfigGui.main(new String[] {"stubs/example.conf"}));
    TreeView started = window(TreeView.class, "Tree view");
    assertNotEquals(treeView, started);
    assertEquals(JFrame.EXIT_ON_CLOSE, started.getDefaultCloseOperation());
    assertNotNull(window(PhysicalView.class, null));
  }

  @Test
  public void browsesFromPartitionsToAModuleUnderCrate1() {
    // The root is the plain string "Partitions", and the model gives equal, freshly made nodes for
    // its children.
    assertEquals(Arrays.asList(gui.getPartition(0)), children("Partitions"));
    assertEquals("[Crate 0, Crate 1]", children(gui.getPartition(0)).toString());
    Object rod = children(gui.getCrate(1, 0)).get(0);
    assertEquals("[MUR 20, MUR 21]", children(rod).toString());
    Object mur20 = children(rod).get(0);
    // getIndexOfChild finds the child by equality, so index 1 comes back for the node at index 1.
    assertEquals(1, model.getIndexOfChild(mur20, model.getChild(mur20, 1)));
    Object mur21 = children(rod).get(1);
    Object module = children(mur21).get(0);
    assertEquals("20220330200034", module.toString());
    // A module's children are plain strings in this order: barrel, ROD numbers, power, MUR place
    // and configuration status.
    assertEquals(Arrays.asList("Barrel 3 Row 2 Number -4", "1 0 1 3", "No power mapping defined", "MUR 21: 4",
                               "Module Configuration defined"), children(module));
    assertEquals("No module configuration defined!", children(children(mur20).get(1)).get(4));
  }

  @Test
  public void menuItemsWithoutAnActionAnswerWithAMessage() throws Exception {
    TreePath partition = path("Partitions", gui.getPartition(0));
    assertTrue(menu(path("Partitions"), "Clear everything").contains("Permission denied!"));
    assertTrue(menu(partition, "Add crate to Partition").contains("Can't do that yet!"));
    assertTrue(menu(partition.pathByAddingChild(gui.getCrate(0, 0)), "Clear RODs in crate")
               .contains("Don't know that one yet"));
    TreePath module = mur(0, 0, 0, 10).pathByAddingChild(gui.getModule("20220330200001"));
    assertTrue(menu(module, "Edit module mappings").contains("Unknown action Edit module mappings on module"));
  }

  @Test
  public void addRodToCrateShowsTheNextRodsAtOnce() throws Exception {
    // The crate is expanded first so that the added ROD gets a visible row, which getRowForPath
    // then checks.
    TreePath crate = path("Partitions", gui.getPartition(0), gui.getCrate(1, 0));
    edt(() -> tree.expandPath(crate));
    menu(crate, "Add ROD to crate");
    menu(crate, "Add ROD to crate");
    // Two adds to a crate listing RODs 0 and 2 give 3 and 4, after the highest number rather than
    // in the gap at 1.
    assertEquals("[ROD 0, ROD 2, ROD 3, ROD 4]", children(crate.getLastPathComponent()).toString());
    assertNotEquals(-1, tree.getRowForPath(crate.pathByAddingChild(gui.getRod(4, 0, 1))));
    menu(crate.pathByAddingChild(gui.getRod(4, 0, 1)), "View ROD info");
    assertTrue(labels(window(RODView.class, null)).containsAll(Arrays.asList("0", "")));
  }

  @Test
  public void addModuleToMURMapsTheChosenModulesAtOnce() throws Exception {
    TreePath mur = mur(1, 0, 0, 20);
    edt(() -> tree.expandPath(mur));
    // Each add opens two dialogs, one choosing the module and one choosing its number in the MUR,
    // which is why there are four answers for two adds.
    Dialogs dialogs = new Dialogs("20220330200102", 4, "20220330200103", 6);
    menu(mur, "Add Module to MUR");
    menu(mur, "Add Module to MUR");
    assertEquals(4, dialogs.finish());
    // Modules are listed by number in the MUR, 1 to 6, so the module placed at 4 appears between
    // those already there.
    assertEquals("[20220330200022, 20220330200102, 20220330200025, 20220330200103]",
                 children(mur.getLastPathComponent()).toString());
    assertEquals("MUR 20: 6", children(gui.getModule("20220330200103")).get(3));
    assertNotEquals(-1, tree.getRowForPath(mur.pathByAddingChild(gui.getModule("20220330200103"))));
    // After the adds, 20220330200101 is the only module no MUR holds.
    assertEquals("[20220330200101]", new ModuleListView(conf).getList().toString());
  }

  @Test
  public void addModuleToMURMapsNothingWhenNoChoiceIsLeft() throws Exception {
    // MUR 10 has no free number, so the module choice is followed by the message and no second
    // answer is used.
    Dialogs dialogs = new Dialogs("20220330200101");
    assertTrue(menu(mur(0, 0, 0, 10), "Add Module to MUR").contains("No positions free"));
    assertEquals(1, dialogs.finish());
    // Cancelling the number choice on MUR 11 maps nothing, as does cancelling the module choice in
    // the next call; each call counts two dialogs.
    dialogs = new Dialogs("20220330200101", null);
    menu(mur(0, 0, 1, 11), "Add Module to MUR");
    assertEquals(2, dialogs.finish());
    dialogs = new Dialogs(null, 2);
    menu(mur(0, 0, 1, 11), "Add Module to MUR");
    assertEquals(2, dialogs.finish());
    assertEquals(2, children(mur(0, 0, 1, 11).getLastPathComponent()).size());
    assertEquals(3, new ModuleListView(conf).getList().size());
    // charAt(13) is the serial's last digit, so 20220330200101, 20220330200102 and 20220330200103
    // go to numbers 1, 2 and 3 of MUR 12. This leaves no unplaced module for the last add.
    for (String sn : new String[] {"20220330200101", "20220330200102", "20220330200103"}) {
      conf.mapModuleMUR(12, sn.charAt(13) - '0', 12, 1, sn);
    }
    dialogs = new Dialogs(5);
    assertTrue(menu(mur(0, 1, 0, 12), "Add Module to MUR").contains("No modules to select"));
    assertEquals(1, dialogs.finish());
    assertEquals(3, children(mur(0, 1, 0, 12).getLastPathComponent()).size());
  }

  @Test
  public void viewRodInfoShowsItsMURsAndConfiguration() throws Exception {
    // The labels expected here come from MURPanel: "No MUR 2" and "No MUR 7" are places past the
    // end of the ROD's MUR list.
    menu(path("Partitions", gui.getPartition(0), gui.getCrate(0, 0), gui.getRod(0, 0, 0)), "View ROD info");
    List<String> shown = labels(window(RODView.class, null));
    assertTrue(shown.containsAll(Arrays.asList("MUR 10", "MUR 11", "20220330200006", "No MUR 2", "No MUR 7",
                                               "1800000", "s0.ipram", "s0.idram", "s0.ext")));
    menu(path("Partitions", gui.getPartition(0), gui.getCrate(0, 0), gui.getRod(1, 0, 0)), "View ROD info");
    assertTrue(labels(window(RODView.class, null)).contains("No Rod configuration information"));
  }

  @Test
  public void clickOnAMURPanelOpensThatMURInAnEditor() throws Exception {
    menu(path("Partitions", gui.getPartition(0), gui.getCrate(1, 0), gui.getRod(0, 0, 1)), "View ROD info");
    edt(() -> {
      // The second MURPanel holds MUR 21. Its listeners are called directly, since a dispatched
      // event needs no real mouse.
      MURPanel second = find(window(RODView.class, null), MURPanel.class).get(1);
      MouseEvent click = new MouseEvent(second, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
      for (MouseListener l : second.getMouseListeners()) {
        l.mouseClicked(click);
      }
    });
    // The editor lists numbers 1 to 6 with "free" wherever no module is set; MUR 21 holds one
    // module, at 4.
    assertEquals(Arrays.asList("MUR 21", "1: free", "2: free", "3: free", "4: 20220330200034", "5: free", "6: free"),
                 labels(window(JFrame.class, "MUR editor")));
  }

  @Test
  public void viewModuleInfoShowsItsMappingsAndChips() throws Exception {
    TreePath mur = mur(1, 0, 0, 20);
    menu(mur.pathByAddingChild(gui.getModule("20220330200022")), "View module info");
    // The first six labels are the serial number, the four mappings and the first chip; the last
    // label checked below is chip 11.
    List<String> shown = labels(window(ModuleView.class, "Module 20220330200022"));
    assertEquals(Arrays.asList("20220330200022", "MUR 20: 2", "ROD: 1 0 0 1", "Barrel 3 Row 1 Number 2",
                               "Power: 1 2 1", "Chip 0"), shown.subList(0, 6));
    assertEquals("Chip 11", shown.get(shown.size() - 1));
    menu(mur.pathByAddingChild(gui.getModule("20220330200025")), "View module info");
    assertEquals("No module configuration defined!", labels(window(ModuleView.class, "Module 20220330200025")).get(5));
    assertEquals("No power mapping defined", gui.getModule("20220330200034").getPower());
    assertEquals("No MUR mapping defined", gui.getModule("20220330200101").getMUR());
  }

  @Test
  public void physicalViewShowsTheChosenBarrelAndRows() throws Exception {
    // The view's combo boxes are package-visible fields. Their labels are expected to change as
    // soon as setSelectedItem returns: rows 1 to 2 leave 12 labels, and barrel 4 drops the module
    // seen in row 1.
    edt(() -> {
      PhysicalView view = new PhysicalView(conf);
      List<String> shown = labels(view);
      assertEquals(36, shown.size());
      assertEquals("position -6 ", shown.get(0));
      assertEquals("20220330200013 ", shown.get(3));
      assertEquals("20220330200001 ", shown.get(6));
      assertEquals("20220330200034 ", shown.get(26));
      view.rowStart.setSelectedItem(1);
      view.rowEnd.setSelectedItem(2);
      assertEquals("20220330200022 ", labels(view).get(7));
      assertEquals(12, labels(view).size());
      view.barrel.setSelectedItem(4);
      assertFalse(labels(view).contains("20220330200022 "));
    });
  }
}
