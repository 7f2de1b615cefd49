/*
 * Lombok data bean pairing a product category id with its description.
 */
package ar.com.brarono.macroapi.io;

import lombok.Data;

@Data
public class Product {
  private Long productCategoryId;
  private String description;
}
