/*
 * Contract that each payment gateway bean implements. The payment services receive all beans as a
 * list and match getProvider() against a method's provider. Listing uses getSupportedScenes and
 * platformSupported, and starting a payment uses initiatePayment, whose payload goes back to the
 * client.
 */
package run.halo.app.ecommerce.payment;

import java.util.List;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * A payment gateway. Each provider is a bean, found by {@link #getProvider()} from a payment
 * method's provider.
 */
public interface PaymentMethodProvider {

    PaymentProvider getProvider();

    String getDisplayName();

    String getDescription();

    String getIconUrl();

    List<PaymentScene> getSupportedScenes();

    /**
     * Decides from the request whether this gateway can serve it; when this is false,
     * PaymentMethodServiceImpl leaves the method out.
     */
    boolean platformSupported(ServerWebExchange exchange);

    List<Map<String, Object>> getConfigFormSchema();

    Errors validateSettings(PaymentMethodConfig config);

    Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange);

    Mono<Void> reconcilePayment(PaymentQueryContext context);

    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    Mono<Void> closePayment(PaymentSession session, PaymentMethod method);
}
