// Stands in for the configuration service's exception, which these machines lack.
package sctConf;

public class ConfigurationException extends Exception {
  public ConfigurationException(String what) {
    super(what);
  }
}
