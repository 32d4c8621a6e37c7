// Stands in for the configuration service's interface, which these machines lack: only the members
// that the program calls. FileConfiguration implements it from a configuration file.
package sctConf;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public interface Configuration {
  int[] listPartitions() throws ConfigurationException;
  int[] listCratesInPartition(int partition) throws ConfigurationException;
  int[] listRodsInCrate(int partition, int crate) throws ConfigurationException;
  /** The ids of the ROD's MURs, in the ROD's order. */
  int[] listMURSInRod(int partition, int crate, int rod) throws ConfigurationException;
  /** The serial numbers of the MUR's modules. */
  String[] listModulesInMUR(int partition, int mur) throws ConfigurationException;
  /** The serial numbers of every module the configuration knows, whether a MUR holds it or not. */
  String[] listAllModules() throws ConfigurationException;

  void translateFromSN(String sn, IntHolder mur, IntHolder number) throws ConfigurationException;
  void translateToSN(int mur, int number, StringHolder sn) throws ConfigurationException;
  void translateToBarrel(int mur, int number, IntHolder barrel, IntHolder row, IntHolder position)
      throws ConfigurationException;
  void translateFromBarrel(int barrel, int row, int position, IntHolder mur, IntHolder number)
      throws ConfigurationException;
  void translateToROD(int mur, int number, IntHolder crate, IntHolder rod, IntHolder slot, IntHolder inst)
      throws ConfigurationException;
  void translateToPowerSupply(int mur, int number, IntHolder crate, IntHolder channel, IntHolder type)
      throws ConfigurationException;

  String getModuleConfig(String sn) throws ConfigurationException;
  RodConfig getRodConfig(int partition, int crate, int rod) throws ConfigurationException;
  void configureROD(int partition, int crate, int rod, RodConfig config) throws ConfigurationException;
  /** Puts module sn at number of mur; its output link goes to outNumber of outMur. */
  void mapModuleMUR(int mur, int number, int outMur, int outNumber, String sn) throws ConfigurationException;
}
