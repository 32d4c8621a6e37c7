// Stands in for the configuration service's ROD slave configuration, which these machines lack.
package sctConf;

public class SlaveConfig {
  public String emifFile;
  public String ipramFile;
  public String idramFile;
  public String extFile;
}
