/*
 * Lists an order's fulfillments for a customer in two steps. OrderService.getOrderByCode first
 * resolves the order for that customer, then the fulfillment rows of its id are streamed and
 * mapped to customer views.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;

@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final OrderService orderService;
    private final FulfillmentRepository fulfillmentRepository;

    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // An error or an empty result from the order lookup ends the stream before any fulfillment
        // is queried.
        return orderService.getOrderByCode(customerId, orderCode)
            .flatMapMany(order -> fulfillmentRepository.findAllByOrderId(order.id()))
            .map(FulfillmentUcResponse::from);
    }
}
