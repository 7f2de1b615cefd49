/*
 * Lombok data bean wrapping the returned list of products.
 */
package ar.com.brarono.macroapi.io;

import java.util.List;

import lombok.Data;

@Data
public class GetProductsResponse {
  private List<Product> products;
}
