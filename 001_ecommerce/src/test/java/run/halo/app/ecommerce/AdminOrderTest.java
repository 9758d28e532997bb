/*
 * Checks the console order API from an administrator's side. It covers filtering and showing
 * orders with their customer, marking an order as paid and what that does to its payment sessions,
 * and refusing the same calls to non-admins. Orders are placed through the shop flow or written
 * straight to the repository. Blocking repository reads fetch the numeric id that the console
 * paths use.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

class AdminOrderTest extends ShopTestSupport {

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    PaymentSessionRepository paymentSessionRepository;

    @Test
    void listsAndShowsOrdersWithTheirCustomer() {
        // As used here, the product gets two variants priced 7 and 8, and two of the second are
        // ordered, so the total checked below is 2 × 8 = 16.0.
        var code = placeOrder("bob", variantId(createProduct(5, "7", "8"), 1), 2);
        var id = orderRepository.findByOrderCode(code).block().getId();
        var admin = as("admin");
        admin.get().uri(CONSOLE + "/orders?paymentStatus=PENDING&size=100").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.content[?(@.orderCode == '" + code + "')].customer.userId")
            .isEqualTo(List.of("bob"));
        // Filters combine. The order is pending, so asking for PAID with its code yields an empty
        // page, and an unknown status name is a bad request.
        admin.get().uri(CONSOLE + "/orders?paymentStatus=PAID&orderCode=" + code).exchange()
            .expectBody().jsonPath("$.content.length()").isEqualTo(0);
        admin.get().uri(CONSOLE + "/orders?paymentStatus=LATE").exchange()
            .expectStatus().isBadRequest();
        admin.get().uri(CONSOLE + "/orders/" + id).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.orderCode").isEqualTo(code)
            .jsonPath("$.items[0].quantity").isEqualTo(2)
            .jsonPath("$.totalAmount").isEqualTo(16.0)
            .jsonPath("$.customer.userId").isEqualTo("bob");
        admin.get().uri(CONSOLE + "/orders/999999").exchange().expectStatus().isNotFound();
        // A customer reaching the console path is forbidden, even for their own order.
        as("bob").get().uri(CONSOLE + "/orders/" + id).exchange().expectStatus().isForbidden();
    }

    @Test
    void markAsPaidCancelsOpenSessionsOnly() {
        var code = placeOrder("alice", variantId(createProduct(5, "3"), 0), 1);
        var id = orderRepository.findByOrderCode(code).block().getId();
        as("alice").post().uri(UC + "/orders/" + code + "/initiate-payment")
            .contentType(APPLICATION_JSON).bodyValue("{\"paymentMethodId\":1}")
            .exchange().expectStatus().isOk();
        // An already expired pending session is stored directly beside the open one made by
        // initiate-payment. This shows that marking the order paid leaves expired sessions alone.
        var expired = paymentSessionRepository.save(PaymentSession.builder()
            .sessionCode("expired-" + code).orderId(id).paymentMethodId(1L)
            .status(PaymentSession.PaymentSessionStatus.PENDING)
            .expireAt(Instant.now().minusSeconds(60)).build()).block();

        var markAsPaid = CONSOLE + "/orders/" + id + "/mark-as-paid";
        as("alice").post().uri(markAsPaid).exchange().expectStatus().isForbidden();
        as("admin").post().uri(markAsPaid).exchange().expectStatus().isNoContent();
        as("admin").get().uri(CONSOLE + "/orders/" + id).exchange()
            .expectBody().jsonPath("$.paymentStatus").isEqualTo("PAID");
        // Of the two sessions, the expired one is still PENDING and the open one is now CANCELLED.
        assertThat(paymentSessionRepository.findAllByOrderId(id).collectMap(
                PaymentSession::getSessionCode, PaymentSession::getStatus).block())
            .containsEntry(expired.getSessionCode(), PaymentSession.PaymentSessionStatus.PENDING)
            .containsValue(PaymentSession.PaymentSessionStatus.CANCELLED)
            .hasSize(2);
        // Once the order is PAID, a repeated mark-as-paid gives 400, while an unknown order id
        // gives 404.
        as("admin").post().uri(markAsPaid).exchange().expectStatus().isBadRequest();
        as("admin").post().uri(CONSOLE + "/orders/999999/mark-as-paid").exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void anOrderWithoutItemsIsNotMarkedPaid() {
        // The order is saved with no items, bypassing checkout. The nanoTime suffix keeps its code
        // distinct from other saved orders.
        var order = orderRepository.save(Order.builder()
            .orderCode("EMPTY" + System.nanoTime()).customerId(1L).totalAmount(BigDecimal.ONE)
            .paymentStatus(Order.OrderPaymentStatus.PENDING)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
            .refundStatus(Order.RefundStatus.NONE).build()).block();
        as("admin").post().uri(CONSOLE + "/orders/" + order.getId() + "/mark-as-paid").exchange()
            .expectStatus().isBadRequest();
        // The refusal must leave the stored payment status untouched.
        assertThat(orderRepository.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(Order.OrderPaymentStatus.PENDING);
    }
}
