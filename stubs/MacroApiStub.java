/*
 * Stand-in for the bank's agro-loans REST API, which can't be had here: the tests and the README's
 * example run against it. Not the bank's server; JDK only, it keeps everything in memory.
 * Start: java stubs/MacroApiStub.java [port] [username] [password]  (8089 user secret; port 0 = any free)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MacroApiStub {

  // What the bank decides.
  static final BigDecimal CREDIT_LIMIT = new BigDecimal("200000");
  static final BigDecimal RATE = new BigDecimal("0.12");
  static final Map<Long, String> CATALOGUE = Map.of(1L, "Fertilizantes", 2L, "Semillas");
  static final int TOKEN_SECONDS = 300;
  static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  interface Route {
    Object answer(Matcher path, Map<String, String> query, Map<String, Object> operation, String body);
  }

  static class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  // The server's one dispatcher thread handles every exchange, so plain collections do.
  static String username;
  static String password;
  static final Map<String, Long> tokens = new HashMap<>();
  static final Map<String, Map<String, Object>> operations = new HashMap<>();
  static final List<Map<String, Object>> applications = new ArrayList<>();
  static long lastId = 0;
  static final Map<Pattern, Route> ROUTES = new LinkedHashMap<>();

  static {
    route("GET accounts/taxpayer-numbers/([^/]+)", (path, query, operation, body) -> {
      operation.put("customerTaxPayerNumber", path.group(1));
      operation.put("distributorTaxPayerNumber", query.get("distributor-taxpayer-number"));
      return object("customerKey", "CK-" + path.group(1), "accounts", List.of(account(query)));
    });
    route("POST assessments/customers/([^/]+)/availability", (path, query, operation, body) ->
        object("customerKey", path.group(1), "accountId", Long.valueOf(query.get("account-id")), "availableAmount", CREDIT_LIMIT));
    route("GET products/customers/([^/]+)", (path, query, operation, body) -> object("products",
        CATALOGUE.entrySet().stream().map(p -> object("productCategoryId", p.getKey(), "description", p.getValue())).toList()));
    route("GET supplier/accounts", (path, query, operation, body) -> object("accounts", List.of(account(query))));
    route("POST assessments/customers/([^/]+)/validate-amount", (path, query, operation, body) -> {
      BigDecimal amount = amount(body);
      operation.put("amount", amount);
      return object("amount", amount, "availableAmount", CREDIT_LIMIT, "valid", amount.compareTo(CREDIT_LIMIT) <= 0);
    });
    route("POST parameters/customers/([^/]+)/product-currencies/([^/]+)", (path, query, operation, body) -> {
      operation.put("currencyId", Long.valueOf(path.group(2)));
      return null;
    });
    route("GET arrangement/customers/([^/]+)", (path, query, operation, body) -> {
      Long category = Long.valueOf(query.get("product-category-id"));
      operation.put("productCategoryId", category);
      return object("arrangements", List.of(object("arrangementId", ++lastId, "productCategoryId", category, "rate", RATE)));
    });
    route("GET simulation/customers-id/([^/]+)", (path, query, operation, body) -> {
      BigDecimal amount = (BigDecimal) operation.get("amount");
      return object("arrangementId", Long.valueOf(query.get("arrangment-id")), "amount", amount,
          "totalAmount", amount.multiply(BigDecimal.ONE.add(RATE)));
    });
    route("POST applications/customers-id/([^/]+)", (path, query, operation, body) -> {
      BigDecimal amount = amount(body);
      Map<String, Object> application = object("applicationId", ++lastId,
          "customerTaxPayerNumber", operation.get("customerTaxPayerNumber"),
          "distributorTaxPayerNumber", operation.get("distributorTaxPayerNumber"),
          "productCategoryId", operation.get("productCategoryId"),
          "status", amount.compareTo(CREDIT_LIMIT) <= 0 ? "PENDIENTE" : "RECHAZADA",
          "date", JSON_DATE.format(Instant.now()), "amount", amount);
      applications.add(application);
      return object("applicationId", application.get("applicationId"), "status", application.get("status"));
    });
    route("GET applications", (path, query, operation, body) -> object("applications", applications(query)));
  }

  public static void main(String[] args) throws IOException {
    username = args.length > 1 ? args[1] : "user";
    password = args.length > 2 ? args[2] : "secret";
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
    server.createContext("/", MacroApiStub::handle);
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
  }

  static void route(String route, Route answer) {
    ROUTES.put(Pattern.compile(route), answer);
  }

  static void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      if (method.equals("POST") && path.equals("/v1/oauth/token")) {
        send(exchange, 200, token(exchange.getRequestHeaders().getFirst("Authorization"), parse(body)));
      } else if (path.startsWith("/v1/agro-loans/")) {
        send(exchange, 200, agroLoans(exchange, method + " " + path.substring("/v1/agro-loans/".length()), query, body));
      } else {
        throw new Failure(404, "Ruta desconocida: " + path);
      }
    } catch (Failure e) {
      send(exchange, e.status, object("code", String.valueOf(e.status), "message", e.getMessage()));
    } catch (RuntimeException e) {
      send(exchange, 400, object("code", "400", "message", e.toString()));
    }
  }

  static Object token(String authorization, Map<String, String> form) {
    String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    if (!expected.equals(authorization) || !"client_credentials".equals(form.get("grant_type"))) {
      throw new Failure(401, "Credenciales invalidas");
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
    return object("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS);
  }

  static Object agroLoans(HttpExchange exchange, String route, Map<String, String> query, String body) {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    Long expiry = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring("Bearer ".length())) : null;
    if (expiry == null || expiry < System.currentTimeMillis()) {
      throw new Failure(401, "Token invalido o expirado");
    }
    String requestId = exchange.getRequestHeaders().getFirst("x-request-id");
    exchange.getResponseHeaders().set("x-request-id", requestId != null ? requestId : UUID.randomUUID().toString());
    if (route.equals("GET operations-id")) {
      String operationId = UUID.randomUUID().toString();
      operations.put(operationId, new HashMap<>());
      return object("operationId", operationId);
    }
    for (Map.Entry<Pattern, Route> candidate : ROUTES.entrySet()) {
      Matcher path = candidate.getKey().matcher(route);
      if (path.matches()) {
        Map<String, Object> operation = operations.get(query.get("operation-id"));
        if (operation == null) {
          throw new Failure(400, "operation-id desconocido: " + query.get("operation-id"));
        }
        return candidate.getValue().answer(path, query, operation, body);
      }
    }
    throw new Failure(404, "Ruta desconocida: " + route);
  }

  static Map<String, Object> account(Map<String, String> query) {
    long accountId = ++lastId;
    return object("accountId", accountId, "currencyId", Long.valueOf(query.get("currency-id")), "number", String.format("%010d", accountId));
  }

  static BigDecimal amount(String body) {
    Matcher amount = Pattern.compile("\"amount\"\\s*:\\s*\"?([-+0-9.eE]+)").matcher(body);
    if (!amount.find()) {
      throw new Failure(400, "Falta amount");
    }
    return new BigDecimal(amount.group(1));
  }

  static List<Map<String, Object>> applications(Map<String, String> query) {
    String categories = query.get("product-categories-ids");
    String filter = query.getOrDefault("filter-options", "ALL");
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> application : applications) {
      String date = (String) application.get("date");
      boolean withDistributor = application.get("distributorTaxPayerNumber") != null;
      // Dates share one fixed format, so text order is time order; "~" sorts after any of them.
      if (equal(query, "customer-taxpayer-number", application.get("customerTaxPayerNumber"))
          && equal(query, "distributor-taxpayer-number", application.get("distributorTaxPayerNumber"))
          && equal(query, "status-id", application.get("status"))
          && (filter.equals("ALL") || filter.equals("DISTRIBUTOR") == withDistributor)
          && (categories == null || List.of(categories.split(",")).contains(String.valueOf(application.get("productCategoryId"))))
          && query.getOrDefault("date-from", "").compareTo(date) <= 0 && date.compareTo(query.getOrDefault("date-to", "~")) <= 0) {
        found.add(application);
      }
    }
    if (query.containsKey("order-by")) {
      @SuppressWarnings({"unchecked", "rawtypes"})
      Comparator<Map<String, Object>> order = Comparator.comparing(a -> (Comparable) a.get(query.get("order-by")),
          Comparator.nullsFirst(Comparator.naturalOrder()));
      found.sort("desc".equalsIgnoreCase(query.get("order")) ? order.reversed() : order);
    }
    int size = Integer.parseInt(query.getOrDefault("records-number", String.valueOf(found.size())));
    int from = Math.min(found.size(), (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * size);
    return found.subList(from, Math.min(found.size(), from + size));
  }

  static boolean equal(Map<String, String> query, String name, Object value) {
    return !query.containsKey(name) || query.get(name).equals(String.valueOf(value));
  }

  static Map<String, String> parse(String text) {
    Map<String, String> values = new HashMap<>();
    for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
      String[] nameValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  static Map<String, Object> object(Object... namesAndValues) {
    Map<String, Object> object = new LinkedHashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      object.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return object;
  }

  static String json(Object value) {
    if (value instanceof Map<?, ?> map) {
      return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }
    if (value instanceof List<?> list) {
      return list.stream().map(MacroApiStub::json).collect(Collectors.joining(",", "[", "]"));
    }
    if (value == null || value instanceof Number || value instanceof Boolean) {
      return String.valueOf(value);
    }
    return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static void send(HttpExchange exchange, int status, Object answer) throws IOException {
    byte[] bytes = answer == null ? new byte[0] : json(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
