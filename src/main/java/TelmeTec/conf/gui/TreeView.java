/*
 * Shows a configuration as an editable tree in a Swing frame. The levels are partitions, crates,
 * RODs, MURs and modules, and each module has five text leaves. MyModel answers every JTree query
 * by asking the Configuration again, so the tree holds no copy of the structure. Node objects come
 * from ConfigGui lookups. A right-click rebuilds the shared popup menu for the node's type.
 * ActionHandler then changes the configuration and calls MyModel.modified with the path from the
 * root to the changed node, so the tree reloads that subtree.
 */
package TelmeTec.conf.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.omg.CORBA.IntHolder;

import sctConf.Configuration;
import sctConf.ConfigurationException;
import sctConf.RodConfig;
import sctConf.SlaveConfig;

public class TreeView extends JFrame {

  /**
   * Supplies the node objects (partitions, crates, RODs, MURs, modules) that the model returns and
   * that paths passed to modified must contain.
   */
  private ConfigGui configGui;
  private Configuration conf;
  private JTree tree;
  private final JFrame treeFrame;

  /**
   * Each menu item gets its own handler, bound to the node that was right-clicked. The label
   * argument is not kept. The handler dispatches first on the target's type, then on the command
   * string. Partition targets fall through to the final "Can't do that yet!" branch.
   */
  class ActionHandler implements ActionListener {
    Object target;
    public ActionHandler(String label, Object o) {
      target = o;
    }
    public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      System.out.println("Do "+cmd+" on "+target);
      if(target instanceof ConfigGui.Crate) {
        ConfigGui.Crate c = (ConfigGui.Crate)target;
        if(cmd == "Clear RODs in crate") {
          System.out.println("Don't know that one yet");
        } else if(cmd == "Add ROD to crate") {
          // Several things to do here.
          // First, create ROD in conf with next index.
          // Then tell model that structure has changed and update.
          try {
            // The indexes of the existing RODs are read only to pick the next free index.
            int[] indexes = conf.listRodsInCrate(c.partition(), c.index());
            RodConfig rc = new RodConfig();
            // A new ROD always gets four slaves with empty file names, so that configureROD
            // receives a fully populated RodConfig.
            rc.slaves = new SlaveConfig[4];
            for(int i=0; i<4; i++) {
              rc.slaves[i] = new SlaveConfig();
              rc.slaves[i].emifFile = "";
              rc.slaves[i].ipramFile = "";
              rc.slaves[i].idramFile = "";
              rc.slaves[i].extFile = "";
            }
            // The new ROD takes the index after the highest one. For example, RODs 0 and 2 give
            // the new one index 3. It carries four slaves whose file names are all empty.
            int next = 0;
            for(int i=0; i<indexes.length; i++) {
              if(indexes[i] >= next) {
                next = indexes[i]+1;
              }
            }
            // The ROD is stored first. The path from the root to the crate then tells the tree to
            // reload the crate's children, which calls listRodsInCrate again and picks up the new
            // ROD.
            conf.configureROD(c.partition(), c.index(), next, rc);
            Object kids[] = {"Partitions", configGui.getPartition(c.partition()), target};
            treeModel.modified(kids);
          } catch (ConfigurationException f) {
            System.out.println("ROD creation failed");
          }  
        } else {
          System.out.println("Unknown action "+cmd+" on Crate "+c);
        }
      } else if(target instanceof ConfigGui.Rod) {
        ConfigGui.Rod r = (ConfigGui.Rod)target;
        if(cmd == "View ROD info") {
          JFrame rodView = new RODView(conf, r);
          rodView.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
              e.getWindow().dispose();
            }});
          rodView.pack();
          rodView.setVisible(true);
        } else if(cmd == "Add Module to ROD") {
          int[] murIndexes = new int[100];
          System.out.println("Adding ROD "+target);
          // The dialog is modal, so show() blocks until it is closed and the getters are read
          // afterwards.
          dialog.setROD(r);
          dialog.show();
          System.out.println("Got back some selections "+
                             dialog.getMyMUR()+" "+dialog.getMyPos()+" "+dialog.getMySN());
          try {
            throw new ConfigurationException("Can't create Module - feature removed!");
          } catch (ConfigurationException f) {
            System.out.println("CreateModule failed with "+f);
          }  
        } else {
          System.out.println("Unknown action "+cmd+" on ROD ");
        }
      } else if(target instanceof ConfigGui.MUR) {
        ConfigGui.MUR m = (ConfigGui.MUR)target;
        // A module needs two choices: a serial number from the unused-module list, then a free
        // position from 1 to 6. The mapping is made only if both were chosen.
        if(cmd == "Add Module to MUR") {
          String sn = null;
          int s = -1;
          ModuleListView mlv = new ModuleListView(conf);
          Vector list = mlv.getList();
          // With an empty list sn stays null, so the position is still asked for but no mapping
          // follows.
          if(list.size()==0) {
            System.out.println("No modules to select");
          } else {
            Object obj[] = new Object[list.size()];
            list.copyInto(obj);
            String selectedModule = (String)
              JOptionPane.showInputDialog(
                  (JComponent)e.getSource(),
                  "Select an unused module",
                  "Module selector",
                  JOptionPane.WARNING_MESSAGE,
                  null,
                  obj,
                  obj[0]);
            System.out.println("Found a module! "+selectedModule);
            sn = selectedModule;
          }
          try {
            // Get list of currently occupied positions.
            String mods[] = conf.listModulesInMUR(m.partition(), m.id());
            final int len = 6;
            int pos[] = new int[len];
            for(int i=0; i<mods.length; i++) {
              IntHolder b = new IntHolder();
              IntHolder r = new IntHolder();
              conf.translateFromSN(mods[i], b, r);
              pos[r.value-1] = 1;
            }
            // The array is sized by the module count, so each listed module must occupy a distinct
            // position.
            Integer[] freePos = new Integer[len-mods.length];
            int fp = 0;
            for(int i=1; i<=len; i++) {
              if(pos[i-1]==0) {
                freePos[fp++] = new Integer(i);
              }
            }
            // With all six positions taken, freePos is empty and no dialog is shown, so s stays
            // -1.
            if(mods.length < len) { 
              Integer inputValue = (Integer)
                JOptionPane.showInputDialog(
                    (JComponent)e.getSource(),
                    "Select an unused position",
                    "Position selector",
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    freePos,
                    freePos[0]);
              // A cancelled dialog leaves the position unset
              if(inputValue != null) {
                s = inputValue.intValue();
              }
            } else {
              System.out.println("No positions free");
            }
            System.out.println("Got position "+s);
          } catch (ConfigurationException f) {
            System.out.println("Bad configuration for getting MUR list");
          }
          if(sn!=null && s!=-1) {
            System.out.println("Mapping module "+sn+" in MUR "+m.id()+" to number "+s);
            try {
              // The second position is derived as s%6+1. For example, s=3 gives 4 and s=6 wraps to
              // 1.
              conf.mapModuleMUR(m.id(), s, m.id(), s%6+1, sn);
              // The path must run from the root down to the MUR, using the same objects the model
              // returns, for the tree to locate the node whose children changed.
              Object kids[] = {"Partitions", configGui.getPartition(m.partition()),
                               configGui.getCrate(m.crate(), m.partition()),
                               configGui.getRod(m.rod(), m.partition(), m.crate()),
                               target};
              for(int i=0; i<5; i++) {
                System.out.println(i+": "+kids[i]);
              }
              treeModel.modified(kids);
            } catch (ConfigurationException f) {
              System.out.println("Failed to map module");
            }
          }
        } else {
          System.out.println("Unknown action "+cmd+" on MUR "+m);
        }
      } else if(target instanceof ConfigGui.Module) {
        ConfigGui.Module m = (ConfigGui.Module)target;
        if(cmd == "View module info") {
          // Each request opens a separate window that is disposed when closed.
          JFrame modView = new ModuleView(conf, m);
          modView.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
              e.getWindow().dispose();
            }});
          modView.pack();
          modView.setVisible(true);
        } else {
          System.out.println("Unknown action "+cmd+" on module "+m);
        }
      } else if(target == "Partitions") {
        System.out.println("Permission denied!");
      } else {
        System.out.println("Can't do that yet!");
      }
    }
  }

  /**
   * Checks both the press and the release because isPopupTrigger is true on one or the other
   * depending on the platform.
   */
  private class MouseClickHandler extends MouseAdapter {

    private JMenuItem menuWithAction(String s, Object o) {
      JMenuItem mi = new JMenuItem(s);
      mi.addActionListener(new ActionHandler(s, o));
      return mi;
    }

    private void checkPopup(MouseEvent e) {
      // The node under the pointer is selected even for clicks that are not popup triggers.
      TreePath path = tree.getPathForLocation(e.getX(), e.getY());
      if(path!=null) {
        tree.setSelectionPath(path);
        if(e.isPopupTrigger()) {
          Object last = path.getLastPathComponent();
          System.out.println("Last in path is: "+last);
          try {
            // JPopupMenu.remove(int) throws IllegalArgumentException once the menu is empty. That
            // exception ends the clearing loop, and the menu is rebuilt inside the catch.
            while(true) {
              popup.remove(0);
            }
          } catch (IllegalArgumentException f) {
            if(last!=null) {
              if(last=="Partitions") {
                popup.add(menuWithAction("Clear everything", last));
              } else if(last instanceof ConfigGui.MyPartition) {
                popup.add(menuWithAction("Clear crates", last));
                popup.add(menuWithAction("Add crate to Partition", last));
              } else if(last instanceof ConfigGui.Crate) {
                popup.add(menuWithAction("Clear RODs in crate", last));
                popup.add(menuWithAction("Add ROD to crate", last));
              } else if(last instanceof ConfigGui.Rod) {
                popup.add(menuWithAction("View ROD info", last));
              } else if(last instanceof ConfigGui.MUR) {
                popup.add(menuWithAction("Add Module to MUR", last));
              } else if(last instanceof ConfigGui.Module) {
                popup.add(menuWithAction("View module info", last));
                popup.add(menuWithAction("Edit module mappings", last));
              }
            }              
            // Nodes of other types, such as a module's text leaves, leave the menu empty, and an
            // empty menu is not shown.
            if (popup.getComponents().length>0) {
              popup.show(tree, e.getX(), e.getY());
            }
          }
        }
      }
    }
    public void mousePressed(MouseEvent e) {
      checkPopup(e);
    }
    public void mouseReleased(MouseEvent e) {
      checkPopup(e);
    }
  }
  /**
   * A single menu, shared by all nodes and rebuilt on every popup trigger.
   */
  private JPopupMenu popup;
  private MyModel treeModel;

  /**
   * Created once and reused for every "Add Module to ROD" request.
   */
  private MURSelectDialog dialog;

  /**
   * Builds the model, tree, mouse handling, dialog and popup. It does not pack or show the frame,
   * so the caller has to.
   */
  public TreeView(ConfigGui configGui, Configuration conf) {
    super("Tree view");
    this.configGui = configGui;
    this.conf = conf;

    treeModel = new MyModel(this.conf);
    tree = new JTree(treeModel);
    treeFrame = this;

    // Create scroll pane to hold tree
    JScrollPane tp = new JScrollPane(tree);
    // Lets window events reach this frame's processWindowEvent even when no listener is
    // registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    tree.addMouseListener(new MouseClickHandler());

    // Create dialog for MUR/position selection
    dialog = new MURSelectDialog(this, this);

    // This placeholder item is cleared on the first popup trigger.
    popup = new JPopupMenu();
    JMenuItem item = new JMenuItem("Do nothing");
    popup.add(item);
    tp.setPreferredSize(new Dimension(500,300));
    getContentPane().add(tp, BorderLayout.CENTER);
    System.out.println("Set up GUI, wait for it to run");
  }

  /**
   * The root is the String "Partitions". Any other String node is a text leaf under a module.
   * Counts, children and indexes come from the same Configuration list calls, so positions agree
   * between the three methods.
   */
  public class MyModel implements TreeModel {
    Configuration conf;
    Vector listeners;

    public MyModel(Configuration conf) {
      this.conf = conf;
      this.listeners = new Vector();
    }

    public Object getRoot() {
      return "Partitions";
    }

    /**
     * Children at the partition and crate levels are fetched by passing the position straight to
     * ConfigGui. ROD children map the position through listRodsInCrate. For example, a crate with
     * RODs [0,2] returns ROD 2 as child 1.
     */
    public Object getChild(Object parent, int index) {
      System.out.print("getChild");
      Object os = null;
      try {
        if(parent == "Partitions") {
          os = configGui.getPartition(index);
        } else if(parent instanceof ConfigGui.MyPartition) {
          ConfigGui.MyPartition mp = (ConfigGui.MyPartition)parent;
          os = configGui.getCrate(index, mp.index());
        } else if(parent instanceof ConfigGui.Crate) {
          ConfigGui.Crate c = (ConfigGui.Crate)parent;
          int rods[] = conf.listRodsInCrate(c.partition(), c.index());
          os = configGui.getRod(rods[index], c.partition(), c.index());
        } else if(parent instanceof ConfigGui.Rod) {
          ConfigGui.Rod rod = (ConfigGui.Rod)parent;
          // conf.listMURSInRod(partition, crate, rod) returns array of MUR ids
          int murs[] = conf.listMURSInRod(rod.partition(), rod.crate(), rod.index());
          // Both the position and the MUR id at that position are passed to getMUR.
          os = configGui.getMUR(index, murs[index], rod.partition(), rod.crate(), rod.index());
        } else if(parent instanceof ConfigGui.MUR) {
          ConfigGui.MUR mur = (ConfigGui.MUR)parent;
          System.out.print(" Asked for child "+index+" of MUR "+mur);
          String ss[] = conf.listModulesInMUR(mur.partition(), mur.id());
          os = configGui.getModule(ss[index]);
        } else if(parent instanceof ConfigGui.Module) {
          ConfigGui.Module mod = (ConfigGui.Module)parent;
          IntHolder m = new IntHolder();
          IntHolder p = new IntHolder();
          conf.translateFromSN(mod.toString(), m, p);
          switch(index) {
          case 0:
            try {
              IntHolder b = new IntHolder();
              IntHolder r = new IntHolder();
              IntHolder n = new IntHolder();
              conf.translateToBarrel(m.value, p.value, b, r, n);
              os = "Barrel "+b.value+" Row "+r.value+" Number "+n.value;
            } catch (ConfigurationException f) {
              os = "No barrel mapping defined";
            }
            break;
          case 1:
            try {
              IntHolder crate = new IntHolder();
              IntHolder rodn = new IntHolder();
              IntHolder slot = new IntHolder();
              IntHolder inst = new IntHolder();
              conf.translateToROD(m.value, p.value, crate, rodn, slot, inst);
              os = crate.value+" "+rodn.value+" "+slot.value+" "+inst.value;
            } catch (ConfigurationException f) {
              os = "No ROD mapping defined";
            }
            break;
          case 2:
            try {
              IntHolder crate = new IntHolder();
              IntHolder ch = new IntHolder();
              IntHolder type = new IntHolder();
              conf.translateToPowerSupply(m.value, p.value, crate, ch, type);
              os = "Power: "+crate.value+" "+ch.value+" "+type.value;
            } catch (ConfigurationException f) {
              os = "No power mapping defined";
            }
            break;
          case 3:
            // Shows the MUR and position that translateFromSN produced above.
            os = "MUR "+m.value+": "+p.value;
            break;
          case 4:
            try {
              conf.getModuleConfig(mod.getSN());
              os = "Module Configuration defined";
            } catch (ConfigurationException f) {
              os = "No module configuration defined!";
            }
            break;
          } 
        } else if(parent instanceof String) {
          os = null;
        }
      } catch (ConfigurationException e) {
        os = "Exception getting result";
      }
      System.out.println(".");
      return os;
    }

    /**
     * Returns 0 for null, for unknown types and on any ConfigurationException, so the tree shows
     * such nodes as empty.
     */
    public int getChildCount(Object parent) {
      System.out.print("getChildCount");
      int rv = 0;
      try {
        if(parent == null) {
          rv = 0;
        } else if(parent == "Partitions") {
          int parts[] = conf.listPartitions();
          rv = parts.length;
        } else if(parent instanceof ConfigGui.MyPartition) {
          ConfigGui.MyPartition mp = (ConfigGui.MyPartition)parent;
          int crates[] = conf.listCratesInPartition(mp.index());
          rv = crates.length;
        } else if(parent instanceof ConfigGui.Crate) {
          ConfigGui.Crate c = (ConfigGui.Crate)parent;
          int rods[] = conf.listRodsInCrate(c.partition(), c.index());
          rv = rods.length;
        } else if(parent instanceof ConfigGui.Rod) {
          ConfigGui.Rod rod = (ConfigGui.Rod)parent;
          // conf.listMURSInRod(partition, crate, rod) returns array of MUR ids
          int murs[] = conf.listMURSInRod(rod.partition(), rod.crate(), rod.index());
          rv = murs.length;
        } else if(parent instanceof ConfigGui.MUR) {
          ConfigGui.MUR mur = (ConfigGui.MUR)parent;
          String ss[] = conf.listModulesInMUR(mur.partition(), mur.id());
          rv = ss.length;
        } else if(parent instanceof ConfigGui.Module) {
          // Must match the cases 0 to 4 handled in getChild.
          rv = 5;
        } else if(parent instanceof String) {
          rv = 0;
        } else {
          rv = 0;
        }
      } catch (ConfigurationException e) {
        rv = 0;
      }
      System.out.println(" "+rv+".");
      return rv;
    }

    /**
     * Finds the child's id in the same list that getChild indexes. If the id appears more than
     * once, the last match wins. Returns -1 when it is absent.
     */
    public int getIndexOfChild(Object parent, Object child) {
      System.out.print("getIndexOfChild");
      int rv = -1;
      try {

        if(parent == null) {
          rv = -1;
        } else if(parent == "Partitions" ) {
          int parts[] = conf.listPartitions();
          int part = ((ConfigGui.MyPartition)child).index();// Should maybe check that it's a MyPartition?
          for(int i=0; i< parts.length; i++) {
            if(parts[i] == part) {
              rv = i;
            }
          }
        } else if(parent instanceof ConfigGui.MyPartition) {
          ConfigGui.Crate crate = (ConfigGui.Crate)child;
          ConfigGui.MyPartition mp = (ConfigGui.MyPartition)parent;
          int crates[] = conf.listCratesInPartition(mp.index());
          int ind = crate.index();
          for(int i=0; i< crates.length; i++) {
            if(crates[i] == ind) {
              rv = i;
            }
          }
        } else if(parent instanceof ConfigGui.Crate) {
          ConfigGui.Rod rod = (ConfigGui.Rod)child;
          ConfigGui.Crate c = (ConfigGui.Crate)parent;
          int rods[] = conf.listRodsInCrate(c.partition(), c.index());
          int ind = rod.index();
          for(int i=0; i< rods.length; i++) {
            if(rods[i] == ind) {
              rv = i;
            }
          }
        } else if(parent instanceof ConfigGui.Rod) {
          ConfigGui.MUR mur = (ConfigGui.MUR)child;
          ConfigGui.Rod rod = (ConfigGui.Rod)parent;
          int murs[] = conf.listMURSInRod(rod.partition(), rod.crate(), rod.index());
          int ind = mur.id();
          for(int i=0; i< murs.length; i++) {
            if(murs[i] == ind) {
              rv = i;
            }
          }
        } else if(parent instanceof ConfigGui.MUR) {
          ConfigGui.Module mod = (ConfigGui.Module)child;
          ConfigGui.MUR mur = (ConfigGui.MUR)parent;
          String ss[] = conf.listModulesInMUR(mur.partition(), mur.id());
          String sn = mod.getSN();
          for(int i=0; i< ss.length; i++) {
            if(ss[i] != null && ss[i].equals(sn)) {
              rv = i;
            }
          }
          // The MUR found here is only printed and does not affect the result.
          IntHolder b = new IntHolder();
          IntHolder r = new IntHolder();
          conf.translateFromSN(mod.toString(), b, r);
          System.out.println("translateFromSN returned MUR "+b.value+" Stored is "+mur.id());
        } else if(parent instanceof ConfigGui.Module) {
          // Module leaves are regenerated strings, so they are found by comparing with equals
          // against a fresh getChild for each of the five positions.
          for(int i=0; i<5; i++) {
            if(child.equals(getChild(parent, i))) {
              rv = i;
            }
          }
          System.out.println("Count strings...");
        } else if(parent instanceof String) {
          rv = -1;
        }
      } catch (ConfigurationException e) {
        // A lookup failure reports -1, as for a child that is not listed.
        rv = -1;
      }
      System.out.println(" "+rv+".");
      return rv;
    }
    /**
     * Only text nodes are leaves. Structural nodes stay expandable even when they have no
     * children.
     */
    public boolean isLeaf(Object obj) {
      boolean bb = false;
      if(obj instanceof String && obj != "Partitions") {
        bb = true;
      }
      return bb;
    }
    /**
     * Nothing is stored because the tree does not edit node values.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    public void addTreeModelListener(TreeModelListener l) {
      System.out.println("Add listener "+l);
      listeners.add(l);
    }
    public void removeTreeModelListener(TreeModelListener l) {
      System.out.println("Remove listener "+l);
      listeners.remove(l);
    }
    /**
     * The argument is ignored, and the whole tree from the root is reported as changed.
     */
    public void modified(Object target) {
      Enumeration e = listeners.elements();
      while(e.hasMoreElements()) {
        TreeModelListener lis = (TreeModelListener)e.nextElement();
        Object kids[] = {"Partitions"};
        // The root node starts with level 0.
        lis.treeStructureChanged(new TreeModelEvent(this, kids));
      }
    }
    /**
     * kids is the path from the root to the node whose children changed. Each listener reloads
     * everything below that node.
     */
    public void modified(Object kids[]) {
      Enumeration e = listeners.elements();
      while(e.hasMoreElements()) {
        TreeModelListener lis = (TreeModelListener)e.nextElement();
        lis.treeStructureChanged(new TreeModelEvent(this, kids));
      }
    }
  }

  /**
   * A modal dialog. It is a static nested class, so it reaches the configuration through the
   * TreeView passed to its constructor.
   */
  public static class MURSelectDialog extends JDialog {
    ConfigGui.Rod myRod;
    private final TreeView treeView;
    MURSelectDialog(TreeView treeView, Frame owner) {
      super(owner, "Select MUR and position", true);
      this.treeView = treeView;
      Box vb = Box.createVerticalBox();
      JLabel what = new JLabel(""+myRod);
      vb.add(what);
      getContentPane().add(vb);
    }
    void setROD(ConfigGui.Rod _r) {
      myRod = _r;
    }
    int getMyPos() {
      return 5;
    }
    String getMySN() {
      return "2022018000000";
    }
    /**
     * Returns the first MUR of the ROD given to setROD, or 0 if the lookup fails. setROD must be
     * called before this method.
     */
    int getMyMUR() {
      int rv = 0;
      try {
        int[] mursInRod = treeView.conf.listMURSInRod(myRod.partition(), myRod.crate(), myRod.index());
        rv = mursInRod[0];
      } catch (ConfigurationException e) {
        System.out.println("No MURs in ROD? "+e);
      }
      return rv;
    }
  }
  
}
