/*
 * Lombok data bean wrapping the returned list of arrangements.
 */
package ar.com.brarono.macroapi.io;

import java.util.List;

import lombok.Data;

@Data
public class GetArrangementResponse {
  private List<Arrangement> arrangements;
}
