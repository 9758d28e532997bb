/*
 * Lists payment methods as public responses, either for paying one of the customer's orders or for
 * a whole sales channel. Both methods take the exchange because the request itself decides which
 * methods fit.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;

public interface PaymentMethodService {

    /**
     * The methods the customer may pay the order with from this request.
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange);

    /**
     * The enabled methods of the sales channel that fit the request's scene and platform.
     */
    Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange);
}
