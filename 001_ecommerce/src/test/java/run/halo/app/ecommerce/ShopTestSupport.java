/*
 * Gives the shop tests a client for the running app and helpers that act the way a shopper and an
 * admin do. createProduct posts products to the console API as admin. prepare posts the buy-now
 * form and returns the SESSION cookie and the checkout path it is redirected to. submit and
 * placeOrder then post the address form to that path with the same cookie. The two-string array
 * from prepare is the only state linking the checkout steps, so prepare must run before submit.
 * Responses are read as loose JsonNode trees, not typed bodies.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.HostApplication;

/**
 * Boots the host stand-in with the plug-in and calls it over HTTP as the stand-in's users
 * (admin, alice, bob; each password is the name followed by 123). All tests share one
 * database, so each makes its own products and orders.
 */
@SpringBootTest(classes = HostApplication.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
abstract class ShopTestSupport {

    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient client;

    /**
     * Mutates a copy, so the shared client stays anonymous; prepare, and submit with a null user,
     * rely on that.
     */
    WebTestClient as(String user) {
        return client.mutate()
            .defaultHeaders(headers -> headers.setBasicAuth(user, user + "123"))
            .build();
    }

    /**
     * Asserts nothing itself, so callers check the status first; the whole body is read as a tree.
     */
    JsonNode json(WebTestClient.ResponseSpec response) {
        return response.expectBody(JsonNode.class).returnResult().getResponseBody();
    }

    JsonNode createProduct(String body) {
        // Fails the test unless the console answers 201 Created.
        return json(as("admin").post().uri(CONSOLE + "/ecommerce/products")
            .contentType(APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isCreated());
    }

    /**
     * A published shipped product with one variant per price, tracking the given stock.
     */
    JsonNode createProduct(int stock, String... prices) {
        // Joins variant objects with commas, leaving none before the first; prices are inserted
        // raw, so "19.99" stays a JSON number. For example, createProduct(5, "10", "20") gives two
        // variants, each with stock 5, at indexes 0 and 1.
        var variants = new StringBuilder();
        for (var price : prices) {
            variants.append(variants.isEmpty() ? "" : ",").append("""
                {"price":%s,"trackInventory":true,"stock":%d,"shippingRequired":true,
                 "status":"PUBLISHED"}""".formatted(price, stock));
        }
        return createProduct("""
            {"title":"Product","productType":"PHYSICAL","status":"PUBLISHED",
             "productVariants":[%s]}""".formatted(variants));
    }

    long variantId(JsonNode product, int index) {
        // Indexes follow the order of the prices passed in; an index past the end gives a null
        // node and then a NullPointerException on get("id").
        return product.get("productVariants").get(index).get("id").asLong();
    }

    /**
     * Posts the prepare form for variant and quantity pairs; answers the session cookie and
     * the checkout page's path.
     */
    String[] prepare(long... variantAndQuantity) {
        var form = new LinkedMultiValueMap<String, String>();
        form.add("source", "BUY_NOW");
        // Reads the varargs as pairs: prepare(7, 2, 9, 1) gives items[0] as variant 7 with
        // quantity 2 and items[1] as variant 9 with quantity 1; integer division drops an odd
        // trailing value.
        for (int i = 0; i < variantAndQuantity.length / 2; i++) {
            form.add("items[" + i + "].productVariantId", String.valueOf(variantAndQuantity[2 * i]));
            form.add("items[" + i + "].quantity", String.valueOf(variantAndQuantity[2 * i + 1]));
        }
        // Sent through the plain client, so preparing never needs a login; a redirect with an
        // empty body is required.
        var result = client.post().uri("/shop/checkout/prepare")
            .body(BodyInserters.fromFormData(form))
            .exchange().expectStatus().isFound()
            .expectBody().isEmpty();
        // The session holds the prepared checkout, so submit must send this cookie back; without
        // it, this line throws at once.
        var cookie = Objects.requireNonNull(result.getResponseCookies().getFirst("SESSION"));
        var location = result.getResponseHeaders().getLocation().getPath();
        assertThat(location).startsWith("/shop/checkout/");
        return new String[] {cookie.getValue(), location};
    }

    /**
     * Builds a fresh map on each call, so a test can change or remove fields without affecting
     * other tests.
     */
    static MultiValueMap<String, String> newAddress() {
        var form = new LinkedMultiValueMap<String, String>();
        form.add("userAddress.contactName", "Alice");
        form.add("userAddress.contactPhone", "13800000000");
        form.add("userAddress.province", "Zhejiang");
        form.add("userAddress.city", "Hangzhou");
        form.add("userAddress.district", "Xihu");
        form.add("userAddress.streetAddress", "1 Lake Road");
        form.add("userAddress.postalCode", "310000");
        return form;
    }

    WebTestClient.ResponseSpec submit(String user, String[] checkout,
        MultiValueMap<String, String> form) {
        // A null user submits anonymously.
        var request = user == null ? client : as(user);
        return request.post().uri(checkout[1] + "/submit")
            .cookie("SESSION", checkout[0])
            .body(BodyInserters.fromFormData(form))
            .exchange();
    }

    /**
     * Checks out the variants as the user with a new address; answers the order code.
     */
    String placeOrder(String user, long... variantAndQuantity) {
        var location = submit(user, prepare(variantAndQuantity), newAddress())
            .expectStatus().isFound()
            .returnResult(Void.class).getResponseHeaders().getFirst(HttpHeaders.LOCATION);
        // A successful submit redirects to the order's payments page; \w+ keeps the code free of
        // slashes.
        assertThat(location).matches("/shop/order/\\w+/payments");
        // Splitting "/shop/order/ABC/payments" on "/" gives "", "shop", "order", "ABC",
        // "payments", so index 3 is the order code.
        return location.split("/")[3];
    }
}
