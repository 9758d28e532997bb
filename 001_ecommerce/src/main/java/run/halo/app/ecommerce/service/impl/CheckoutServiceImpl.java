/*
 * Turns a checkout request into a CheckoutContext and prices it. createContext loads the requested
 * variants and keeps those that are published and whose product is published. It snapshots each
 * one with its title, price and quantity, then calls calculate to attach a first total. calculate
 * loads the same variants again, so the total follows current prices. cleanUpContext removes the
 * context from the web session attribute it is stored under.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;

@Service
@RequiredArgsConstructor
class CheckoutServiceImpl implements CheckoutService {

    /**
     * The web session attribute CheckoutThemeRouter keeps the context under.
     */
    private static final String CHECKOUT_CONTEXT_ATTR = "CHECKOUT_CONTEXT";

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    /**
     * Every requested variant and its product must be published, or the request answers 400.
     */
    @Override
    public Mono<CheckoutContext> createContext(@Nullable Long customerId,
        PrepareCheckoutRequest request) {
        // Maps variant id to quantity, and the map's key set is what gets loaded, so each variant
        // is fetched once; a repeated variant id makes Collectors.toMap throw
        // IllegalStateException.
        var quantities = request.items().stream()
            .collect(Collectors.toMap(PrepareCheckoutRequest.PrepareCheckoutItem::productVariantId,
                PrepareCheckoutRequest.PrepareCheckoutItem::quantity));
        // Missing variants are simply absent from the result, and the filters drop unpublished
        // variants and unpublished products, so the count check below catches all three cases with
        // one error.
        return productVariantRepository.findAllById(quantities.keySet())
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .flatMap(variant -> productRepository.findById(variant.getProductId())
                .filter(product -> Product.ProductStatus.PUBLISHED.equals(product.getStatus()))
                .map(product -> VerifiedCheckoutItem.builder()
                    .productId(product.getId())
                    .productVariantId(variant.getId())
                    .title(product.getTitle())
                    .price(variant.getPrice())
                    .quantity(quantities.get(variant.getId()))
                    .build()))
            .collectList()
            .filter(items -> items.size() == quantities.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "One or more product variants not found or not available")))
            .flatMap(items -> {
                var context = CheckoutContext.builder()
                    .id(UUID.randomUUID().toString())
                    .items(items)
                    .source(request.source())
                    .build();
                // Stores the first price on the context and returns the context, not the result; a
                // failure in calculate fails the whole creation.
                return calculate(context).doOnNext(context::setCalculateResult).thenReturn(context);
            });
    }

    /**
     * Prices the items from the variants as stored now, so a changed price gives another result.
     */
    @Override
    public Mono<CalculateResult> calculate(CheckoutContext context) {
        var items = context.getItems();
        return productVariantRepository.findAllById(
                items.stream().map(VerifiedCheckoutItem::getProductVariantId).toList())
            .collectMap(ProductVariant::getId, ProductVariant::getPrice)
            .filter(prices -> prices.size() == items.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "One or more product variants not found or not available")))
            .map(prices -> items.stream()
                .map(item -> prices.get(item.getProductVariantId())
                    .multiply(BigDecimal.valueOf(item.getQuantity())))
                .reduce(BigDecimal.ZERO, BigDecimal::add))
            .map(total -> CalculateResult.builder().subtotal(total).payableAmount(total).build());
    }

    /**
     * Removes the context only while the session still holds this same one.
     */
    @Override
    public Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context) {
        return exchange.getSession()
            .doOnNext(session -> session.getAttributes().remove(CHECKOUT_CONTEXT_ATTR, context))
            .then();
    }
}
