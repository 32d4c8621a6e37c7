// Stands in for the configuration service, a server these machines lack. It loads a plain text
// configuration file, whose records the README lists, and answers every call from it and from the
// changes made since; nothing is saved back.
package sctConf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class FileConfiguration implements Configuration {
  /** "partitions", "crates P", "rods P C" and "murs P C R". */
  private final Map<String, List<Integer>> lists = new HashMap<>();
  /** "mur ID" (its partition, crate and ROD), "module SN" (its MUR and number), the mappings by
   *  kind, MUR and number, and "position BARREL ROW POSITION" (the MUR and number there). */
  private final Map<String, int[]> values = new HashMap<>();
  /** "MUR NUMBER" to the serial number of the module there. */
  private final Map<String, String> serials = new HashMap<>();
  private final List<String> modules = new ArrayList<>();
  private final Map<String, RodConfig> rodConfigs = new HashMap<>();
  private final Map<String, String> moduleConfigs = new HashMap<>();

  public FileConfiguration(String file) throws IOException, ConfigurationException {
    lists.put("partitions", new ArrayList<>());
    for (String line : Files.readAllLines(Paths.get(file))) {
      String record = line.replaceAll("#.*", "").trim();
      String[] f = record.split("\\s+", record.startsWith("config") ? 3 : 0);
      int[] n;
      switch (f[0]) {
      case "":
        break;
      case "crate":
        n = ints(f, 2);
        if (!lists.containsKey("crates " + n[0])) {
          lists.get("partitions").add(n[0]);
          lists.put("crates " + n[0], new ArrayList<>());
        }
        list("crates " + n[0]).add(n[1]);
        lists.put("rods " + n[0] + " " + n[1], new ArrayList<>());
        break;
      case "rod":
        n = ints(f, 3);
        configureROD(n[0], n[1], n[2], f.length > 4 ? rodConfig(f) : null);
        break;
      case "mur":
        n = ints(f, 4);
        list("murs " + n[0] + " " + n[1] + " " + n[2]).add(n[3]);
        values.put("mur " + n[3], Arrays.copyOf(n, 3));
        break;
      case "module":
        modules.add(f[1]);
        if (f.length > 2) {
          int mur = Integer.parseInt(f[2]), number = Integer.parseInt(f[3]);
          mapModuleMUR(mur, number, mur, number, f[1]);
        }
        break;
      case "config":
        moduleConfigs.put(f[1], f[2]);
        break;
      case "barrel":
        n = ints(f, 5);
        values.put("position " + n[2] + " " + n[3] + " " + n[4], new int[] {n[0], n[1]});
        // fall through
      case "rodmap":
      case "power":
        n = ints(f, f.length - 1);
        values.put(f[0] + " " + n[0] + " " + n[1], Arrays.copyOfRange(n, 2, n.length));
        break;
      default:
        throw new ConfigurationException("Unknown record in " + file + ": " + line);
      }
    }
  }

  /** The record's first count numbers after its kind. */
  private static int[] ints(String[] f, int count) {
    return Arrays.stream(f, 1, count + 1).mapToInt(Integer::parseInt).toArray();
  }

  private static RodConfig rodConfig(String[] f) {
    RodConfig rc = new RodConfig();
    rc.baseAddress = Long.parseLong(f[4], 16);
    rc.slaves = new SlaveConfig[4];
    for (int i = 0; i < 4; i++) {
      rc.slaves[i] = new SlaveConfig();
      rc.slaves[i].emifFile = f[5 + 4 * i];
      rc.slaves[i].ipramFile = f[6 + 4 * i];
      rc.slaves[i].idramFile = f[7 + 4 * i];
      rc.slaves[i].extFile = f[8 + 4 * i];
    }
    return rc;
  }

  private List<Integer> list(String key) throws ConfigurationException {
    List<Integer> list = lists.get(key);
    if (list == null) {
      throw new ConfigurationException("Not in the configuration: " + key);
    }
    return list;
  }

  private int[] array(String key) throws ConfigurationException {
    return list(key).stream().mapToInt(Integer::intValue).toArray();
  }

  private int[] value(String key) throws ConfigurationException {
    int[] value = values.get(key);
    if (value == null) {
      throw new ConfigurationException("Not in the configuration: " + key);
    }
    return value;
  }

  private static void put(int[] from, IntHolder... to) {
    for (int i = 0; i < to.length; i++) {
      to[i].value = from[i];
    }
  }

  public int[] listPartitions() throws ConfigurationException {
    return array("partitions");
  }

  public int[] listCratesInPartition(int partition) throws ConfigurationException {
    return array("crates " + partition);
  }

  public int[] listRodsInCrate(int partition, int crate) throws ConfigurationException {
    return array("rods " + partition + " " + crate);
  }

  public int[] listMURSInRod(int partition, int crate, int rod) throws ConfigurationException {
    return array("murs " + partition + " " + crate + " " + rod);
  }

  public String[] listModulesInMUR(int partition, int mur) throws ConfigurationException {
    if (value("mur " + mur)[0] != partition) {
      throw new ConfigurationException("Not in the configuration: MUR " + mur + " in partition " + partition);
    }
    List<String> sns = new ArrayList<>();
    for (int number = 1; number <= 6; number++) {
      String sn = serials.get(mur + " " + number);
      if (sn != null) {
        sns.add(sn);
      }
    }
    return sns.toArray(new String[0]);
  }

  public String[] listAllModules() {
    return modules.toArray(new String[0]);
  }

  public void translateFromSN(String sn, IntHolder mur, IntHolder number) throws ConfigurationException {
    put(value("module " + sn), mur, number);
  }

  public void translateToSN(int mur, int number, StringHolder sn) throws ConfigurationException {
    sn.value = serials.get(mur + " " + number);
    if (sn.value == null) {
      throw new ConfigurationException("Not in the configuration: a module at MUR " + mur + " number " + number);
    }
  }

  public void translateToBarrel(int mur, int number, IntHolder barrel, IntHolder row, IntHolder position)
      throws ConfigurationException {
    put(value("barrel " + mur + " " + number), barrel, row, position);
  }

  public void translateFromBarrel(int barrel, int row, int position, IntHolder mur, IntHolder number)
      throws ConfigurationException {
    put(value("position " + barrel + " " + row + " " + position), mur, number);
  }

  public void translateToROD(int mur, int number, IntHolder crate, IntHolder rod, IntHolder slot, IntHolder inst)
      throws ConfigurationException {
    put(value("rodmap " + mur + " " + number), crate, rod, slot, inst);
  }

  public void translateToPowerSupply(int mur, int number, IntHolder crate, IntHolder channel, IntHolder type)
      throws ConfigurationException {
    put(value("power " + mur + " " + number), crate, channel, type);
  }

  public String getModuleConfig(String sn) throws ConfigurationException {
    String config = moduleConfigs.get(sn);
    if (config == null) {
      throw new ConfigurationException("Not in the configuration: the configuration of module " + sn);
    }
    return config;
  }

  public RodConfig getRodConfig(int partition, int crate, int rod) throws ConfigurationException {
    RodConfig config = rodConfigs.get(partition + " " + crate + " " + rod);
    if (config == null) {
      throw new ConfigurationException("Not in the configuration: the configuration of ROD " + rod
                                       + " in crate " + crate + " of partition " + partition);
    }
    return config;
  }

  /** A null config lists the ROD with no configuration. */
  public void configureROD(int partition, int crate, int rod, RodConfig config) throws ConfigurationException {
    List<Integer> rods = list("rods " + partition + " " + crate);
    if (!rods.contains(rod)) {
      rods.add(rod);
      lists.put("murs " + partition + " " + crate + " " + rod, new ArrayList<>());
    }
    rodConfigs.put(partition + " " + crate + " " + rod, config);
  }

  /** The output link (outMur, outNumber) is not kept: nothing reads it. */
  public void mapModuleMUR(int mur, int number, int outMur, int outNumber, String sn) throws ConfigurationException {
    value("mur " + mur);
    values.put("module " + sn, new int[] {mur, number});
    serials.put(mur + " " + number, sn);
  }
}
