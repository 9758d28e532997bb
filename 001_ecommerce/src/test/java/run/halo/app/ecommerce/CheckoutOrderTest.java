/*
 * Follows the shop checkout from a prepared cart, through submission, to the customer's order
 * pages. It also covers the rules that stop a submission: a changed price, short stock, no sign-in
 * or address, and repeated or unpublished variants. As used here, prepare yields a session cookie
 * value and a checkout path, and submit posts an address form to that checkout as a given user.
 * Stock is read back through the console product API. Payment and fulfillment states are set
 * straight in the repositories to reach the mark-as-received checks.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderRepository;

class CheckoutOrderTest extends ShopTestSupport {

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    FulfillmentRepository fulfillmentRepository;

    /**
     * Reads the stock of the variant at the given position in the console product view. An
     * untracked variant reads as zero here.
     */
    private int stock(long productId, int index) {
        return json(as("admin").get().uri(CONSOLE + "/ecommerce/products/" + productId).exchange())
            .get("productVariants").get(index).get("stock").asInt();
    }

    @Test
    void checksOutAndListsTheOrder() {
        var product = createProduct("""
            {"title":"Product","productType":"PHYSICAL","status":"PUBLISHED","productVariants":[
              {"price":10.50,"trackInventory":true,"stock":5,"shippingRequired":true,
               "status":"PUBLISHED"},
              {"price":20,"status":"PUBLISHED"}]}""");
        long tracked = variantId(product, 0);
        // Two of the tracked variant at 10.50 plus one of the untracked one at 20 make 2 × 10.50 +
        // 20 = 41.00, the total shown on the checkout page.
        var checkout = prepare(tracked, 2, variantId(product, 1), 1);

        // The checkout page is tied to the session cookie returned by prepare.
        var page = client.get().uri(checkout[1]).cookie("SESSION", checkout[0]).exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        assertThat(page).contains("10.50", "20.00", "41.00", "银行转账", checkout[1] + "/submit");

        var form = newAddress();
        form.add("customerNotes", "  leave at the door ");
        var location = submit("alice", checkout, form).expectStatus().isFound()
            .returnResult(Void.class).getResponseHeaders().getLocation().getPath();
        // The redirect path is /shop/order/{code}/payments, so splitting on slashes puts the code
        // at index 3, after the empty leading element.
        var code = location.split("/")[3];
        assertThat(location).isEqualTo("/shop/order/" + code + "/payments");
        // Only the tracked variant loses stock, 5 - 2 = 3. The untracked one stays at zero.
        assertThat(stock(product.get("id").asLong(), 0)).isEqualTo(3);
        assertThat(stock(product.get("id").asLong(), 1)).isZero();

        // A checkout can be submitted once. Submitting it again sends the customer back to the
        // cart.
        submit("alice", checkout, newAddress()).expectStatus().isFound()
            .expectHeader().location("/shop/cart");

        as("alice").get().uri(UC + "/orders?size=100").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.content[?(@.orderCode == '" + code + "')]").exists();
        // The stored order keeps the trimmed notes, the chosen address and a snapshot of each
        // variant, shown here by its shippingRequired flag.
        as("alice").get().uri(UC + "/orders/" + code).exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items.length()").isEqualTo(2)
            .jsonPath("$.totalAmount").isEqualTo(41.0)
            .jsonPath("$.status").isEqualTo("OPEN")
            .jsonPath("$.paymentStatus").isEqualTo("PENDING")
            .jsonPath("$.customerNotes").isEqualTo("leave at the door")
            .jsonPath("$.shippingAddress.firstName").isEqualTo("Alice")
            .jsonPath("$.items[?(@.productVariantId == " + tracked + ")].productVariantSnapshot"
                + ".shippingRequired").isEqualTo(List.of(true));
        client.get().uri("/shop/checkout/success").exchange().expectStatus().isOk();
    }

    @Test
    void refusesAChangedPrice() {
        var product = createProduct(5, "8");
        var checkout = prepare(variantId(product, 0), 1);
        // The price moves from 8 to 9 between prepare and submit, so the submission is refused and
        // no stock is taken.
        as("admin").put().uri(CONSOLE + "/ecommerce/products/" + product.get("id"))
            .contentType(APPLICATION_JSON).bodyValue("""
                {"title":"Product","productType":"PHYSICAL","status":"PUBLISHED",
                 "productVariants":[{"id":%d,"price":9,"trackInventory":true,"stock":5,
                                     "shippingRequired":true,"status":"PUBLISHED"}]}"""
                .formatted(variantId(product, 0)))
            .exchange().expectStatus().isOk();
        submit("alice", checkout, newAddress()).expectStatus().isBadRequest();
        assertThat(stock(product.get("id").asLong(), 0)).isEqualTo(5);
    }

    @Test
    void stockShortageRollsTheOrderBack() {
        var product = createProduct(2, "3", "4");
        var orders = json(as("bob").get().uri(UC + "/orders?size=100").exchange())
            .get("totalElements").asInt();
        // Both variants start with stock 2 and the second is asked for 3. The whole order fails,
        // so the first variant's stock and the customer's order count are unchanged.
        submit("bob", prepare(variantId(product, 0), 1, variantId(product, 1), 3), newAddress())
            .expectStatus().isBadRequest();
        assertThat(stock(product.get("id").asLong(), 0)).isEqualTo(2);
        assertThat(json(as("bob").get().uri(UC + "/orders?size=100").exchange())
            .get("totalElements").asInt()).isEqualTo(orders);
    }

    @Test
    void submitNeedsSignInAndAddress() {
        var product = createProduct(5, "1");
        var checkout = prepare(variantId(product, 0), 1);
        // A null user submits anonymously. A submission with no address fields, or with an address
        // id that matches none of the customer's, also fails, and stock is untouched.
        submit(null, checkout, newAddress()).expectStatus().isBadRequest();
        submit("alice", checkout, new LinkedMultiValueMap<>()).expectStatus().isBadRequest();
        var othersAddress = new LinkedMultiValueMap<String, String>();
        othersAddress.add("selectedAddressId", "999999");
        submit("alice", checkout, othersAddress).expectStatus().isBadRequest();
        assertThat(stock(product.get("id").asLong(), 0)).isEqualTo(5);

        // A prepare with a source but no items is a bad request, and an unknown checkout id
        // redirects to the cart.
        client.post().uri("/shop/checkout/prepare")
            .bodyValue(new LinkedMultiValueMap<>(Map.of("source", List.of("BUY_NOW"))))
            .exchange().expectStatus().isBadRequest();
        client.get().uri("/shop/checkout/unknown").exchange().expectStatus().isFound()
            .expectHeader().location("/shop/cart");
    }

    @Test
    void prepareRejectsRepeatedAndUnpublishedVariants() {
        var product = createProduct("""
            {"title":"Draft","productType":"PHYSICAL","status":"PUBLISHED",
             "productVariants":[{"price":1,"status":"PUBLISHED"},{"price":2,"status":"DRAFT"}]}""");
        var form = new LinkedMultiValueMap<String, String>();
        form.add("source", "BUY_NOW");
        form.add("items[0].productVariantId", String.valueOf(variantId(product, 0)));
        form.add("items[0].quantity", "1");
        form.add("items[1].productVariantId", String.valueOf(variantId(product, 0)));
        form.add("items[1].quantity", "1");
        // The same variant twice in one prepare is refused. set then replaces the second item with
        // a draft variant, which is refused too.
        client.post().uri("/shop/checkout/prepare").bodyValue(form).exchange()
            .expectStatus().isBadRequest();
        form.set("items[1].productVariantId", String.valueOf(variantId(product, 1)));
        client.post().uri("/shop/checkout/prepare").bodyValue(form).exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void anotherCustomersOrderIsRefused() {
        var code = placeOrder("alice", variantId(createProduct(5, "1"), 0), 1);
        var bob = as("bob");
        // Unlike the address book, another customer's order answers 400 rather than 404.
        bob.get().uri(UC + "/orders/" + code).exchange().expectStatus().isBadRequest();
        bob.get().uri(UC + "/orders/" + code + "/fulfillments").exchange()
            .expectStatus().isBadRequest();
        bob.post().uri(UC + "/orders/" + code + "/mark-as-received").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void marksAPaidFulfilledOpenOrderAsReceived() {
        var code = placeOrder("alice", variantId(createProduct(5, "1"), 0), 1);
        var alice = as("alice");
        var markAsReceived = UC + "/orders/" + code + "/mark-as-received";
        // Receipt needs the order to be paid and fulfilled. The pending order, and then the paid
        // but unfulfilled order, are both refused.
        alice.post().uri(markAsReceived).exchange().expectStatus().isBadRequest();

        var order = orderRepository.findByOrderCode(code).block();
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        orderRepository.save(order).block();
        alice.post().uri(markAsReceived).exchange().expectStatus().isBadRequest();

        // The fulfillment row is written directly and the order is marked FULFILLED, so the
        // customer's fulfillment list shows one entry with its tracking number.
        var fulfillment = new Fulfillment();
        fulfillment.setOrderId(order.getId());
        fulfillment.setCarrier("SF");
        fulfillment.setTrackingNumber("SF100");
        fulfillmentRepository.save(fulfillment).block();
        order.setFulfillmentStatus(Order.OrderFulfillmentStatus.FULFILLED);
        orderRepository.save(order).block();
        alice.get().uri(UC + "/orders/" + code + "/fulfillments").exchange()
            .expectBody().jsonPath("$[0].trackingNumber").isEqualTo("SF100")
            .jsonPath("$.length()").isEqualTo(1);

        // Marking received archives the order, and a second attempt on the archived order is
        // refused.
        alice.post().uri(markAsReceived).exchange().expectStatus().isNoContent();
        alice.get().uri(UC + "/orders/" + code).exchange()
            .expectBody().jsonPath("$.status").isEqualTo("ARCHIVED");
        alice.post().uri(markAsReceived).exchange().expectStatus().isBadRequest();
    }
}
