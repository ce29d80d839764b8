/* Part of the stand-in shop server, a small working replacement for the app's shop backend. */
package shopserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the app's shop backend, which can't be had. It is a small HTTPS server on
 * 127.0.0.1 that answers the endpoints the app calls with the JSON keys the app's response
 * classes read. Every answer is computed from in-memory state seeded from shop-data.json and from
 * the request: tokens, accounts, the cart and its reservation timer, totals, orders, addresses,
 * payment methods, gift cards, search and filters.
 * <p>
 * Request bodies are flat {@code k=v&k2=v2} pairs (the app's KeyValuePairConverter), URL-decoded as
 * the query is when sent as a form. The access token ({@code oauth_token}) is read
 * from the query, then the body. Replies carry {@code "success":true}; errors are HTTP 4xx with
 * {@code success:false, error_code, error_message}. The key store is read from the system property {@code shopserver.keystore}
 * (default target/shop-server.p12, password changeit).
 */
public final class ShopServer {
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String API = "/services/v1";
    private static final long CLIENT_TOKEN_SECONDS = 3600;
    private static final long USER_TOKEN_SECONDS = 14 * 86_400;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls().disableHtmlEscaping().create();

    private record Route(String method, Pattern path, boolean user, Function<Req, Object> handler) { }

    /** A bearer token; account is null for a client token. */
    private record Token(Account account, long expiresAt) { }

    /** A PayPal Express Checkout between ec/set and ec/return or ec/cancel. */
    private record PayPalCheckout(Account account, String ppt, String next, String billingAgreement) { }

    private final HttpsServer server;
    private final Catalog catalog;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** Accounts by lower-case email. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, PayPalCheckout> payPalCheckouts = new HashMap<>();
    private final Set<String> redeemedGiftCards = new HashSet<>();
    private long lastId = 1000;
    private int lastOrderId = 100000;
    private volatile boolean maintenance;
    private volatile long reservationMillis = 15 * 60_000L;
    private volatile long userTokenSeconds = USER_TOKEN_SECONDS;

    private ShopServer(int port) throws IOException, GeneralSecurityException {
        try (Reader in = new InputStreamReader(ShopServer.class.getResourceAsStream("shop-data.json"), StandardCharsets.UTF_8)) {
            catalog = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    .fromJson(in, Catalog.class);
        }
        catalog.available = this::available;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        catalog.base = "https://127.0.0.1:" + getPort();
        routes();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static ShopServer start(int port) {
        try {
            ShopServer shop = new ShopServer(port);
            shop.server.start();
            return shop;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("The shop server could not start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** In maintenance the health check, and every other call, answers 503. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** How long an add to cart reserves the cart's items. */
    public void setCartReservationSeconds(long seconds) {
        reservationMillis = seconds * 1000;
    }

    /** Adds copies of a product to its sale, each with new product and option ids: listings longer than a page. */
    public void copyProduct(long productId, int copies) {
        Catalog.Product p = catalog.product(productId);
        List<Catalog.Product> products = new ArrayList<>(Arrays.asList(catalog.products));
        long id = products.stream().mapToLong(each -> each.id).max().orElse(0);
        for (int i = 0; i < copies; i++) {
            Catalog.Product copy = GSON.fromJson(GSON.toJson(p), Catalog.Product.class);
            copy.id = ++id;
            for (Catalog.Option o : copy.options) {
                o.id = copy.id * 100 + o.id % 100;
                o.sku = o.sku + "-" + copy.id;
            }
            products.add(copy);
        }
        catalog.products = products.toArray(new Catalog.Product[0]);
    }

    /** How long the user tokens issued from now on last. */
    public void setUserTokenSeconds(long seconds) {
        userTokenSeconds = seconds;
    }

    /** Runs the server alone: {@code ShopServer [port]}; prints the port it listens on. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getPort());
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shopserver.keystore", "target/shop-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void routes() {
        on("GET", "/health.php", false, this::health);
        on("GET", "/paypal/approve", false, this::payPalApprove);
        on("GET", "/images/([^/]+)(?:/\\d+x\\d+)?", false, this::image);
        on("GET", API + "/countries", false, r -> ok("countries", catalog.countries));
        on("GET", API + "/sales", false, this::sales);
        on("GET", API + "/sales/(\\d+)", false, this::saleProducts);
        on("GET", API + "/sales/(\\d+)/share", false, this::saleLink);
        on("GET", API + "/sales/(\\d+)/products/(\\d+)", false, this::productDetails);
        on("GET", API + "/products/(\\d+)", false, this::productDetails);
        on("GET", API + "/categories", false, this::categories);
        on("GET", API + "/categories/(\\d+)", false, this::categoryProducts);
        on("POST", API + "/search/autocomplete", false, r -> ok("terms", catalog.autocomplete(r.get("query"))));
        on("POST", API + "/search/products", false, r -> okWith(catalog.listing(catalog.search(r.get("query")), r)));
        on("GET", API + "/faq", false, r -> ok("response", obj("faq_categories", catalog.faqCategories)));
        on("GET", API + "/contact/questions", false, r -> ok("questions", catalog.questions));
        on("POST", API + "/contact", false, this::contact);
        on("GET", API + "/thrillist/editions", false,
                r -> ok("editions", Arrays.stream(catalog.thrillistEditions).map(ShopServer::editionJson).toList()));
        on("POST", API + "/thrillist/editions/subscribe", true, this::subscribe);
        on("GET", API + "/invites/credit", false, r -> ok("credit", catalog.inviteCredit));
        on("POST", API + "/eventTracking", false, r -> ok());

        on("POST", API + "/oauth/token", false, this::token);
        on("POST", API + "/oauth/token/invalidate", false, this::invalidate);
        on("POST", API + "/users", false, this::signUp);
        on("POST", API + "/users/facebook/signup", false, this::signUp);
        on("POST", API + "/users/password_reset", false, this::passwordReset);
        on("GET", API + "/users", true, r -> userReply(r.account, r.flag("include_admin"), r.flag("include_order_info")));
        on("POST", API + "/users/edit", true, this::editUser);
        on("POST", API + "/users/connect", true, r -> connect(r, "google", true));
        on("POST", API + "/users/disconnect", true, r -> connect(r, "google", false));
        on("POST", API + "/users/facebook/connect", true, r -> connect(r, "facebook", true));
        on("POST", API + "/users/facebook/disconnect", true, r -> connect(r, "facebook", false));
        on("GET", API + "/users/balance", true, r -> ok("balance", money(r.account.balance), "currency", catalog.currency));
        on("POST", API + "/gift_cards/redeem", true, this::redeem);

        on("GET", API + "/cart", true, r -> cartReply(new Quote(r.account, r.get("address_id"), r.get("shipping_method"))));
        on("GET", API + "/cart/full", true, this::fullCart);
        on("POST", API + "/cart/add", true, this::addToCart);
        on("POST", API + "/cart/remove", true, this::removeFromCart);
        on("GET", API + "/shipping", true, r -> ok("addresses", r.account.addresses));
        on("POST", API + "/shipping", true, this::addAddress);
        on("POST", API + "/shipping/(\\d+)/edit", true, this::editAddress);
        on("POST", API + "/shipping/(\\d+)/remove", true, this::removeAddress);
        on("GET", API + "/payment_methods", true, r -> paymentMethodsReply(r.account));
        on("POST", API + "/payment_methods/remove", true, this::removePaymentMethod);
        on("POST", API + "/payment_methods/primary", true, r -> {
            Account.makePrimary(r.account.methods, ownMethod(r));
            return paymentMethodsReply(r.account);
        });
        on("POST", API + "/credit_cards", true, this::addCard);
        on("POST", API + "/paypal/ec/set", true, this::payPalSet);
        on("POST", API + "/paypal/ec/return", true, r -> payPalFinish(r, true));
        on("POST", API + "/paypal/ec/cancel", true, r -> payPalFinish(r, false));
        on("POST", API + "/checkout", true, this::checkout);
        on("GET", API + "/orders", true, r -> ok("orders", r.account.orders));
        on("GET", API + "/orders/(\\d+)", true, r -> ok("order", r.account.orders.stream()
                .filter(o -> ((Number) o.get("id")).longValue() == r.pathId(1)).findFirst()
                .orElseThrow(() -> new ApiError(404, "order_not_found", "That order could not be found."))));
    }

    // Plumbing

    /** An error reply: HTTP status and JSON body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        ApiError(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("error_message")), null, false, false);
            this.status = status;
            this.body = body;
        }

        ApiError(int status, String code, String message) {
            this(status, obj("success", false, "error_code", code, "error_message", message));
        }

        ApiError with(String key, Object value) {
            body.put(key, value);
            return this;
        }
    }

    private static void require(boolean condition, int status, String code, String message) {
        if (!condition) {
            throw new ApiError(status, code, message);
        }
    }

    /** One request: method, path without a trailing slash, query and body parameters. */
    static final class Req {
        final String method;
        final String path;
        private final Map<String, String> query;
        private final Map<String, String> body;
        Matcher match;
        Account account;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("(.)/$", "$1");
            query = parse(exchange.getRequestURI().getRawQuery(), true);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    type != null && type.startsWith("application/x-www-form-urlencoded"));
        }

        private static Map<String, String> parse(String text, boolean encoded) {
            Map<String, String> map = new HashMap<>();
            for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? kv[1] : "";
                map.put(encoded ? decode(kv[0]) : kv[0], encoded ? decode(value) : value);
            }
            return map;
        }

        /**
         * A parameter from the body, else the query. The body wins: the app adds country,
         * currency and source to every query.
         */
        String get(String name) {
            return posted(name) != null ? posted(name) : lookup(query, name);
        }

        /** A body parameter, under its snake_case name or its Java field name. */
        String posted(String name) {
            return lookup(body, name);
        }

        private static String lookup(Map<String, String> map, String name) {
            String camel = Pattern.compile("_([a-z0-9])").matcher(name).replaceAll(m -> m.group(1).toUpperCase(Locale.US));
            return map.containsKey(name) ? map.get(name) : map.get(camel);
        }

        boolean has(String name) {
            return get(name) != null;
        }

        /** The parameter if sent, else the current value: for partial updates. */
        String get(String name, String current) {
            return has(name) ? get(name) : current;
        }

        boolean flag(String name) {
            return "1".equals(get(name)) || "true".equalsIgnoreCase(get(name));
        }

        Long number(String name) {
            String value = get(name);
            try {
                return blank(value) ? null : Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "invalid_param", name + " must be a number.");
            }
        }

        long number(String name, long fallback) {
            Long value = number(name);
            return value != null ? value : fallback;
        }

        long pathId(int group) {
            return Long.parseLong(match.group(group));
        }

        List<String> codes() {
            return query.entrySet().stream().filter(e -> e.getKey().startsWith("codes[")).map(Map.Entry::getValue).toList();
        }

        String token() {
            return Stream.of(query.get("oauth_token"), body.get("oauth_token")).filter(t -> !blank(t)).findFirst().orElse(null);
        }
    }

    private void on(String method, String path, boolean user, Function<Req, Object> handler) {
        routes.add(new Route(method, Pattern.compile(path), user, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = dispatch(new Req(exchange));
        } catch (ApiError e) {
            status = e.status;
            reply = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = obj("success", false, "error_code", "server_error", "error_message", String.valueOf(e));
        }
        if (reply instanceof byte[] png) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(status, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        if (reply instanceof URI) {
            exchange.getResponseHeaders().set("Location", reply.toString());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Req r) {
        require(!maintenance || r.path.equals("/health.php"), 503, "maintenance", catalog.maintenanceCopy);
        for (Route route : routes) {
            r.match = route.path().matcher(r.path);
            if (route.method().equals(r.method) && r.match.matches()) {
                r.account = route.user() ? user(r) : null;
                return route.handler().apply(r);
            }
        }
        throw new ApiError(404, "not_found", "There is no " + r.method + " " + r.path + ".");
    }

    private Account user(Req r) {
        Token token = r.token() == null ? null : tokens.get(r.token());
        require(token != null && token.account() != null && token.expiresAt() >= System.currentTimeMillis(),
                401, "invalid_token", "Your session has expired. Please log in again.");
        return token.account();
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        return okWith(obj(keysAndValues));
    }

    private static Map<String, Object> okWith(Map<String, Object> fields) {
        Map<String, Object> reply = obj("success", true);
        reply.putAll(fields);
        return reply;
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String timestamp(long millis) {
        return Instant.ofEpochMilli(millis).atZone(NEW_YORK).format(TIMESTAMP);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String randomHex(int chars) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, chars);
    }

    /** Fails with the first message when any field is invalid, listing them all under invalid_fields. */
    private static void check(Map<String, Object> invalid) {
        if (!invalid.isEmpty()) {
            throw new ApiError(400, "invalid_fields", String.valueOf(invalid.values().iterator().next()))
                    .with("invalid_fields", invalid);
        }
    }

    /** Notes a field's message in invalid when bad. */
    private static void invalidIf(boolean bad, Map<String, Object> invalid, String field, String message) {
        if (bad) {
            invalid.putIfAbsent(field, message);
        }
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    // Catalogue, help, editions

    private Object health(Req r) {
        if (maintenance) {
            throw new ApiError(503, obj("maintenance", true, "maintenance_copy", catalog.maintenanceCopy,
                    "maintenance_artemis_id", 1));
        }
        return obj("maintenance", false, "caches", new ArrayList<>(), "cache_bust_requried", false);
    }

    private Object sales(Req r) {
        List<String> codes = r.codes();
        return ok("sales", Arrays.stream(catalog.sales).filter(s -> catalog.isActive(s) && (codes.isEmpty() || codes.contains(s.type)))
                .map(catalog::saleJson).toList());
    }

    /** A small PNG for each image the catalogue names, its colour drawn from the name. */
    private Object image(Req r) {
        String name = r.match.group(1);
        boolean known = Stream.of(Arrays.stream(catalog.sales).flatMap(s -> Stream.of(s.image, s.wideImage)),
                        Arrays.stream(catalog.categories).map(c -> c.image),
                        Arrays.stream(catalog.products).flatMap(p -> Arrays.stream(p.images)))
                .flatMap(each -> each).anyMatch(name::equals);
        require(known, 404, "image_not_found", "There is no image " + name + ".");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 36; y++) {
                image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    private Catalog.Sale activeSale(long id) {
        Catalog.Sale s = catalog.sale(id);
        require(s != null && catalog.isActive(s), 404, "sale_not_found", "This sale has ended.");
        return s;
    }

    private Object saleProducts(Req r) {
        Catalog.Sale s = activeSale(r.pathId(1));
        Map<String, Object> reply = okWith(catalog.listing(catalog.inSale(s), r));
        reply.put("sale", catalog.saleDetailJson(s));
        return reply;
    }

    private Object saleLink(Req r) {
        Catalog.Sale s = activeSale(r.pathId(1));
        String url = catalog.base + "/sales/" + s.id;
        return ok("url", url, "text", "Check out the " + s.name + " sale!");
    }

    /** The product of /products/{id} or /sales/{sale}/products/{id}. */
    private Catalog.Product product(Req r) {
        int groups = r.match.groupCount();
        Catalog.Product p = catalog.product(r.pathId(groups));
        require(p != null && (groups == 1 || p.sale == r.pathId(1)), 404, "product_not_found", "That product could not be found.");
        activeSale(p.sale);
        return p;
    }

    private Object productDetails(Req r) {
        Catalog.Product p = product(r);
        return ok("product", catalog.productJson(p, 0), "sale", catalog.saleDetailJson(catalog.sale(p.sale)),
                "currency", catalog.currency);
    }

    private Map<String, Object> categoryJson(Catalog.Category c) {
        return obj("id", c.id, "name", c.name, "slug", c.slug, "img_url", catalog.url(c.image),
                "total_products", catalog.inCategory(c.id).size());
    }

    private Object categories(Req r) {
        return ok("categories", Arrays.stream(catalog.categories).map(this::categoryJson).toList());
    }

    private Object categoryProducts(Req r) {
        Catalog.Category c = Arrays.stream(catalog.categories).filter(each -> each.id == r.pathId(1)).findFirst()
                .orElseThrow(() -> new ApiError(404, "category_not_found", "That category could not be found."));
        Map<String, Object> category = categoryJson(c);
        category.putAll(catalog.listing(catalog.inCategory(c.id), r));
        return ok("category", category, "currency", catalog.currency);
    }

    private Object contact(Req r) {
        Map<String, Object> invalid = new LinkedHashMap<>();
        long questionId = r.number("question_id", 0);
        boolean known = false;
        for (JsonElement q : catalog.questions) {
            known |= q.getAsJsonObject().get("id").getAsLong() == questionId;
        }
        invalidIf(!known, invalid, "question_id", "Please choose what your question is about.");
        invalidIf(!isEmail(r.get("email")), invalid, "email", "Please enter a valid email address.");
        invalidIf(blank(r.get("name")), invalid, "name", "Please enter your name.");
        invalidIf(blank(r.get("comment")), invalid, "comment", "Please enter your message.");
        check(invalid);
        return ok("message", "Thanks, " + r.get("name") + ". We'll reply to " + r.get("email") + " soon.");
    }

    private static Map<String, Object> editionJson(Catalog.Edition e) {
        return obj("id", e.id, "name", e.name, "lat", e.lat, "lng", e.lng, "active", e.active, "coming_soon", e.comingSoon);
    }

    private Object subscribe(Req r) {
        long id = r.number("edition_id", 0);
        Catalog.Edition edition = Arrays.stream(catalog.thrillistEditions).filter(e -> e.id == id && e.active).findFirst()
                .orElseThrow(() -> new ApiError(400, "invalid_edition", "That edition isn't available yet."));
        r.account.editionId = edition.id;
        return ok("edition", editionJson(edition));
    }

    // Tokens and accounts

    private Object token(Req r) {
        String grant = r.get("grant_type");
        if ("client_credentials".equals(grant)) {
            return issue(null, CLIENT_TOKEN_SECONDS, "client");
        }
        require(grant == null || grant.equals("password"), 400, "unsupported_grant_type", "Unsupported grant type " + grant + ".");
        String password = r.get("password");
        String authType = r.get("auth_type");
        Account a = r.get("username") == null ? null : accounts.get(r.get("username").trim().toLowerCase(Locale.US));
        boolean valid;
        if ("facebook".equals(authType)) {
            valid = a != null && a.facebookId != null && !blank(password);
        } else if ("google".equals(authType)) {
            valid = a != null && a.googleId != null && !blank(password);
        } else {
            valid = a != null && a.password != null && a.password.equals(password);
        }
        if (!valid) {
            // An OAuth error: error and error_description, no error_message (the app words it).
            throw new ApiError(400, obj("success", false, "error_code", "invalid_grant", "error", "invalid_grant",
                    "error_description", "The email or password you entered is incorrect."));
        }
        return issue(a, userTokenSeconds, "user");
    }

    private Map<String, Object> issue(Account account, long seconds, String scope) {
        String value = randomHex(32);
        tokens.put(value, new Token(account, System.currentTimeMillis() + seconds * 1000));
        return ok("access_token", value, "token_type", "bearer", "expires_in", seconds, "scope", scope);
    }

    private Object invalidate(Req r) {
        String value = blank(r.get("token")) ? r.token() : r.get("token");
        require(value != null, 400, "invalid_request", "No token was given.");
        tokens.remove(value);
        return ok();
    }

    private Object userReply(Account a, boolean includeAdmin, boolean includeOrder) {
        return ok("user", a.json(catalog.base, catalog.employeeDomain, includeAdmin, includeOrder));
    }

    /** POST /users (method email or google) and POST /users/facebook/signup. */
    private Object signUp(Req r) {
        String method = r.path.endsWith("/facebook/signup") ? "facebook" : r.get("method", "email");
        require(Arrays.asList("email", "google", "facebook").contains(method), 400, "invalid_method", "Unknown sign-up method.");
        boolean social = !method.equals("email");
        // Email sign-up %-encodes the email and password; the social sign-ups send the email as it is.
        String email = social ? r.get("email") : decode(r.get("email"));
        String password = decode(r.get("password"));
        Map<String, Object> invalid = new LinkedHashMap<>();
        invalidIf(!isEmail(email), invalid, "email", "Please enter a valid email address.");
        invalidIf(!social && blank(password), invalid, "password", "Please enter a password.");
        check(invalid);
        Account existing = accounts.get(email.trim().toLowerCase(Locale.US));
        String name = method.equals("google") ? "Google" : "Facebook";
        if (social) {
            require(!blank(r.get(method.equals("google") ? "google_access_token" : "fb_token")), 400, "invalid_token",
                    "Your " + name + " sign-in could not be verified.");
            boolean linked = existing != null && (method.equals("google") ? existing.googleId : existing.facebookId) != null;
            require(!linked, 400, "existing_jt_account_linked", "You already have an account. Logging you in.");
            require(existing == null, 400, "existing_jt_account_not_linked", "An account already exists for " + email
                    + ". Log in with your password, then connect " + name + " from your account.");
        }
        require(existing == null, 400, "register_create_user", "An account already exists for " + email + ".");
        Account a = new Account(++lastId, email.trim());
        accounts.put(a.email.toLowerCase(Locale.US), a);
        if (social) {
            link(a, method, a.email, r.get("fb_token"));
        } else {
            a.password = password;
        }
        a.zip = r.get("zip");
        Catalog.Edition edition = Arrays.stream(catalog.thrillistEditions)
                .filter(e -> e.active && e.zipPrefix != null && a.zip != null && a.zip.startsWith(e.zipPrefix)).findFirst().orElse(null);
        a.editionId = edition != null ? edition.id : 0;
        return ok("user", a.json(catalog.base, catalog.employeeDomain, false, false),
                "default_edition", edition == null ? null : editionJson(edition));
    }

    /** A Facebook token stands for a Facebook user: its last "-"-separated part is that user's id. */
    private static void link(Account a, String provider, String email, String fbToken) {
        if (provider.equals("google")) {
            a.googleId = "g" + a.uid;
        } else {
            a.facebookId = fbToken.substring(fbToken.lastIndexOf('-') + 1);
            a.facebookEmail = email;
        }
    }

    /** Changes only the fields sent; the email arrives %-encoded. */
    private Object editUser(Req r) {
        Account a = r.account;
        Map<String, Object> invalid = new LinkedHashMap<>();
        String email = r.has("email") ? decode(r.get("email")).trim() : a.email;
        Account owner = accounts.get(email.toLowerCase(Locale.US));
        invalidIf(!isEmail(email), invalid, "email", "Please enter a valid email address.");
        invalidIf(owner != null && owner != a, invalid, "email", "That email address is already in use.");
        try {
            LocalDate.parse(blank(r.get("birthday")) ? "2000-01-01" : r.get("birthday"));
        } catch (DateTimeParseException e) {
            invalid.put("birthday", "Please enter your birthday as yyyy-MM-dd.");
        }
        check(invalid);
        accounts.remove(a.email.toLowerCase(Locale.US));
        a.email = email;
        accounts.put(email.toLowerCase(Locale.US), a);
        a.firstName = r.get("first_name", a.firstName);
        a.lastName = r.get("last_name", a.lastName);
        a.gender = r.get("gender", a.gender);
        a.birthday = r.get("birthday", a.birthday);
        a.daily = r.has("daily_newsletter") ? r.flag("daily_newsletter") : a.daily;
        return userReply(a, false, false);
    }

    private Object connect(Req r, String provider, boolean connect) {
        Account a = r.account;
        boolean google = provider.equals("google");
        String name = google ? "Google" : "Facebook";
        if (connect) {
            require(!blank(r.get(google ? "google_access_token" : "fb_token")), 400, "invalid_token",
                    "Your " + name + " sign-in could not be verified.");
            link(a, provider, r.get("email", a.email), r.get("fb_token"));
        } else {
            require((google ? a.googleId : a.facebookId) != null, 400, "accounts_not_connected",
                    "Your " + name + " account isn't connected.");
            a.googleId = google ? null : a.googleId;
            a.facebookId = google ? a.facebookId : null;
            a.facebookEmail = google ? a.facebookEmail : null;
        }
        return userReply(a, false, false);
    }

    private Object passwordReset(Req r) {
        Account a = r.get("email") == null ? null : accounts.get(r.get("email").trim().toLowerCase(Locale.US));
        require(a != null, 400, "user_not_found", "We couldn't find an account for that email address.");
        return ok("message", "We've sent instructions for resetting your password to " + a.email + ".");
    }

    private Object redeem(Req r) {
        String code = r.get("code", "").trim();
        Catalog.GiftCard card = Arrays.stream(catalog.giftCards).filter(g -> g.code.equalsIgnoreCase(code)).findFirst()
                .orElseThrow(() -> new ApiError(400, "invalid_gift_card", "That gift card code isn't valid."));
        require(redeemedGiftCards.add(card.code), 400, "gift_card_redeemed", "This gift card has already been redeemed.");
        r.account.balance = r.account.balance.add(new BigDecimal(card.amount));
        return ok("balance", money(r.account.balance), "amount", card.amount, "currency", catalog.currency);
    }

    // Cart

    /** Units of an option not held by a live reservation in anyone's cart. */
    private int available(Catalog.Option o) {
        long now = System.currentTimeMillis();
        return o.stock - accounts.values().stream().flatMap(a -> a.cart.stream())
                .filter(l -> l.option == o && l.expiresAt > now).mapToInt(l -> l.qty).sum();
    }

    private Object cartReply(Quote q) {
        return ok("cart", q.cartJson(), "shipping_exclusions", q.exclusionsJson(), "currency", catalog.currency);
    }

    private Object fullCart(Req r) {
        Account a = r.account;
        Quote q = new Quote(a, r.get("address_id"), r.get("shipping_method"));
        return ok("cart", q.cartJson(), "addresses", a.addresses, "payment_methods", paymentMethodsJson(a),
                "shipping_methods", q.shippingMethodsJson(), "shipping_exclusions", q.exclusionsJson(),
                "active_address_id", q.address == null ? null : q.address.id,
                "active_shipmode", q.method == null ? null : q.method.shipmode, "currency", catalog.currency);
    }

    /** Adds qty of the option with this sku, or with unit=re-add revives its lapsed line; then reserves all live lines afresh. */
    private Object addToCart(Req r) {
        Account a = r.account;
        Catalog.Option option = catalog.option(r.get("sku", ""));
        require(option != null, 404, "invalid_sku", "That item could not be found.");
        Catalog.Product product = catalog.productOf(option);
        Catalog.Sale sale = catalog.sale(product.sale);
        require(catalog.isActive(sale), 400, "sale_ended", "The " + sale.name + " sale has ended.");
        int qty = (int) Math.max(1, r.number("qty", 1));
        boolean reAdd = "re-add".equals(r.get("unit"));
        long now = System.currentTimeMillis();
        int left = available(option);
        require(qty <= left, 400, "out_of_stock", left > 0 ? "Only " + left + " left." : product.name + " has sold out.");
        Account.CartLine line = a.cart.stream().filter(l -> l.option == option && (l.expiresAt > now) != reAdd).findFirst()
                .orElse(null);
        if (line == null) {
            line = new Account.CartLine(++lastId, option, product);
            a.cart.add(line);
        }
        line.qty = reAdd ? qty : line.qty + qty;
        // Whole seconds, as cart_expiration reports it: the app's alarm must not ring before the lapse.
        long until = (now + reservationMillis) / 1000 * 1000;
        for (Account.CartLine l : a.cart) {
            l.expiresAt = l == line || l.expiresAt > now ? until : l.expiresAt;
        }
        return cartReply(new Quote(a, null, null));
    }

    private Object removeFromCart(Req r) {
        Long cartId = r.number("cart_id");
        require(cartId != null && r.account.cart.removeIf(l -> l.id == cartId), 404, "cart_item_not_found",
                "That item is no longer in your cart.");
        return cartReply(new Quote(r.account, null, null));
    }

    /** The cart priced for one address and shipping method: live and lapsed lines, totals, exclusions. */
    private final class Quote {
        final Account account;
        final long now = System.currentTimeMillis();
        final List<Account.CartLine> active = new ArrayList<>(), expired = new ArrayList<>();
        final List<Catalog.Product> excluded = new ArrayList<>();
        final Account.Address address;
        final String country;
        final List<Catalog.ShipMethod> methods;
        final Catalog.ShipMethod method;
        BigDecimal subtotal = BigDecimal.ZERO, retail = BigDecimal.ZERO;
        final BigDecimal shipping, tax, customs, credit, total;

        Quote(Account a, String addressId, String shipmode) {
            account = a;
            for (Account.CartLine l : a.cart) {
                (l.expiresAt > now ? active : expired).add(l);
            }
            address = addressId != null && a.address(addressId) != null ? a.address(addressId) : a.primaryAddress();
            country = address != null ? address.country : catalog.homeCountry;
            methods = catalog.shippingMethods(country);
            method = methods.stream().filter(m -> m.shipmode.equals(shipmode)).findFirst()
                    .orElse(methods.isEmpty() ? null : methods.get(0));
            for (Account.CartLine l : active) {
                subtotal = subtotal.add(new BigDecimal(l.product.price).multiply(BigDecimal.valueOf(l.qty)));
                retail = retail.add(new BigDecimal(l.product.retail).multiply(BigDecimal.valueOf(l.qty)));
                if (Arrays.asList(l.product.excludedCountries).contains(country) && !excluded.contains(l.product)) {
                    excluded.add(l.product);
                }
            }
            shipping = active.isEmpty() || method == null ? BigDecimal.ZERO : new BigDecimal(method.rate);
            tax = subtotal.multiply(catalog.taxRate(country, address != null ? address.state : null)).setScale(2, RoundingMode.HALF_UP);
            customs = country.equals(catalog.homeCountry) ? BigDecimal.ZERO
                    : subtotal.multiply(new BigDecimal(catalog.customsRate)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal due = subtotal.add(shipping).add(tax).add(customs);
            credit = a.balance.min(due);
            total = due.subtract(credit);
        }

        /** The estimated delivery of the live line that arrives last. */
        String estDelivery() {
            return active.stream().map(l -> catalog.sale(l.product.sale)).max((x, y) -> x.shipsInDays - y.shipsInDays)
                    .map(catalog::estDelivery).orElse(null);
        }

        Map<String, Object> cartJson() {
            List<Object> items = new ArrayList<>();
            for (Account.CartLine l : account.cart) {
                Catalog.Product p = l.product;
                items.add(obj("id", l.id, "cart_id", l.id, "product_id", p.id, "sku", l.option.sku, "name", p.name,
                        "price", p.price, "retail", p.retail, "image", p.images.length > 0 ? catalog.url(p.images[0]) : null,
                        "expires", timestamp(l.expiresAt), "qty", l.qty, "is_expired", expired.contains(l),
                        "is_returnable", p.returnable, "est_delivery", catalog.estDelivery(catalog.sale(p.sale)),
                        "brand", Catalog.ref(catalog.brands, p.brand), "color", Catalog.ref(catalog.colors, l.option.color),
                        "size", Catalog.ref(catalog.sizes, l.option.size), "sale", obj("id", p.sale)));
            }
            long expires = active.stream().mapToLong(l -> l.expiresAt).max().orElse(0);
            return obj("items", items, "qty", active.stream().mapToInt(l -> l.qty).sum(),
                    "expired", expired.stream().mapToInt(l -> l.qty).sum(),
                    "cart_expiration", active.isEmpty() ? null : timestamp(expires), "current_time", timestamp(now),
                    "est_delivery", estDelivery(), "subtotal", money(subtotal), "total", money(total),
                    "saved", money(retail.subtract(subtotal)), "shipping", money(shipping), "tax", money(tax),
                    "customs", money(customs), "discount", "0.00", "coupon_discount", "0.00",
                    "giftcard_payment", money(credit), "formatted_summary", summary(), "shipping_exclusions", exclusionsJson());
        }

        List<Object> summary() {
            List<Object> rows = new ArrayList<>(Arrays.asList(row("Subtotal", subtotal, false),
                    row("Shipping", shipping, false), row("Tax", tax, false)));
            if (customs.signum() > 0) {
                rows.add(row("Customs", customs, false));
            }
            if (credit.signum() > 0) {
                rows.add(row("Credit", credit, true));
            }
            rows.add(row("Total", total, false));
            return rows;
        }

        private Map<String, Object> row(String label, BigDecimal amount, boolean negative) {
            String value = (negative ? "-" : "") + catalog.currency.get("symbol").getAsString() + money(amount);
            return obj("label", label, "value", value, "neg", negative);
        }

        Map<String, Object> exclusionsJson() {
            Catalog.Country c = catalog.country(country);
            return obj("has_exclusions", !excluded.isEmpty(), "message", excluded.isEmpty() ? null
                            : "Some items in your cart can't be shipped to " + (c != null ? c.name : country) + ".",
                    "product_ids", excluded.stream().map(p -> String.valueOf(p.id)).toList());
        }

        List<Object> shippingMethodsJson() {
            return methods.stream().map(m -> (Object) obj("name", m.name, "shipmode", m.shipmode, "country", country, "rate", m.rate))
                    .toList();
        }

        Map<String, Object> orderJson(int id, Map<String, Object> payment) {
            List<Object> items = new ArrayList<>();
            for (Account.CartLine l : active) {
                Catalog.Product p = l.product;
                List<Object> images = Arrays.stream(p.images).map(image -> (Object) obj("filename", image,
                        "filepath", "/images/", "artemis_id", 0, "artemis_url", catalog.url(image))).toList();
                Map<String, Object> option = catalog.optionJson(l.option);
                option.put("product", obj("id", String.valueOf(p.id), "name", p.name, "price", p.price, "retail", p.retail,
                        "url", catalog.productUrl(p), "brand", Catalog.ref(catalog.brands, p.brand), "product_image", images));
                items.add(obj("id", String.valueOf(l.id), "price", p.price, "discounted_price", p.price,
                        "option_id", l.option.id, "name", p.name, "qty", l.qty, "option", option));
            }
            Account.Address s = address;
            return obj("id", id, "created", timestamp(now), "status", "processing", "currency", catalog.currency,
                    "subtotal", money(subtotal), "shipping_cost", money(shipping), "tax", money(tax),
                    "customs", money(customs), "discount", "0.00", "giftcard_payment", money(credit),
                    "total", money(total), "saved", money(retail.subtract(subtotal)), "retail", money(retail),
                    "formatted_summary", summary(), "est_delivery_date", estDelivery(), "tracking_nr", null,
                    "coupon", new ArrayList<>(),
                    "shipping", obj("first_name", s.firstName, "last_name", s.lastName, "address", s.address,
                            "address2", s.address2, "city", s.city, "state", s.state, "zip", s.zip,
                            "country", s.country, "method", method.name, "carrier", method.carrier),
                    "payment", payment, "items", items);
        }
    }

    // Checkout

    private Object checkout(Req r) {
        Account a = r.account;
        String addressId = r.get("address_id");
        require(addressId == null || a.address(addressId) != null, 400, "invalid_address",
                "Please choose one of your shipping addresses.");
        Quote q = new Quote(a, addressId, r.get("ship_mode"));
        require(!q.active.isEmpty() || q.expired.isEmpty(), 400, "cart_expired", "Your cart has expired. Re-add your items to check out.");
        require(!q.active.isEmpty(), 400, "cart_empty", "Your cart is empty.");
        require(q.address != null, 400, "address_required", "Please add a shipping address.");
        require(q.method != null && q.method.shipmode.equals(r.get("ship_mode", q.method.shipmode)), 400,
                "invalid_shipping_method", "That shipping method isn't available for this address.");
        if (!q.excluded.isEmpty()) {
            throw new ApiError(400, "shipping_exclusions", (String) q.exclusionsJson().get("message"))
                    .with("shipping_exclusions", q.exclusionsJson());
        }
        Map<String, Object> order = q.orderJson(++lastOrderId, payment(r, a, q.total));
        for (Account.CartLine l : q.active) {
            l.option.stock -= l.qty;
        }
        a.balance = a.balance.subtract(q.credit);
        a.orders.add(0, order);
        a.cart.clear();
        return ok("order_id", order.get("id"), "currency", catalog.currency);
    }

    /** The order's payment: Google Wallet card details (type g), a saved card or PayPal, or credit alone. */
    private Map<String, Object> payment(Req r, Account a, BigDecimal total) {
        String type = r.get("payment_method_type");
        if ("g".equals(type)) {
            String number = r.get("card_number", "").replaceAll("\\D", "");
            require(number.length() >= 12, 400, "invalid_payment", "Google Wallet did not provide a card.");
            return obj("type", "Google Wallet", "code", "g", "details", r.get("description"),
                    "last_four", number.substring(number.length() - 4), "vendor", r.get("description"), "email", r.get("email"));
        }
        String id = r.get("payment_method_id");
        Account.Card c = id != null ? a.method(id) : "p".equals(type) ? a.paypal() : a.primaryMethod();
        if (c == null && id == null && total.signum() == 0) {
            return obj("type", "Credit", "code", "b", "details", null, "last_four", null, "vendor", null, "email", null);
        }
        require(c != null, 400, "invalid_payment", "Please choose a payment method.");
        return "p".equals(c.kind)
                ? obj("type", "PayPal", "code", "p", "details", c.email, "last_four", null, "vendor", "PayPal", "email", c.email)
                : obj("type", c.cardtypeName, "code", "c", "details", null, "last_four", c.lastFour, "vendor", c.cardtypeName, "email", null);
    }

    // Addresses

    private static final List<String> ADDRESS_FIELDS = List.of("name", "first_name", "last_name", "company", "address",
            "address2", "city", "state", "zip", "country", "phone");

    /** A copy of the address (or card) with the address fields of the request body put over it. */
    private static <T extends Account.Address> T merge(T address, Req r) {
        JsonObject json = GSON.toJsonTree(address).getAsJsonObject();
        ADDRESS_FIELDS.stream().filter(key -> r.posted(key) != null).forEach(key -> json.addProperty(key, r.posted(key)));
        @SuppressWarnings("unchecked")
        T merged = (T) GSON.fromJson(json, address.getClass());
        return merged;
    }

    /** What is missing or wrong in an address. */
    private Map<String, Object> invalidFields(Account.Address a) {
        Map<String, Object> invalid = new LinkedHashMap<>();
        String[][] required = {{"first_name", a.firstName}, {"last_name", a.lastName}, {"address", a.address},
                {"city", a.city}, {"zip", a.zip}, {"country", a.country}};
        for (String[] field : required) {
            invalidIf(blank(field[1]), invalid, field[0], "This field is required.");
        }
        Catalog.Country country = blank(a.country) ? null : catalog.country(a.country);
        invalidIf(!blank(a.country) && country == null, invalid, "country", "We don't ship to that country.");
        invalidIf(country != null && country.states.length > 0 && Arrays.stream(country.states).noneMatch(s -> s.code.equals(a.state)),
                invalid, "state", "Please choose a state.");
        return invalid;
    }

    /** With validate=1 a US ZIP code must have 5 (or 5+4) digits; otherwise validate_address suggests one. */
    private Object addAddress(Req r) {
        Account a = r.account;
        Account.Address address = merge(new Account.Address(), r);
        check(invalidFields(address));
        if (r.flag("validate") && "US".equals(address.country) && !address.zip.matches("\\d{5}(-\\d{4})?")) {
            Account.Address suggestion = merge(address, r);
            String digits = address.zip.replaceAll("\\D", "");
            suggestion.zip = digits.length() >= 9 ? digits.substring(0, 5) + "-" + digits.substring(5, 9)
                    : String.format("%5s", digits).replace(' ', '0').substring(0, 5);
            throw new ApiError(400, "validate_address", "We couldn't verify the ZIP code " + address.zip
                    + ". Did you mean " + suggestion.zip + "?").with("validate_address", suggestion);
        }
        address.name = blank(address.name) ? address.firstName + " " + address.lastName : address.name;
        address.id = String.valueOf(++lastId);
        a.addresses.add(address);
        if (r.flag("is_primary") || a.addresses.size() == 1) {
            Account.makePrimary(a.addresses, address);
        }
        return ok("address", address);
    }

    private static Account.Address ownAddress(Req r) {
        Account.Address address = r.account.address(r.match.group(1));
        require(address != null, 404, "address_not_found", "That address could not be found.");
        return address;
    }

    /** Changes only the fields sent; is_primary=1 alone just makes the address primary. */
    private Object editAddress(Req r) {
        List<Account.Address> addresses = r.account.addresses;
        Account.Address address = ownAddress(r);
        Account.Address edited = merge(address, r);
        check(invalidFields(edited));
        addresses.set(addresses.indexOf(address), edited);
        if (r.flag("is_primary")) {
            Account.makePrimary(addresses, edited);
        }
        return ok("address", edited);
    }

    private Object removeAddress(Req r) {
        Account.remove(r.account.addresses, ownAddress(r));
        return ok();
    }

    // Payment methods

    /** {data: {c: {id: card}, p: {id: paypal}}, primary: {id, type}} as the app's PaymentMethods reads it. */
    private static Map<String, Object> paymentMethodsJson(Account a) {
        Map<String, Object> cards = new LinkedHashMap<>();
        Map<String, Object> payPal = new LinkedHashMap<>();
        for (Account.Card c : a.methods) {
            ("p".equals(c.kind) ? payPal : cards).put(c.id, c);
        }
        Account.Card primary = a.primaryMethod();
        return obj("data", obj("c", cards, "p", payPal),
                "primary", primary == null ? null : obj("id", Long.parseLong(primary.id), "type", primary.kind));
    }

    private static Object paymentMethodsReply(Account a) {
        return ok("payment_methods", paymentMethodsJson(a), "has_paypal", a.paypal() != null);
    }

    private static Account.Card ownMethod(Req r) {
        Account.Card c = r.account.method(r.get("id", ""));
        require(c != null, 404, "payment_method_not_found", "That payment method could not be found.");
        return c;
    }

    private Object removePaymentMethod(Req r) {
        Account.remove(r.account.methods, ownMethod(r));
        return ok();
    }

    /** Card brands by number prefix: pattern, cardtype code, name, type id. */
    private static final String[][] CARD_BRANDS = {{"4.*", "VI", "Visa", "1"},
            {"(5[1-5]|2(2[2-9]|[3-6]\\d|7[01]|720)).*", "MC", "MasterCard", "2"}, {"3[47].*", "AX", "Amex", "3"},
            {"(6011|65).*", "DI", "Discover", "4"}};

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = (digits.charAt(digits.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        return sum % 10 == 0;
    }

    private Object addCard(Req r) {
        Account a = r.account;
        Account.Card card = merge(new Account.Card(), r);
        Map<String, Object> invalid = invalidFields(card);
        String number = r.get("card_number", "").replaceAll("[\\s-]", "");
        String[] brand = Arrays.stream(CARD_BRANDS).filter(b -> number.matches(b[0])).findFirst().orElse(null);
        invalidIf(brand == null || !number.matches("\\d{13,19}") || !luhn(number), invalid, "card_number",
                "Please enter a valid card number.");
        invalidIf(!r.get("cvv", "").matches(brand != null && brand[1].equals("AX") ? "\\d{4}" : "\\d{3}"), invalid, "cvv",
                "Please enter the card's security code.");
        String month = r.get("exp_month", "").trim();
        String year = r.get("exp_year", "").trim();
        boolean dated = month.matches("0?[1-9]|1[0-2]") && year.matches("\\d{4}");
        invalidIf(!dated, invalid, "exp_month", "Please enter the card's expiration date.");
        invalidIf(dated && YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now(NEW_YORK)),
                invalid, "exp_year", "This card has expired.");
        check(invalid);
        card.id = String.valueOf(++lastId);
        card.kind = "c";
        card.fullName = card.firstName + " " + card.lastName;
        card.lastFour = number.substring(number.length() - 4);
        card.bin = number.substring(0, 6);
        card.expMonth = String.format("%02d", Integer.parseInt(month));
        card.expYear = year;
        card.cardtypeCode = brand[1];
        card.cardtypeName = brand[2];
        card.type = obj("id", Integer.parseInt(brand[3]), "name", brand[2]);
        a.methods.add(card);
        if (r.flag("is_primary") || a.primaryMethod() == null) {
            Account.makePrimary(a.methods, card);
        }
        return ok("credit_card", card);
    }

    // PayPal: ec/set gives a URL on this server that redirects to the return URL (with cancel=1,
    // the cancel URL) that the app's PayPalWebActivity intercepts.

    private Object payPalSet(Req r) {
        String addressId = r.get("shipping_address_id");
        require(addressId == null || r.account.address(addressId) != null, 400, "invalid_address",
                "Please choose one of your shipping addresses.");
        String token = "EC-" + randomHex(16).toUpperCase(Locale.US);
        payPalCheckouts.put(token, new PayPalCheckout(r.account, randomHex(16), addressId != null ? "checkout" : "billing",
                "B-" + randomHex(16).toUpperCase(Locale.US)));
        return ok("data", obj("redirect", catalog.base + "/paypal/approve?token=" + token, "token", token,
                "currency", catalog.currency));
    }

    private Object payPalApprove(Req r) {
        PayPalCheckout c = payPalCheckouts.get(r.get("token", ""));
        require(c != null, 404, "paypal_token_invalid", "This PayPal session has expired.");
        String query = "?token=" + r.get("token") + "&ppt=" + c.ppt() + "&next=" + c.next();
        return URI.create(catalog.base + API + (r.flag("cancel") ? "/paypal/ec/cancel" + query
                : "/paypal/ec/return" + query + "&billing_agreement=" + c.billingAgreement()));
    }

    /** ec/return adds (or renews) the account's PayPal payment method; ec/cancel only ends the checkout. */
    private Object payPalFinish(Req r, boolean approved) {
        Account a = r.account;
        PayPalCheckout c = payPalCheckouts.get(r.get("token", ""));
        require(c != null && c.account() == a && c.ppt().equals(r.get("ppt"))
                        && (!approved || c.billingAgreement().equals(r.get("billing_agreement"))),
                400, "paypal_token_invalid", "This PayPal session has expired. Please try again.");
        payPalCheckouts.remove(r.get("token"));
        if (approved) {
            Account.Card p = a.paypal();
            if (p == null) {
                p = new Account.Card();
                p.id = String.valueOf(++lastId);
                p.kind = "p";
                a.methods.add(p);
            }
            p.email = a.email;
            p.firstName = a.firstName;
            p.lastName = a.lastName;
            p.billingAgreement = c.billingAgreement();
            p.textLabel = "PayPal (" + a.email + ")";
            p.type = obj("id", 0, "name", "PayPal");
            p.isPrimary = p.isPrimary || a.primaryMethod() == null;
        }
        return ok();
    }
}
