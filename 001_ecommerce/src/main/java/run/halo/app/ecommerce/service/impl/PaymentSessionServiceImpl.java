/*
 * Lists the successful payment sessions of an order for a customer. The order is first resolved
 * through OrderService for that customer, then only its sessions in SUCCEEDED status are read and
 * mapped to customer views.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentSessionService;

@Service
@RequiredArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final OrderService orderService;
    private final PaymentSessionRepository paymentSessionRepository;

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        return orderService.getOrderByCode(customerId, orderCode)
            .flatMapMany(order -> paymentSessionRepository.findAllByOrderIdAndStatus(order.id(),
                PaymentSession.PaymentSessionStatus.SUCCEEDED))
            .map(PaymentSessionUcResponse::from);
    }
}
