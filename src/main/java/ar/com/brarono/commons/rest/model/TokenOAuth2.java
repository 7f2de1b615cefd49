/*
 * Jackson maps the token answer's snake_case fields onto this Lombok data bean.
 */
package ar.com.brarono.commons.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The OAuth2 token answer.
 */
@Data
public class TokenOAuth2 {
  @JsonProperty("access_token")
  private String accessToken;
  @JsonProperty("expires_in")
  private Long expiresIn;
}
