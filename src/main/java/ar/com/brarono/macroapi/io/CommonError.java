/*
 * Lombok data bean with an error code and message; the test reads exceptions' errors as this type.
 */
package ar.com.brarono.macroapi.io;

import lombok.Data;

@Data
public class CommonError {
  private String code;
  private String message;
}
