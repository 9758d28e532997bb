/*
 * Runs the storefront checkout flow on WebFlux functional routes that also carry OpenAPI metadata.
 * A prepare post validates the form, resolves the sales channel and any signed-in customer, builds
 * a checkout context, stores it in the web session under one fixed key and redirects to the
 * checkout page. That page renders only when its path id matches the stored context. Submit needs
 * that same match, an unchanged price and a signed-in customer. It then settles the shipping
 * address, creates the order, clears the context and redirects to the order's payment page. A
 * missing or mismatched context sends the shopper to the cart.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuples;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Slf4j
@Component
@RequiredArgsConstructor
class CheckoutThemeRouter {

    /**
     * Session key shared by prepare, render and submit; because every prepare overwrites it, a
     * session holds at most one checkout context, and ids from earlier prepares no longer match.
     */
    private static final String CHECKOUT_CONTEXT_ATTR = "CHECKOUT_CONTEXT";

    private final CheckoutService checkoutService;

    private final OrderService orderService;

    private final Validator validator;

    private final CustomerService customerService;

    private final UserAddressRepository userAddressRepository;

    private final SalesChannelResolver salesChannelResolver;

    private final PaymentMethodService paymentMethodService;

    @Bean
    RouterFunction<ServerResponse> checkoutThemeRouters() {
        // Used only to describe the checkout page in the API docs; the handler renders a map whose
        // keys, context and paymentMethods, mirror these components.
        record CheckoutRenderModel(CheckoutContext context, List<PaymentMethodPublicResponse> paymentMethods) {
        }
        // Routes are tried in the order they are registered, so the literal success path must come
        // before the {contextId} pattern, which would otherwise match the word success as an id.
        return SpringdocRouteBuilder.route()
            .GET("/shop/checkout/success", request ->
                    ServerResponse.ok().render("shop/checkout-success"),
                builder -> builder
                    .operationId("RenderCheckoutSuccessPage")
                    .tag("ShopTemplate")
                    .response(responseBuilder()
                        .implementation(Void.class)))
            .GET("/shop/checkout/{contextId}", this::renderCheckoutPage, builder -> builder
                .operationId("RenderCheckoutPage")
                .tag("ShopTemplate")
                .description("Render the checkout page.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("contextId")
                    .description("The checkout context id.")
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder().implementation(CheckoutRenderModel.class)))
            .POST("/shop/checkout/prepare", this::prepareCheckout, builder -> builder
                .operationId("PrepareCheckout")
                .tag("Shop")
                .description("Prepare the checkout data.")
                .requestBody(requestBodyBuilder()
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder()
                            .implementation(PrepareCheckoutRequest.class)))))
            .POST("/shop/checkout/{contextId}/submit", this::submitCheckout, builder -> builder
                .operationId("SubmitCheckout")
                .tag("Shop")
                .description("Submit the checkout and create an order.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("contextId")
                    .description("The checkout context id.")
                    .required(true)
                    .implementation(String.class))
                .requestBody(requestBodyBuilder()
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder()
                            .implementation(CheckoutSubmitRequest.class)))))
            .build();
    }

    /**
     * Binds the submitted form, checks it against the session's context, then chains price check,
     * customer lookup, address resolution, order creation and context clean-up; any error in that
     * chain ends the request before a redirect is built.
     */
    private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bind(CheckoutSubmitRequest.class)
            .flatMap(form -> {
                // Bean validation runs by hand here because bind alone does not validate; errors
                // become a request body validation failure instead of reaching the order code.
                var errors = validator.validateObject(form);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(form);
            })
            .flatMap(form -> serverRequest.session()
                .flatMap(session -> {
                    var checkoutContext = (CheckoutContext) session.getAttribute(CHECKOUT_CONTEXT_ATTR);
                    // The path id must equal the stored context's id, so a stale tab or a context
                    // from another session falls through to the cart redirect.
                    if (checkoutContext != null && Objects.equals(contextId, checkoutContext.getId())) {
                        // These form values are written into the session context first; the
                        // address id is replaced below by the id that ensureShippingAddress
                        // actually resolves or creates.
                        checkoutContext.setSelectedAddressId(form.selectedAddressId());
                        checkoutContext.setCustomerNotes(form.customerNotes());
                        // check if price is changed
                        return checkIfPriceChanged(checkoutContext)
                            .then(resolveCustomer(form)
                                .flatMap(customer -> ensureShippingAddress(customer.getId(), form)
                                    .map(addressId -> Tuples.of(customer.getId(), addressId))
                                    .doOnNext(tuple -> checkoutContext.setSelectedAddressId(tuple.getT2()))
                                    .thenReturn(Tuples.of(customer.getId(), checkoutContext))))
                            .flatMap(tuple ->
                                orderService.createOrder(tuple.getT1(), tuple.getT2()))
                            .doOnNext(orderCreateResponse -> {
                                // The guard skips building the log call when debug output is off.
                                if (log.isDebugEnabled()) {
                                    log.debug("Created order: {}", orderCreateResponse);
                                }
                            })
                            .flatMap(orderCreateResponse -> checkoutService.cleanUpContext(
                                    serverRequest.exchange(), checkoutContext)
                                // wrap the response after clean up the context
                                .thenReturn(orderCreateResponse)
                            )
                            .flatMap(orderCreateResponse -> {
                                // redirect to /shop/order/{orderCode}/payments
                                var location = UriComponentsBuilder.fromPath("/shop/order/{orderCode}/payments")
                                    .build(orderCreateResponse.order().orderCode());
                                // A 302 to the payment page keyed by order code;
                                // UriComponentsBuilder expands and encodes the code into the
                                // template path. The context is already cleared, so resubmitting
                                // the same form lands on the cart.
                                return ServerResponse.status(HttpStatus.FOUND)
                                    .location(location)
                                    .build();
                            });
                    }
                    // redirect to shop/cart
                    return ServerResponse.status(HttpStatus.FOUND)
                        .location(URI.create("/shop/cart"))
                        .build();
                }));
    }

    /**
     * Recalculates the totals and compares them with the result stored at prepare time; a
     * different result empties the filter and becomes an input error, and so does a calculation
     * that emits nothing. Completes empty on a match.
     */
    private Mono<Void> checkIfPriceChanged(CheckoutContext checkoutContext) {
        return checkoutService.calculate(checkoutContext)
            .filter(calculateResult -> Objects.equals(calculateResult,
                checkoutContext.getCalculateResult()))
            .switchIfEmpty(Mono.error(new ServerWebInputException(
                "The price has changed, please review your order before submitting.")))
            .then();
    }

    /**
     * Returns the id of the shipping address for the order, either an existing one the customer
     * owns or a newly saved one built from the form.
     */
    private Mono<Long> ensureShippingAddress(Long customerId, CheckoutSubmitRequest submitRequest) {
        // An existing address must be found and carry this customer's id; a missing address and
        // another customer's address both give the same not found error.
        if (submitRequest.selectedAddressId() != null) {
            // Make sure the selectedAddressId is the customer address
            return userAddressRepository.findById(submitRequest.selectedAddressId())
                .filter(existingAddress -> customerId.equals(existingAddress.getCustomerId()))
                .switchIfEmpty(Mono.error(new ServerWebInputException("Shipping address not found")))
                .map(UserAddress::getId);
        }
        // if selectedAddressId is not present, then create a new shipping address
        var submitUserRequest = submitRequest.userAddress();
        // With no selected id, inline address data is the only other source, so its absence is an
        // input error.
        if (submitUserRequest == null) {
            return Mono.error(new ServerWebInputException("Shipping address information is required"));
        }

        // Fall back to the contact name when no first name is given
        var firstName = submitUserRequest.firstName();
        // Example: firstName blank and contactName "Ann" gives firstName "Ann"; if both are blank,
        // the required field check below fails.
        if (!StringUtils.hasText(firstName)) {
            firstName = submitUserRequest.contactName();
        }

        // Check if required fields are present
        if (!StringUtils.hasText(firstName)
            || !StringUtils.hasText(submitUserRequest.contactPhone())
            || !StringUtils.hasText(submitUserRequest.province())
            || !StringUtils.hasText(submitUserRequest.city())
            || !StringUtils.hasText(submitUserRequest.streetAddress())) {
            // Name, phone, province, city and street are required; last name, region codes,
            // district and postal code may be empty.
            return Mono.error(new ServerWebInputException("Shipping address information is required"));
        }

        // New addresses saved during checkout are never marked default, so the customer's existing
        // default stays as it was.
        var address = UserAddress.builder()
            .customerId(customerId)
            .firstName(firstName)
            .lastName(submitUserRequest.lastName())
            .contactPhone(submitUserRequest.contactPhone())
            .province(submitUserRequest.province())
            .provinceCode(submitUserRequest.provinceCode())
            .city(submitUserRequest.city())
            .cityCode(submitUserRequest.cityCode())
            .district(submitUserRequest.district())
            .districtCode(submitUserRequest.districtCode())
            .streetAddress(submitUserRequest.streetAddress())
            .postalCode(submitUserRequest.postalCode())
            .isDefault(false)
            .build();
        // The id comes from the saved entity, which is where a generated key appears.
        return userAddressRepository.save(address).map(UserAddress::getId);
    }

    /**
     * Checkout submission needs a signed-in user; the user is mapped to a customer record through
     * ensureCustomerByUserId. Not being authenticated, a missing username or an empty customer
     * result all end in the same input error.
     */
    private Mono<Customer> resolveCustomer(CheckoutSubmitRequest form) {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Customer must be authenticated to submit checkout.")));
    }

    /**
     * Shows the checkout page for the context stored in the session, listing the public payment
     * methods of the context's sales channel.
     */
    private Mono<ServerResponse> renderCheckoutPage(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session()
            .flatMap(session -> {
                var checkoutContext = (CheckoutContext) session.getAttribute(CHECKOUT_CONTEXT_ATTR);
                // The same id match as submit; without it the shopper is sent to the cart rather
                // than shown an error page.
                if (checkoutContext != null && Objects.equals(contextId, checkoutContext.getId())) {
                    return paymentMethodService.listBySalesChannelPublic(
                            checkoutContext.getSalesChannelId(), serverRequest.exchange())
                        .collectList()
                        .flatMap(paymentMethods -> ServerResponse.ok()
                            .render("/shop/checkout", Map.of(
                                "context", checkoutContext,
                                "paymentMethods", paymentMethods
                            )));
                }
                // fallback to /shop/cart if no matching checkout context
                return ServerResponse.status(HttpStatus.FOUND)
                    .location(URI.create("/shop/cart"))
                    .build();
            });
    }

    /**
     * Entry point of checkout: binds the form with the general validator plus the form's own
     * validator, builds a context and redirects to the page for its id.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
        return BindUtils.bindAndValidate(PrepareCheckoutRequest.class,
                binder -> binder.addValidators(validator,
                    PrepareCheckoutRequest.PrepareCheckoutFormValidator.INSTANCE),
                serverRequest.exchange())
            .flatMap(request -> {
                // A sales channel is mandatory; its id is stamped on the new context so the render
                // step can list that channel's payment methods.
                return salesChannelResolver.resolve(serverRequest.exchange())
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "Cannot resolve sales channel from the request. Please ensure that the request contains valid sales channel information."
                    )))
                    .flatMap(salesChannel -> resolveAuthenticatedCustomerId()
                        .flatMap(optionalCustomerId -> checkoutService.createContext(
                            optionalCustomerId.orElse(null), request))
                        .doOnNext(context -> context.setSalesChannelId(salesChannel.getId())));
            })
            .flatMap(context -> serverRequest.session()
                .doOnNext(session -> session.getAttributes().put(CHECKOUT_CONTEXT_ATTR, context))
                // wrap the context for later use.
                .thenReturn(context))
            .flatMap(context ->
                // redirect to checkout page
                ServerResponse.status(HttpStatus.FOUND)
                    .location(URI.create("/shop/checkout/" + context.getId()))
                    .build());
    }

    /**
     * Unlike resolveCustomer, anonymous access is allowed here: it yields an empty Optional, which
     * prepare passes on as a null customer id.
     */
    private Mono<Optional<Long>> resolveAuthenticatedCustomerId() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .map(Customer::getId)
                .map(Optional::of))
            .defaultIfEmpty(Optional.empty());
    }

}
