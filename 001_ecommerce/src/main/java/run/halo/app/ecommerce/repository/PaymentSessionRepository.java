/*
 * Derived queries over payment sessions, looked up by session code, gateway trade number, or order
 * with optional payment method and status filters, plus a query over sessions whose expiry time
 * has passed.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;
import java.util.List;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;

public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Mono<PaymentSession> findBySessionCode(String sessionCode);

    Mono<PaymentSession> findByGatewayTradeNo(String gatewayTradeNo);

    Flux<PaymentSession> findAllByOrderId(Long orderId);

    Flux<PaymentSession> findAllByOrderIdAndStatus(Long orderId, PaymentSession.PaymentSessionStatus status);

    /**
     * Returns at most one session; with no ordering given, which match is returned when several
     * exist is not defined.
     */
    Mono<PaymentSession> findFirstByOrderIdAndPaymentMethodIdAndStatus(
        Long orderId,
        Long paymentMethodId,
        PaymentSession.PaymentSessionStatus status);

    /**
     * Statuses are passed as strings, and the expiry comparison is strict: a session expiring
     * exactly at the cutoff is not returned.
     */
    Flux<PaymentSession> findAllByStatusInAndExpireAtLessThan(List<String> statuses,
        Instant expireAt);
}
