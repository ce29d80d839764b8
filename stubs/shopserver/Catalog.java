/* Part of the stand-in shop server, a small working replacement for the app's shop backend. */
package shopserver;

import static shopserver.ShopServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * The shop's catalogue as seeded from shop-data.json (sales, products and their options,
 * categories, countries, shipping methods, help texts), the JSON shapes the app reads for them,
 * and the listing logic: paging, filters, sorts, search and autocomplete.
 */
final class Catalog {
    static final class Named { int id, rank; String code, name, department, hex; }
    static final class Sale { long id; String name, type, image, wideImage; int daysLeft, shipsInDays; boolean showTimer; }
    static final class Option { long id; String sku; int size, color, stock; }
    static final class Category { int id; String name, slug, image; }
    static final class State { String code, name; }
    static final class Country { String code, name; State[] states = {}; }
    static final class ShipMethod { String shipmode, name, rate, carrier; String[] countries = {}; }
    static final class Edition { int id; String name, zipPrefix; double lat, lng; boolean active, comingSoon; }
    static final class GiftCard { String code, amount; }

    static final class Product {
        long id, sale;
        int brand, department, sold;
        String name, retail, price, weight, desc, features;
        int[] categories = {};
        String[] images = {}, excludedCountries = {};
        boolean returnable = true;
        Option[] options = {};
    }

    private static final DateTimeFormatter EST_DELIVERY = DateTimeFormatter.ofPattern("EEE M/d/yy", Locale.US);
    private static final long DAY = 86_400_000L;

    JsonObject currency;
    String homeCountry, employeeDomain, inviteCredit, customsRate, maintenanceCopy;
    Map<String, String> taxRates;
    Sale[] sales;
    Named[] departments, brands, colors, sizes;
    Category[] categories;
    Product[] products;
    Country[] countries;
    ShipMethod[] shippingMethods;
    JsonArray faqCategories, questions;
    Edition[] thrillistEditions;
    GiftCard[] giftCards;

    /** Where image and share URLs point: this server. */
    transient String base;
    /** Units of an option free to add to a cart; the server subtracts live reservations. */
    transient ToIntFunction<Option> available = o -> o.stock;
    private final transient long loadedAt = System.currentTimeMillis();

    long saleEnd(Sale s) {
        return loadedAt + s.daysLeft * DAY;
    }

    boolean isActive(Sale s) {
        return System.currentTimeMillis() < saleEnd(s);
    }

    Sale sale(long id) {
        return Arrays.stream(sales).filter(s -> s.id == id).findFirst().orElse(null);
    }

    Product product(long id) {
        return Arrays.stream(products).filter(p -> p.id == id).findFirst().orElse(null);
    }

    Product productOf(Option o) {
        return Arrays.stream(products).filter(p -> Arrays.asList(p.options).contains(o)).findFirst().orElse(null);
    }

    Option option(String sku) {
        return Arrays.stream(products).flatMap(p -> Arrays.stream(p.options))
                .filter(o -> o.sku.equalsIgnoreCase(sku)).findFirst().orElse(null);
    }

    Country country(String code) {
        return Arrays.stream(countries).filter(c -> c.code.equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    static Named named(Named[] list, int id) {
        return Arrays.stream(list).filter(n -> n.id == id).findFirst().orElse(null);
    }

    List<String> categoryNames(Product p) {
        return Arrays.stream(categories).filter(c -> Arrays.stream(p.categories).anyMatch(id -> id == c.id))
                .map(c -> c.name).collect(Collectors.toList());
    }

    /** Products of the active sales, in seed order. */
    List<Product> onSale() {
        return Arrays.stream(products).filter(p -> isActive(sale(p.sale))).collect(Collectors.toList());
    }

    List<Product> inSale(Sale s) {
        return onSale().stream().filter(p -> p.sale == s.id).collect(Collectors.toList());
    }

    List<Product> inCategory(int id) {
        return onSale().stream().filter(p -> Arrays.stream(p.categories).anyMatch(c -> c == id)).collect(Collectors.toList());
    }

    /** The methods that ship to a country, cheapest first. */
    List<ShipMethod> shippingMethods(String country) {
        return Arrays.stream(shippingMethods).filter(m -> Arrays.asList(m.countries).contains(country))
                .sorted(Comparator.comparing(m -> new BigDecimal(m.rate))).collect(Collectors.toList());
    }

    BigDecimal taxRate(String country, String state) {
        String rate = taxRates.get(country + "-" + state);
        return rate != null ? new BigDecimal(rate) : BigDecimal.ZERO;
    }

    String url(String image) {
        return base + "/images/" + image;
    }

    String productUrl(Product p) {
        return base + "/sales/" + p.sale + "/products/" + p.id;
    }

    String estDelivery(Sale s) {
        return LocalDate.now(ShopServer.NEW_YORK).plusDays(s.shipsInDays).format(EST_DELIVERY);
    }

    // JSON shapes

    Map<String, Object> saleJson(Sale s) {
        return obj("id", s.id, "name", s.name, "image", url(s.image), "wide_image", url(s.wideImage), "type", s.type,
                "start_date", ShopServer.timestamp(loadedAt - DAY), "end_date", ShopServer.timestamp(saleEnd(s)),
                "show_timer", s.showTimer);
    }

    Map<String, Object> saleDetailJson(Sale s) {
        return obj("id", s.id, "name", s.name, "image", url(s.image), "end_date", ShopServer.timestamp(saleEnd(s)),
                "est_delivery", estDelivery(s));
    }

    /** {id, name} of a brand, colour, size or department. */
    static Map<String, Object> ref(Named[] list, int id) {
        Named n = named(list, id);
        return obj("id", n.id, "name", n.name);
    }

    Map<String, Object> optionJson(Option o) {
        Named size = named(sizes, o.size);
        Named color = named(colors, o.color);
        boolean inStock = available.applyAsInt(o) > 0;
        return obj("id", o.id, "sku", o.sku, "sold_out", !inStock, "in_stock_sellable", inStock, "sellable", inStock,
                "size", obj("id", size.id, "code", size.code, "name", size.name, "department", size.department, "rank", size.rank),
                "color", obj("id", color.id, "code", color.code, "name", color.name));
    }

    Map<String, Object> productJson(Product p, int position) {
        int left = Arrays.stream(p.options).mapToInt(o -> Math.max(0, available.applyAsInt(o))).sum();
        List<Object> categoryRefs = Arrays.stream(categories).filter(c -> Arrays.stream(p.categories).anyMatch(id -> id == c.id))
                .map(c -> obj("id", c.id, "name", c.name)).collect(Collectors.toList());
        return obj("id", p.id, "name", p.name, "retail", p.retail, "price", p.price, "sold_out", left == 0,
                "almost_sold_out", left > 0 && left <= 3, "weight", p.weight, "desc", p.desc, "features", p.features,
                "position", position, "est_delivery", estDelivery(sale(p.sale)), "product_url", productUrl(p),
                "images", Arrays.stream(p.images).map(this::url).collect(Collectors.toList()),
                "brand", ref(brands, p.brand), "sale", obj("id", p.sale),
                "options", Arrays.stream(p.options).map(this::optionJson).collect(Collectors.toList()),
                "categories", categoryRefs, "department", ref(departments, p.department));
    }

    // Listings

    /**
     * One page of a listing: the filters offered for all of the listing's products, then the
     * products left after the chosen filters and sort, from offset, at most limit of them.
     */
    Map<String, Object> listing(List<Product> all, ShopServer.Req r) {
        Long size = r.number("size_id");
        Long brand = r.number("brand_id");
        Long color = r.number("color_id");
        Long department = r.number("department_id");
        List<Product> chosen = all.stream()
                .filter(p -> size == null || Arrays.stream(p.options).anyMatch(o -> o.size == size))
                .filter(p -> color == null || Arrays.stream(p.options).anyMatch(o -> o.color == color))
                .filter(p -> (brand == null || p.brand == brand) && (department == null || p.department == department))
                .collect(Collectors.toList());
        String sort = r.get("sort");
        if ("price_low".equals(sort)) {
            chosen.sort(Comparator.comparing(p -> new BigDecimal(p.price)));
        } else if ("price_high".equals(sort)) {
            chosen.sort(Comparator.comparing((Product p) -> new BigDecimal(p.price)).reversed());
        } else if ("best_selling".equals(sort)) {
            chosen.sort(Comparator.comparingInt((Product p) -> p.sold).reversed());
        }
        int offset = (int) Math.max(0, r.number("offset", 0));
        long limit = r.number("limit", 20) > 0 ? r.number("limit", 20) : 20;
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < chosen.size() && i < offset + limit; i++) {
            page.add(productJson(chosen.get(i), i));
        }
        return obj("products", page, "total_products", chosen.size(), "filters", filters(all), "currency", currency);
    }

    private Map<String, Object> filters(List<Product> all) {
        Set<Integer> sizeIds = new LinkedHashSet<>();
        Set<Integer> colorIds = new LinkedHashSet<>();
        for (Product p : all) {
            for (Option o : p.options) {
                sizeIds.add(o.size);
                colorIds.add(o.color);
            }
        }
        List<Object> sizeChoices = Arrays.stream(sizes).filter(n -> sizeIds.contains(n.id))
                .sorted(Comparator.comparing((Named n) -> n.department).thenComparingInt(n -> n.rank))
                .map(n -> obj("id", n.id, "name", n.name, "department", n.department)).collect(Collectors.toList());
        return obj("sorts", Arrays.asList(obj("id", "price_low", "name", "Price: Low to High"),
                        obj("id", "price_high", "name", "Price: High to Low"), obj("id", "best_selling", "name", "Best Selling")),
                "sizes", sizeChoices,
                "brands", choices(brands, all.stream().map(p -> p.brand).collect(Collectors.toSet())),
                "colors", choices(colors, colorIds),
                "departments", choices(departments, all.stream().map(p -> p.department).collect(Collectors.toSet())));
    }

    private static List<Object> choices(Named[] list, Set<Integer> ids) {
        return Arrays.stream(list).filter(n -> ids.contains(n.id)).sorted(Comparator.comparing(n -> n.name))
                .map(n -> obj("id", n.id, "name", n.name)).collect(Collectors.toList());
    }

    /** Products on sale whose name, brand, department, categories and colours hold every word of the query. */
    List<Product> search(String query) {
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.US).trim().split("\\s+");
        List<Product> found = new ArrayList<>();
        for (Product p : onSale()) {
            StringBuilder text = new StringBuilder(p.name).append(' ').append(named(brands, p.brand).name)
                    .append(' ').append(named(departments, p.department).name).append(' ').append(categoryNames(p));
            for (Option o : p.options) {
                text.append(' ').append(named(colors, o.color).name);
            }
            String haystack = text.toString().toLowerCase(Locale.US);
            if (words.length > 0 && !words[0].isEmpty() && Arrays.stream(words).allMatch(haystack::contains)) {
                found.add(p);
            }
        }
        return found;
    }

    /** Up to ten product, brand and category names holding the query, those with a word starting with it first. */
    List<String> autocomplete(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        Set<String> names = new LinkedHashSet<>();
        for (Product p : onSale()) {
            names.add(p.name);
            names.add(named(brands, p.brand).name);
            names.addAll(categoryNames(p));
        }
        return q.isEmpty() ? new ArrayList<>() : names.stream()
                .filter(n -> n.toLowerCase(Locale.US).contains(q))
                .sorted(Comparator.comparing(n -> !(" " + n.toLowerCase(Locale.US)).contains(" " + q)))
                .limit(10).collect(Collectors.toList());
    }
}
