/*
 * Lombok data bean with the new application's id and its status.
 */
package ar.com.brarono.macroapi.io;

import ar.com.brarono.macroapi.core.MacroApiConnector.Status;

import lombok.Data;

@Data
public class PostApplicationResponse {
  private Long applicationId;
  private Status status;
}
