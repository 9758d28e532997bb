/*
 * Covers paying for a pending order from the customer side. It checks which payment methods are
 * offered for the caller's browser scene, starting a manual payment and reusing its session,
 * listing only succeeded sessions, and refusing requests that do not fit the order or caller. The
 * last test calls the manual provider bean directly to check its settings validation and its
 * fallback payload. Each order comes from placeOrder with a one-variant product, and scene
 * detection rests on the User-Agent header the tests send.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentInitiateContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

class PaymentTest extends ShopTestSupport {

    /**
     * Three User-Agent strings represent a desktop browser, a phone browser and an in-app
     * mini-program, the three scenes the method list is checked against.
     */
    static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) "
        + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";

    static final String MINI_PROGRAM = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) "
        + "AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.40 "
        + "miniProgram";

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    PaymentSessionRepository paymentSessionRepository;

    /**
     * Spring injects every PaymentMethodProvider bean, and the manual one is picked from them by
     * its provider value.
     */
    @Autowired
    List<PaymentMethodProvider> providers;

    private String pendingOrder() {
        return placeOrder("alice", variantId(createProduct(5, "12"), 0), 1);
    }

    /**
     * Takes the first method offered to a desktop browser, which the first test shows is the
     * single MANUAL method.
     */
    private long manualMethodId(String code) {
        return json(as("alice").get().uri(UC + "/orders/" + code + "/payment-methods")
            .header("User-Agent", DESKTOP).exchange()).get(0).get("id").asLong();
    }

    private WebTestClient.ResponseSpec initiate(String user, String code, String body) {
        return as(user).post().uri(UC + "/orders/" + code + "/initiate-payment")
            .contentType(APPLICATION_JSON).bodyValue(body).exchange();
    }

    @Test
    void listsMethodsFittingTheScene() {
        var code = pendingOrder();
        // Desktop and phone agents each get the one manual method, with scene PC_WEB or MOBILE_WEB
        // respectively. The mini-program agent gets none, and another customer is refused.
        as("alice").get().uri(UC + "/orders/" + code + "/payment-methods")
            .header("User-Agent", DESKTOP).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].provider").isEqualTo("MANUAL")
            .jsonPath("$[0].providerDisplayName").isEqualTo("手动转账")
            .jsonPath("$[0].scene").isEqualTo("PC_WEB");
        as("alice").get().uri(UC + "/orders/" + code + "/payment-methods")
            .header("User-Agent", PHONE).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].scene").isEqualTo("MOBILE_WEB");
        as("alice").get().uri(UC + "/orders/" + code + "/payment-methods")
            .header("User-Agent", MINI_PROGRAM).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(0);
        as("bob").get().uri(UC + "/orders/" + code + "/payment-methods")
            .header("User-Agent", DESKTOP).exchange().expectStatus().isBadRequest();
    }

    @Test
    void initiatesManualPaymentOnceAndListsSucceededSessions() {
        var code = pendingOrder();
        var body = "{\"paymentMethodId\":" + manualMethodId(code) + "}";
        // The manual response carries the bank details from the method's settings under
        // payload.manual.
        var first = json(initiate("alice", code, body).expectStatus().isOk());
        assertThat(first.get("responseType").asText()).isEqualTo("MANUAL");
        assertThat(first.at("/payload/manual/bankName").asText()).isEqualTo("收款银行");
        assertThat(first.at("/payload/manual/accountNumber").asText()).isEqualTo("0000000000000000");
        // Initiating again with the same method returns the same session code, and only one
        // session row exists for the order.
        var second = json(initiate("alice", code, body).expectStatus().isOk());
        assertThat(second.get("sessionCode")).isEqualTo(first.get("sessionCode"));

        var orderId = orderRepository.findByOrderCode(code).block().getId();
        var sessions = paymentSessionRepository.findAllByOrderId(orderId).collectList().block();
        assertThat(sessions).hasSize(1);

        var paymentSessions = UC + "/orders/" + code + "/payment-sessions";
        // The session list shows only succeeded sessions. It is empty while the session is pending
        // and lists it once its status is set to SUCCEEDED.
        as("alice").get().uri(paymentSessions).exchange()
            .expectBody().jsonPath("$.length()").isEqualTo(0);
        var session = sessions.get(0);
        session.setStatus(PaymentSession.PaymentSessionStatus.SUCCEEDED);
        paymentSessionRepository.save(session).block();
        as("alice").get().uri(paymentSessions).exchange()
            .expectBody().jsonPath("$[0].sessionCode").isEqualTo(first.get("sessionCode").asText());
    }

    @Test
    void refusesPaymentsThatDoNotFit() {
        var code = pendingOrder();
        var body = "{\"paymentMethodId\":" + manualMethodId(code) + "}";
        // A missing or unknown method id, another customer, and an order already PAID all give
        // 400, and none of these attempts creates a session.
        initiate("alice", code, "{}").expectStatus().isBadRequest();
        initiate("alice", code, "{\"paymentMethodId\":999999}").expectStatus().isBadRequest();
        initiate("bob", code, body).expectStatus().isBadRequest();
        as("bob").get().uri(UC + "/orders/" + code + "/payment-sessions").exchange()
            .expectStatus().isBadRequest();

        var order = orderRepository.findByOrderCode(code).block();
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        orderRepository.save(order).block();
        initiate("alice", code, body).expectStatus().isBadRequest();
        assertThat(paymentSessionRepository.findAllByOrderId(order.getId()).collectList().block())
            .isEmpty();
    }

    @Test
    void manualProviderChecksSettingsAndFallsBackToDefaults() {
        var manual = providers.stream()
            .filter(provider -> provider.getProvider() == PaymentProvider.MANUAL)
            .findFirst().orElseThrow();
        var config = new PaymentMethodConfig();
        // bankName is set, accountName is blank and two keys are missing, so exactly the three
        // other fields are reported.
        config.setSettings(Map.of("bankName", "Bank", "accountName", " "));
        var errors = manual.validateSettings(config);
        assertThat(errors.getFieldErrors()).extracting("field")
            .containsExactlyInAnyOrder("bankAddress", "accountName", "accountNumber");
        config.setSettings(Map.of("bankName", "B", "bankAddress", "A", "accountName", "N",
            "accountNumber", "1"));
        assertThat(manual.validateSettings(config).hasErrors()).isFalse();

        // A PaymentMethod with no settings still produces a manual payload. The bank name falls
        // back to empty and the instructions to a fixed default text.
        var payload = manual.initiatePayment(new PaymentInitiateContext(new PaymentMethod()), null)
            .block().payload().manual();
        assertThat(payload.bankName()).isEmpty();
        assertThat(payload.instructions()).isEqualTo("请完成转账后联系客服确认");
    }
}
