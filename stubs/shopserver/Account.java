/* Part of the stand-in shop server, a small working replacement for the app's shop backend. */
package shopserver;

import static shopserver.ShopServer.money;
import static shopserver.ShopServer.obj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One shopper of the stand-in shop server: profile, linked social accounts, credit balance,
 * shipping addresses, payment methods, cart lines and past orders. Addresses and cards are
 * written to JSON as they are (snake_case field names).
 */
final class Account {
    static class Address {
        String id;
        boolean isPrimary;
        String name, firstName, lastName, company, address, address2, city, state, zip, country, phone;
    }

    /** A saved credit card ("c") or PayPal account ("p"), with its billing address. */
    static final class Card extends Address {
        transient String kind;
        String fullName, lastFour, expMonth, expYear, cardtypeCode, cardtypeName, textLabel, bin, email, billingAgreement;
        Map<String, Object> type;
    }

    static final class CartLine {
        final long id;
        final Catalog.Option option;
        final Catalog.Product product;
        int qty;
        long expiresAt;

        CartLine(long id, Catalog.Option option, Catalog.Product product) {
            this.id = id;
            this.option = option;
            this.product = product;
        }
    }

    final long uid;
    String email, password, firstName, lastName, gender, birthday, zip, facebookId, facebookEmail, googleId;
    boolean daily = true;
    int editionId;
    BigDecimal balance = BigDecimal.ZERO;
    final List<Address> addresses = new ArrayList<>();
    final List<Card> methods = new ArrayList<>();
    final List<CartLine> cart = new ArrayList<>();
    final List<Map<String, Object>> orders = new ArrayList<>();

    Account(long uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    Address address(String id) {
        return addresses.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    /** The primary address, else the first, else null. */
    Address primaryAddress() {
        return addresses.stream().filter(a -> a.isPrimary).findFirst().orElse(addresses.isEmpty() ? null : addresses.get(0));
    }

    Card method(String id) {
        return methods.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    Card paypal() {
        return methods.stream().filter(c -> "p".equals(c.kind)).findFirst().orElse(null);
    }

    Card primaryMethod() {
        return methods.stream().filter(c -> c.isPrimary).findFirst().orElse(null);
    }

    /** Makes the given address (or card) the only primary one of its list. */
    static <T extends Address> void makePrimary(List<T> list, T chosen) {
        for (T a : list) {
            a.isPrimary = a == chosen;
        }
    }

    /** Removes an address (or card); when it was the primary one, the first left becomes primary. */
    static <T extends Address> void remove(List<T> list, T item) {
        list.remove(item);
        if (item.isPrimary && !list.isEmpty()) {
            list.get(0).isPrimary = true;
        }
    }

    boolean isEmployee(String domain) {
        return email.toLowerCase(Locale.US).endsWith("@" + domain);
    }

    Map<String, Object> json(String base, String employeeDomain, boolean includeAdmin, boolean includeOrder) {
        Map<String, Object> last = orders.isEmpty() ? null : orders.get(0);
        return obj("uid", uid, "email", email, "first_name", firstName, "last_name", lastName,
                "username", email.substring(0, email.indexOf('@')), "gender", gender, "birthday", birthday,
                "link", base + "/invite/" + uid, "zip", zip, "balance", money(balance), "order_count", orders.size(),
                "is_employee", isEmployee(employeeDomain), "is_admin", includeAdmin && isEmployee(employeeDomain),
                "facebook", obj("connected", facebookId != null, "post", "0", "id", facebookId, "email", facebookEmail),
                "google", obj("connected", googleId != null, "post", "0", "id", googleId, "email", googleId != null ? email : null),
                "subscriptions", obj("daily", daily),
                "order", includeOrder && last != null ? obj("id", last.get("id"), "total", last.get("total")) : null);
    }
}
