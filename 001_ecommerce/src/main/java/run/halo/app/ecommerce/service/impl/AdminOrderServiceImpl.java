/*
 * Serves the admin view of orders: loading one order, or a filtered page of orders, together with
 * their items and customer, and manually moving a pending order to paid. Reads join each order
 * with rows from the item repository and the customer service, then hand everything to
 * OrderViewMapper. Marking an order paid checks the order and its items first. It then, in one
 * transaction, switches the payment status with a conditional update and cancels the order's
 * still-open payment sessions. The clock that decides which sessions count as open can be replaced
 * through setClock.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final PaymentSessionRepository paymentSessionRepository;
    private final TransactionalOperator transactionalOperator;
    private final R2dbcEntityTemplate entityTemplate;
    private final CustomerService customerService;

    /**
     * Source of the current instant used when cancelling sessions; defaults to system UTC time and
     * can be swapped through setClock so a fixed time can be used.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<AdminOrderResponse> getOrderById(Long id) {
        // An unknown id fails with NotFoundException. Items and customer are then fetched
        // together; if the customer lookup is empty the zip completes empty, so the result is
        // empty rather than a response.
        return orderRepository.findById(id)
            .switchIfEmpty(Mono.error(new NotFoundException("Order not found: " + id)))
            .flatMap(order -> Mono.zip(
                    orderItemRepository.findAllByOrderId(order.getId()).collectList(),
                    getCustomer(order.getCustomerId()),
                    (items, customer) -> OrderViewMapper.toAdminOrderResponse(order, items,
                        customer)
                )
            );
    }

    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        // Query fields that are not given stay null in the probe, and Example's default matcher
        // ignores null properties, so only the filters actually supplied constrain the page.
        Order condition = buildProbe(query);
        Mono<Page<Order>> orderPage = orderRepository.findBy(
            Example.of(condition), fq -> fq.page(pageable)
        );
        return orderPage.flatMap(page -> {
            // An empty page is mapped directly with no items and no customer, which skips both
            // batch lookups.
            if (page.isEmpty()) {
                return Mono.just(
                    page.map(order -> OrderViewMapper.toAdminOrderResponse(order, List.of(), null))
                );
            }
            // One query loads all items for the page's orders and one loads all their customers,
            // instead of one lookup per order. Sets drop repeats, so three orders from the same
            // customer produce a single customer id.
            Set<Long> orderIds = page.stream()
                .map(Order::getId)
                .collect(Collectors.toSet());
            Set<Long> customerIds = page.stream()
                .map(Order::getCustomerId)
                .collect(Collectors.toSet());

            Mono<Map<Long, Collection<OrderItem>>> orderItemsMap =
                orderIds.isEmpty() ? Mono.just(Map.of()) :
                    orderItemRepository.findAllByOrderIdIn(orderIds)
                        .collectMultimap(OrderItem::getOrderId);

            Mono<Map<Long, CustomerResponse>> customerMap =
                customerIds.isEmpty() ? Mono.just(Map.of()) :
                    listCustomers(customerIds).collectMap(CustomerResponse::id);
            // An order with no items gets an empty list, and an order whose customer was not
            // returned gets null, so a missing row does not fail the page.
            return Mono.zip(orderItemsMap, customerMap,
                (items, customers) -> page
                    .map(order -> OrderViewMapper.toAdminOrderResponse(order,
                        items.getOrDefault(order.getId(), List.of()),
                        customers.get(order.getCustomerId())))
            );
        });
    }

    @Override
    public Mono<Void> markOrderAsPaid(Long id) {
        // Checks run in order: existence (NotFoundException), pending payment status, then at
        // least one item. Each failure is raised as an error before any write happens.
        return orderRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("Order not found: " + id)))
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Only pending payment orders can be marked as paid"
            )))
            .flatMap(order -> orderItemRepository.findAllByOrderId(order.getId())
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Order has no items")))
                .flatMap(items -> completeManualPayment(order, items))
            );
    }

    private Mono<Void> completeManualPayment(Order order, List<OrderItem> items) {
        Mono<Void> updateOrder = updatePaymentStatus(
            order.getId(),
            Order.OrderPaymentStatus.PAID,
            Order.OrderPaymentStatus.PENDING
        );
        Mono<Void> cancelSessions = cancelOpenPaymentSessions(order.getId());
        // Both writes run concurrently inside one transaction. If the status update finds the
        // order no longer pending, the session cancellation is rolled back as well.
        return Mono.when(updateOrder, cancelSessions)
            .then()
            .as(transactionalOperator::transactional);
    }

    private Mono<Void> updatePaymentStatus(Long orderId, Order.OrderPaymentStatus status,
        Order.OrderPaymentStatus previousStatus) {
        // Evaluated when the Mono is built, so equal statuses throw IllegalArgumentException
        // directly instead of emitting an error signal.
        Assert.isTrue(status != previousStatus,
            "New status must be different from previous status");
        // The repository update receives the expected previous status. Zero updated rows means the
        // order changed after it was read, and that case is reported as an input error.
        return orderRepository.updatePaymentStatus(orderId, status, previousStatus)
            .filter(updated -> updated > 0)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Failed to update order status, it may have been changed"
            )))
            .then();
    }

    private Mono<Void> cancelOpenPaymentSessions(Long orderId) {
        // Only this order's sessions that are still PENDING and whose expire_at is later than the
        // clock's current instant become CANCELLED; pending sessions that have already expired are
        // left unchanged. No matching rows is not an error.
        return entityTemplate.update(PaymentSession.class)
            .matching(Query.query(Criteria.where("order_id").is(orderId)
                .and("status").in(List.of(PaymentSession.PaymentSessionStatus.PENDING))
                .and("expire_at").greaterThan(clock.instant())))
            .apply(Update.update("status", PaymentSession.PaymentSessionStatus.CANCELLED))
            .then();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * A null query produces a probe with no filter values copied from the query.
     */
    private Order buildProbe(AdminOrderQuery query) {
        Order probe = new Order();
        if (query == null) {
            return probe;
        }
        if (query.customerId() != null) {
            probe.setCustomerId(query.customerId());
        }
        if (query.orderCode() != null) {
            probe.setOrderCode(query.orderCode());
        }
        if (query.paymentStatus() != null) {
            probe.setPaymentStatus(query.paymentStatus());
        }
        if (query.fulfillmentStatus() != null) {
            probe.setFulfillmentStatus(query.fulfillmentStatus());
        }
        if (query.refundStatus() != null) {
            probe.setRefundStatus(query.refundStatus());
        }
        return probe;
    }

    /**
     * Batch variant of getCustomer, converting each found customer to a response; ids with no
     * customer simply produce no element.
     */
    private Flux<CustomerResponse> listCustomers(Collection<Long> customerIds) {
        return customerService.findAllByIds(customerIds)
            .map(CustomerResponse::toResponse);
    }

    /**
     * Empty when no customer matches, which makes the zip in getOrderById complete empty.
     */
    private Mono<CustomerResponse> getCustomer(Long customerId) {
        return customerService.findById(customerId).map(CustomerResponse::toResponse);
    }

}
