/*
 * Supplies base URL, credentials and sandbox flag read by MacroApiConnector's constructor.
 */
package ar.com.brarono.macroapi.core;

public interface MacroApiConnectorContext {
  public String getBaseUrl();
  public String getUsername();
  public String getPassword();
  public boolean isSandbox();
}
