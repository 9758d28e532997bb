/*
 * Reactive data access for orders: derived finders by order code, optionally scoped to a customer,
 * and conditional UPDATE statements that act as compare-and-set transitions. Each update changes a
 * row only if it is still in the expected state and returns the affected row count, so 0 tells the
 * caller the transition was lost or the id does not exist.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    Mono<Order> findByOrderCode(String orderCode);

    /**
     * 根据订单号和用户ID查询订单
     */
    Mono<Order> findByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Lets a caller check that an order belongs to a customer without loading the row.
     */
    Mono<Boolean> existsByOrderCodeAndCustomerId(String orderCode, Long customerId);


    /**
     * Moves payment status only from previousStatus; with id as the key at most one row matches.
     * For example, two concurrent PENDING to PAID updates give 1 to the first and 0 to the second.
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = :status WHERE id = :orderId AND payment_status = :previousStatus")
    Mono<Integer> updatePaymentStatus(Long orderId, Order.OrderPaymentStatus status,
        Order.OrderPaymentStatus previousStatus);


    /**
     * 尝试标记订单为已支付，仅当当前状态为 PENDING 时才会更新。
     * 
     * @param orderId 订单ID
     * @param paidAt 支付时间
     * @return 影响的行数，如果未找到匹配的订单或者订单状态不是 PENDING 时返回0
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = 'PAID', paid_at = :paidAt WHERE id = :orderId "
        + "AND payment_status = 'PENDING'")
    Mono<Integer> tryToMarkOrderAsPaid(Long orderId, Instant paidAt);

    /**
     * The same compare-and-set rule as updatePaymentStatus, applied to fulfillment status.
     */
    @Modifying
    @Query("UPDATE orders SET fulfillment_status = :status "
        + "WHERE id = :orderId AND fulfillment_status = :previousStatus")
    Mono<Integer> updateFulfillmentStatus(Long orderId, Order.OrderFulfillmentStatus status,
        Order.OrderFulfillmentStatus previousStatus);
}
