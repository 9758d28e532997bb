/*
 * Turns a verified checkout into a stored order and serves a customer's own orders. Creation runs
 * in stages. First it looks up the requested variants and then their products, and every one must
 * exist and be published. Next it decides whether any variant needs shipping and resolves the
 * customer's address. Finally, in one transaction, it deducts tracked stock and saves the order
 * and its items. Single-order reads, the ownership check and the received transition look orders
 * up by both code and customer id. Items are loaded separately and passed with the order to
 * OrderViewMapper.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.retry.Retry;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Implementation of the OrderService interface that handles order creation and management.
 */
@Slf4j
@Service
@AllArgsConstructor
class OrderServiceImpl implements OrderService {
    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final UserAddressRepository userAddressRepository;

    private final TransactionalOperator transactionalOperator;

    /**
     * Created in place rather than injected, so the Lombok-generated constructor does not take it.
     */
    private final OrderCodeGenerator orderCodeGenerator = new UuidOrderCodeGenerator();

    /**
     * Creates a new order based on the given checkout context.
     * The order creation is performed in a transactional context.
     *
     * @param customerId      The ID of the customer placing the order
     * @param context The context containing all checkout information
     * @return A Mono that completes with the created order response on success, or errors if
     *         validation fails
     */
    @Override
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        // Keys are variant ids, and Collectors.toMap throws IllegalStateException if the checkout
        // lists the same variant twice. This map drives every later step, so each variant is
        // deducted and turned into an item exactly once.
        Map<Long, VerifiedCheckoutItem> productVariantItemMap = context.getItems().stream()
            .collect(Collectors.toMap(VerifiedCheckoutItem::getProductVariantId, Function.identity())
            );
        return fetchPublishedProductVariants(productVariantItemMap.keySet())
            .flatMap(variantMap -> {
                var productIds = variantMap.values().stream().map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                Mono<Map<Long, Product>> getProducts = fetchPublishedProducts(productIds);
                // One variant that requires shipping is enough to demand an address; a digital
                // variant plus one shipped variant sets this to true.
                boolean requiresShipping =
                    variantMap.values().stream().anyMatch(OrderServiceImpl::isPhysicalProductVariant
                );
                // An absent address is wrapped as Optional.empty because an empty source would
                // make the zip complete empty and drop the whole order.
                Mono<Optional<Order.OrderShippingAddress>> getShippingAddress =
                    resolveShippingAddress(customerId, context.getSelectedAddressId(),
                        requiresShipping)
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());
                return Mono.zip(getProducts, Mono.just(variantMap), getShippingAddress);
            })
            .flatMap(resolved -> {
                Map<Long, Product> productMap = resolved.getT1();
                Map<Long, ProductVariant> productVariantMap = resolved.getT2();
                var shippingAddress = resolved.getT3();
                Mono<Void> reserveStocks =
                    reserveStocks(productVariantItemMap, productVariantMap);
                Mono<Tuple2<List<OrderItem>, Order>> createOrder =
                    createOrder(customerId, context, shippingAddress.orElse(null))
                        .flatMap(order -> createOrderItems(order, productVariantItemMap,
                            productVariantMap, productMap)
                            .collectList()
                            .zipWith(Mono.just(order)));
                // Only stock deduction and the order inserts run inside the transaction; the
                // earlier lookups do not. Stock goes first, so an insufficient-stock error stops
                // the chain before any order row is written, and a later failure rolls the
                // deductions back.
                return reserveStocks
                    .then(createOrder)
                    .as(transactionalOperator::transactional);
            }).map(tuple2 -> {
                var orderItems = tuple2.getT1();
                var order = tuple2.getT2();
                var orderResponse = OrderViewMapper.toUserOrderResponse(order, orderItems);
                return OrderCreateResponse.builder()
                    .order(orderResponse)
                    .build();
            });
    }

    /**
     * Creates a new order entity in the database.
     *
     * @param context         The checkout context containing order details
     * @param shippingAddress The shipping address for the order
     * @return A Mono that emits the created order
     */
    private Mono<Order> createOrder(Long customerId, CheckoutContext context,
        Order.@Nullable OrderShippingAddress shippingAddress) {
        // Notes are trimmed, and blank notes are stored as null: "  gift wrap " becomes "gift
        // wrap", while "   " becomes null.
        String customerNotes = Optional.ofNullable(context.getCustomerNotes())
            .map(String::trim)
            .filter(Predicate.not(String::isBlank))
            .orElse(null);
        // The total is the checkout's already calculated payable amount; it is not recomputed from
        // the items here.
        BigDecimal payableAmount = context.getCalculateResult().getPayableAmount();
        // A generated code can collide on save. On DuplicateKeyException the chain is resubscribed
        // from generateCode up to 10 more times with exponential backoff starting at 100 ms, while
        // any other error fails immediately. Every new order starts PENDING for both payment and
        // fulfillment, with refund status NONE.
        return orderCodeGenerator.generateCode()
            .map(orderCode -> Order.builder()
                .orderCode(orderCode)
                .customerId(customerId)
                .salesChannelId(context.getSalesChannelId())
                .totalAmount(payableAmount)
                .shippingAddress(shippingAddress)
                .refundStatus(Order.RefundStatus.NONE)
                .paymentStatus(Order.OrderPaymentStatus.PENDING)
                .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
                .customerNotes(customerNotes)
                .build()
            )
            .flatMap(orderRepository::save)
            .retryWhen(Retry.backoff(10, Duration.ofMillis(100))
                .filter(DuplicateKeyException.class::isInstance)
            );
    }

    private Flux<OrderItem> createOrderItems(Order order,
        Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap,
        Map<Long, Product> productMap) {
        // The order must already be saved so that its generated id can be copied onto each item.
        // Price and quantity come from the verified checkout item, not from the variant's current
        // data.
        List<OrderItem> orderItems = productVariantItemMap.entrySet().stream()
            .map(entry -> {
                Long productVariantId = entry.getKey();
                VerifiedCheckoutItem item = entry.getValue();
                ProductVariant productVariant = productVariantMap.get(productVariantId);
                Product product = productMap.get(productVariant.getProductId());
                // A null or blank variant image falls back to the product's cover image.
                String imageUrl =
                    Optional.ofNullable(productVariant.getImageUrl())
                        .filter(Predicate.not(String::isBlank))
                        .orElse(product.getCoverImageUrl());
                return OrderItem.builder()
                    .orderId(order.getId())
                    .productVariantId(productVariantId)
                    .productId(productVariant.getProductId())
                    .unitPrice(item.getPrice())
                    .quantity(item.getQuantity())
                    .itemTitle(product.getTitle())
                    .itemImageUrl(imageUrl)
                    .productVariantSnapshot(buildProductVariantSnapshot(productVariant))
                    .build();
            }).toList();
        return orderItemRepository.saveAll(orderItems);
    }

    /**
     * Reserves stock for the items in the checkout.
     *
     * @param productVariantItemMap The checkout items to reserve stock for
     * @param productVariantMap     The product variants mapped by product variant IDs
     * @return A Mono that completes when all stock is reserved
     */
    private Mono<Void> reserveStocks(Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap) {
        // Variants that do not track inventory are skipped. Deductions run concurrently through
        // flatMap. When deductStock reports zero affected rows, that variant is reported as out of
        // stock, and the first such error fails the whole reservation.
        return Flux.fromIterable(productVariantItemMap.entrySet())
            .flatMap(entry -> {
                Long productVariantId = entry.getKey();
                VerifiedCheckoutItem item = entry.getValue();
                ProductVariant productVariant = productVariantMap.get(productVariantId);
                if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
                    return Mono.empty();
                }
                return productVariantRepository.deductStock(productVariantId, item.getQuantity())
                    .filter(affectedRows -> affectedRows > 0)
                    .switchIfEmpty(Mono.error(
                        () -> new ServerWebInputException("Insufficient stock for product variant: "
                            + productVariantId)));
            })
            .then();
    }

    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        // The lookup is scoped to the customer, so an existing code owned by someone else produces
        // the same input error as an unknown code.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Order not found or does not belong to the customer: %s".formatted(orderCode))
            ))
            .flatMap(o -> orderItemRepository.findAllByOrderId(o.getId())
                .collectList()
                .map(items -> OrderViewMapper.toUserOrderResponse(o, items))
            );
    }

    @Override
    public Mono<Boolean> isOrderOwnedByCustomer(Long customerId, String orderCode) {
        // An empty result from the repository counts as not owned.
        return orderRepository.existsByOrderCodeAndCustomerId(orderCode, customerId)
            .defaultIfEmpty(false);
    }

    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, Pageable pageable) {
        // The probe sets only the customer id, so the page lists just that customer's orders.
        Order condition = new Order();
        condition.setCustomerId(customerId);
        Mono<Page<Order>> orderPage = orderRepository.findBy(
            Example.of(condition), fq -> fq.page(pageable));
        return orderPage.flatMap(page -> {
            Set<Long> orderIds = page.stream()
                .map(Order::getId)
                .collect(Collectors.toSet());
            // All items for the page are fetched in one query and grouped by order id.
            return orderItemRepository.findAllByOrderIdIn(orderIds)
                .collectMultimap(OrderItem::getOrderId)
                .map(orderToItemsMap -> page.map(order -> {
                    Collection<OrderItem> orderItems = orderToItemsMap.get(order.getId());
                    return OrderViewMapper.toUserOrderResponse(order, orderItems);
                }));
        });
    }

    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        // The order must be FULFILLED, PAID and OPEN at the same time, otherwise an input error is
        // raised. On success its status becomes ARCHIVED and the whole entity is saved.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Order not found or does not belong to the customer: " + orderCode
                ))
            )
            .filter(order -> Order.OrderFulfillmentStatus.FULFILLED.equals(order.getFulfillmentStatus())
                && Order.OrderPaymentStatus.PAID.equals(order.getPaymentStatus())
                && Order.OrderStatus.OPEN.equals(order.getStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Only paid and shipped orders can be marked as received: " + orderCode
                ))
            )
            .doOnNext(order -> order.setStatus(Order.OrderStatus.ARCHIVED))
            .flatMap(orderRepository::save)
            .then();
    }

    private Mono<Map<Long, ProductVariant>> fetchPublishedProductVariants(
        Set<Long> productVariantIds) {
        // Unpublished variants are dropped before counting, so the size check rejects missing and
        // unpublished ids alike. For ids {1, 2, 3} with variant 3 not published, the map holds 2
        // entries and the call fails. An empty id set yields an empty map, which passes.
        return productVariantRepository.findAllById(productVariantIds)
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .collectMap(ProductVariant::getId, Function.identity())
            .filter(variantMap -> variantMap.size() == productVariantIds.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "One or more product variants not found or not available"))
            );
    }

    private Mono<Map<Long, Product>> fetchPublishedProducts(Set<Long> productIds) {
        // Same rule as for variants: an absent or unpublished product leaves the map smaller than
        // the id set and fails the checkout.
        return productRepository.findAllById(productIds)
            .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
            .collectMap(Product::getId, Function.identity())
            .filter(productMap -> productMap.size() == productIds.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "One or more Products not found or not available"))
            );
    }

    private Mono<Order.OrderShippingAddress> resolveShippingAddress(Long customerId, Long addressId,
        boolean requiresShipping) {
        // Three cases: shipping required with no address id fails; no address id otherwise yields
        // empty; any given id is resolved and stored, even for orders that need no shipping.
        if (requiresShipping && addressId == null) {
            return Mono.error(
                new ServerWebInputException("Shipping address is required for physical goods")
            );
        }
        if (addressId == null) {
            return Mono.empty();
        }
        // The address must belong to the same customer, otherwise NotFoundException is raised.
        return userAddressRepository.findByIdAndCustomerId(addressId, customerId)
            .switchIfEmpty(
                Mono.error(() -> new NotFoundException("Shipping address not found: " + addressId))
            )
            .map(OrderServiceImpl::toShippingAddress);
    }

    /**
     * Copies the variant's codes, image, spec values, shipping flag, weight and dimensions into
     * the item, so the item keeps the values the variant had when the order was made.
     */
    private static OrderItem.ProductVariantSnapshot buildProductVariantSnapshot(
        ProductVariant variant) {
        return OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(variant.getId())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .imageUrl(variant.getImageUrl())
            .specValues(variant.getSpecValues())
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .build();
    }

    /**
     * Copies each address field into the order so the order carries its own copy of the address.
     */
    private static Order.OrderShippingAddress toShippingAddress(UserAddress address) {
        return Order.OrderShippingAddress.builder()
            .firstName(address.getFirstName())
            .lastName(address.getLastName())
            .contactPhone(address.getContactPhone())
            .province(address.getProvince())
            .provinceCode(address.getProvinceCode())
            .city(address.getCity())
            .cityCode(address.getCityCode())
            .district(address.getDistrict())
            .districtCode(address.getDistrictCode())
            .streetAddress(address.getStreetAddress())
            .postalCode(address.getPostalCode())
            .build();
    }

    /**
     * Untracked variants always pass, and a null stock always fails. With stock 5, a request for 5
     * returns true and a request for 6 returns false.
     */
    private static boolean hasSufficientStock(ProductVariant productVariant, int requestedQuantity) {
        if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
            return true;
        }
        var stock = productVariant.getStock();
        return stock != null && stock >= requestedQuantity;
    }

    private static boolean isPhysicalProductVariant(ProductVariant productVariant) {
        // A null flag counts as not requiring shipping.
        return Boolean.TRUE.equals(productVariant.getIsShippingRequired());
    }

}
