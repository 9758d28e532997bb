/*
 * Starts paying an order. It checks, in order, that the signed-in user's customer owns the order,
 * that the order still awaits payment, and that the chosen method is enabled on the order's
 * channel. It then finds or creates a payment session and asks the method's provider to initiate.
 * Each failed check turns an empty signal into a ServerWebInputException, so the chain stops at
 * the first failure.
 */
package run.halo.app.ecommerce.payment;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.util.SecurityUtils;

@Service
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService {

    /**
     * Lifetime of a new session: one created at 10:00 expires at 10:30.
     */
    private static final Duration SESSION_TIMEOUT = Duration.ofMinutes(30);

    private final CustomerService customerService;

    private final OrderService orderService;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final PaymentSessionRepository paymentSessionRepository;

    private final List<PaymentMethodProvider> providers;

    /**
     * The order must be the signed-in customer's, open and pending payment; the method must be
     * enabled on the order's sales channel.
     */
    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // Ownership is checked before the order's state, so another customer's order is reported
        // as not found rather than by its status.
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .flatMap(customer -> orderService.isOrderOwnedByCustomer(customer.getId(), orderCode))
            .filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Order not found or does not belong to the customer: " + orderCode)))
            .then(orderRepository.findByOrderCode(orderCode))
            .filter(order -> Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())
                && Order.OrderStatus.OPEN.equals(order.getStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Order is not pending payment: " + orderCode)))
            .flatMap(order -> paymentMethodRepository.findById(request.paymentMethodId())
                .filter(method -> Boolean.TRUE.equals(method.getIsEnabled())
                    && order.getSalesChannelId().equals(method.getSalesChannelId()))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Payment method not available: " + request.paymentMethodId())))
                .flatMap(method -> ensureSession(order, method)
                    .zipWith(providerOf(method)
                        .initiatePayment(new PaymentInitiateContext(method), exchange))))
            .map(tuple -> new PaymentInitiateResponse(tuple.getT1().getSessionCode(),
                tuple.getT2().success(), tuple.getT2().responseType(), tuple.getT2().payload()));
    }

    /**
     * Reuses the order's unexpired pending session for the method, or records a new one.
     */
    private Mono<PaymentSession> ensureSession(Order order, PaymentMethod method) {
        // now is read once, so the expiry test and a new session's expireAt use the same instant.
        var now = Instant.now();
        return paymentSessionRepository.findFirstByOrderIdAndPaymentMethodIdAndStatus(
                order.getId(), method.getId(), PaymentSession.PaymentSessionStatus.PENDING)
            .filter(session -> session.getExpireAt().isAfter(now))
            .switchIfEmpty(Mono.defer(() -> paymentSessionRepository.save(PaymentSession.builder()
                .sessionCode(UUID.randomUUID().toString().replace("-", ""))
                .orderId(order.getId())
                .paymentMethodId(method.getId())
                .status(PaymentSession.PaymentSessionStatus.PENDING)
                .expireAt(now.plus(SESSION_TIMEOUT))
                .build())));
    }

    private PaymentMethodProvider providerOf(PaymentMethod method) {
        // The first bean whose getProvider() equals the method's provider is used; if none
        // matches, ServerWebInputException is thrown.
        return providers.stream()
            .filter(provider -> provider.getProvider() == method.getProvider())
            .findFirst()
            .orElseThrow(() -> new ServerWebInputException(
                "Payment provider not available: " + method.getProvider()));
    }
}
