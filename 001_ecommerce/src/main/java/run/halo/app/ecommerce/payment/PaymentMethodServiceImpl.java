/*
 * Lists the payment methods a client may choose, either for an order's sales channel or for a
 * channel given directly. Stored methods are first filtered by their own enabled flag and scene.
 * Each is then paired with the provider beans that agree on provider, scene and platform. Every
 * pair becomes one public response that carries the provider's display name.
 */
package run.halo.app.ecommerce.payment;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;

@Service
@RequiredArgsConstructor
class PaymentMethodServiceImpl implements PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;

    private final OrderService orderService;

    private final List<PaymentMethodProvider> providers;

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange) {
        // Methods are listed through the order's sales channel; if getOrderByCode emits no order,
        // nothing is listed.
        return orderService.getOrderByCode(customerId, orderCode)
            .flatMapMany(order -> listBySalesChannelPublic(order.salesChannelId(), exchange));
    }

    /**
     * A method is listed when it is enabled for the request's scene and its provider supports
     * that scene and the request's platform.
     */
    @Override
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {
        var scene = PaymentSceneDetector.detect(exchange);
        return paymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .filter(method -> Boolean.TRUE.equals(method.getIsEnabled())
                && scene == method.getScene())
            .flatMap(method -> Flux.fromIterable(providers)
                .filter(provider -> provider.getProvider() == method.getProvider()
                    && provider.getSupportedScenes().contains(scene)
                    && provider.platformSupported(exchange))
                .map(provider -> PaymentMethodPublicResponse.from(method,
                    provider.getDisplayName())));
    }
}
