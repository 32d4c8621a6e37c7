package TelmeTec.conf.gui;

import java.util.Vector;

import org.omg.CORBA.IntHolder;

import sctConf.Configuration;
import sctConf.ConfigurationException;

/**
 * The serial numbers of the modules that the configuration knows and that no MUR holds, in the
 * configuration's order.
 */
public class ModuleListView {

  private final Vector list = new Vector();

  public ModuleListView(Configuration conf) {
    try {
      String[] modules = conf.listAllModules();
      for (int i = 0; i < modules.length; i++) {
        try {
          conf.translateFromSN(modules[i], new IntHolder(), new IntHolder());
        } catch (ConfigurationException e) {
          list.add(modules[i]);
        }
      }
    } catch (ConfigurationException e) {
      System.out.println("Can't list modules: " + e);
    }
  }

  public Vector getList() {
    return list;
  }
}
