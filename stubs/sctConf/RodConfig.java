// Stands in for the configuration service's ROD configuration, which these machines lack.
package sctConf;

public class RodConfig {
  public long baseAddress;
  public SlaveConfig[] slaves;
}
