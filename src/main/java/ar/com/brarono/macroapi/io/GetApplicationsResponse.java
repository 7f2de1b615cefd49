/*
 * Lombok data bean wrapping the returned list of applications.
 */
package ar.com.brarono.macroapi.io;

import java.util.List;

import lombok.Data;

@Data
public class GetApplicationsResponse {
  private List<Application> applications;
}
