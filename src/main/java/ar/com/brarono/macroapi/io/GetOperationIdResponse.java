/*
 * Lombok data bean holding the operation id that later calls pass along.
 */
package ar.com.brarono.macroapi.io;

import lombok.Data;

@Data
public class GetOperationIdResponse {
  private String operationId;
}
