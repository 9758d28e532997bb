/*
 * Entry point for paying an order: the order code, the chosen method and the exchange go in, and a
 * PaymentInitiateResponse for the started payment comes back.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

public interface PaymentService {

    /**
     * Starts paying the signed-in customer's pending order with the requested method.
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode, PaymentInitiateRequest request,
        ServerWebExchange exchange);
}
