/*
 * Loads the configuration file named on the command line and opens a tree window and a
 * physical-layout window on it. It also builds the node objects the tree shows. Partition, crate,
 * ROD and MUR nodes are records of plain integers. A module node holds the configuration and a
 * serial number, and works out its mappings only when asked: it first turns the serial into a MUR
 * and number, then looks up the wanted mapping.
 */
package TelmeTec.conf.gui;

import javax.swing.JFrame;

import org.omg.CORBA.IntHolder;

import sctConf.Configuration;
import sctConf.ConfigurationException;
import sctConf.FileConfiguration;

/**
 * Starts the program on a configuration, and makes the nodes of the configuration tree. A node is
 * equal to any other made from the same coordinates, so a path built from fresh nodes finds the
 * nodes the tree shows.
 */
public class ConfigGui {

  /**
   * Only Module nodes read this; the other nodes carry numbers alone.
   */
  private final Configuration conf;

  public ConfigGui(Configuration conf) {
    this.conf = conf;
  }

  /**
   * With no argument it prints the usage and exits with status 1 before args[0] is read; any
   * exception from loading the file leaves main unhandled.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: ConfigGui <configuration file>");
      System.exit(1);
    }
    Configuration conf = new FileConfiguration(args[0]);
    ConfigGui configGui = new ConfigGui(conf);
    TreeView treeView = new TreeView(configGui, conf);
    // Only the tree window ends the program when closed; no close operation is set on the physical
    // view here.
    treeView.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    treeView.pack();
    treeView.setVisible(true);
    PhysicalView physicalView = new PhysicalView(conf);
    physicalView.pack();
    physicalView.setVisible(true);
  }

  public MyPartition getPartition(int partition) {
    return new MyPartition(partition);
  }

  /**
   * The crate comes before the partition here, the reverse of the record's order: getCrate(1, 0)
   * is crate 1 of partition 0.
   */
  public Crate getCrate(int crate, int partition) {
    return new Crate(partition, crate);
  }

  public Rod getRod(int rod, int partition, int crate) {
    return new Rod(partition, crate, rod);
  }

  /**
   * Both index and id count for equality although only id is shown, so a path built from fresh
   * nodes needs the MUR's right place in its ROD as well as its id.
   */
  public MUR getMUR(int index, int id, int partition, int crate, int rod) {
    return new MUR(partition, crate, rod, index, id);
  }

  public Module getModule(String sn) {
    return new Module(conf, sn);
  }

  public record MyPartition(int index) {
    public String toString() {
      return "Partition " + index;
    }
  }

  /**
   * The label omits the partition, so crates of different partitions can look alike while staying
   * unequal; the same holds for Rod.
   */
  public record Crate(int partition, int index) {
    public String toString() {
      return "Crate " + index;
    }
  }

  public record Rod(int partition, int crate, int index) {
    public String toString() {
      return "ROD " + index;
    }
  }

  /** index is the MUR's place in its ROD's list, id what the configuration knows it by. */
  public record MUR(int partition, int crate, int rod, int index, int id) {
    public String toString() {
      return "MUR " + id;
    }
  }

  public record Module(Configuration conf, String sn) {

    /** Works out one of the module's mappings from its MUR and number. */
    private interface Mapping {
      String of(int mur, int number) throws ConfigurationException;
    }

    /**
     * Either lookup failing gives "No <what> mapping defined", so a module that no MUR holds
     * reports no mapping of any kind, e.g. "No MUR mapping defined".
     */
    private String mapping(String what, Mapping mapping) {
      try {
        IntHolder mur = new IntHolder();
        IntHolder number = new IntHolder();
        conf.translateFromSN(sn, mur, number);
        return mapping.of(mur.value, number.value);
      } catch (ConfigurationException e) {
        return "No " + what + " mapping defined";
      }
    }

    public String getSN() {
      return sn;
    }

    public String toString() {
      return sn;
    }

    public String getMUR() {
      // A module at number 4 of MUR 21 reads "MUR 21: 4".
      return mapping("MUR", (m, p) -> "MUR " + m + ": " + p);
    }

    public String getROD() {
      return mapping("ROD", (m, p) -> {
        IntHolder crate = new IntHolder();
        IntHolder rod = new IntHolder();
        IntHolder slot = new IntHolder();
        IntHolder inst = new IntHolder();
        conf.translateToROD(m, p, crate, rod, slot, inst);
        return "ROD: " + crate.value + " " + rod.value + " " + slot.value + " " + inst.value;
      });
    }

    public String getBarrel() {
      return mapping("barrel", (m, p) -> {
        IntHolder barrel = new IntHolder();
        IntHolder row = new IntHolder();
        IntHolder number = new IntHolder();
        conf.translateToBarrel(m, p, barrel, row, number);
        return "Barrel " + barrel.value + " Row " + row.value + " Number " + number.value;
      });
    }

    public String getPower() {
      return mapping("power", (m, p) -> {
        IntHolder crate = new IntHolder();
        IntHolder channel = new IntHolder();
        IntHolder type = new IntHolder();
        conf.translateToPowerSupply(m, p, crate, channel, type);
        return "Power: " + crate.value + " " + channel.value + " " + type.value;
      });
    }
  }
}
