/*
 * Serves the signed-in customer's order API: listing and reading orders, reading an order's
 * fulfillments, payment sessions and available payment methods, starting a payment, and marking an
 * order received. Most handlers first call currentCustomerId, which turns the authenticated
 * username into a customer id. They then pass that id with the orderCode path variable to the
 * matching service and write the service's result as the body. initiatePayment is different: it
 * validates its request body and hands the order code, body and exchange to PaymentService without
 * resolving a customer. Each route is registered together with its SpringDoc operation metadata,
 * so one builder chain both routes requests and documents them.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class OrderUcRouter implements CustomEndpoint {

    /**
     * Shared tag that groups every operation below under one heading in the generated API docs.
     */
    private static final String TAG = "EcommerceOrderUc";

    private final OrderService orderService;
    private final PaymentService paymentService;
    private final FulfillmentService fulfillmentService;
    private final PaymentMethodService paymentMethodService;
    private final PaymentSessionService paymentSessionService;
    private final CustomerService customerService;
    /**
     * Spring Validator used only by initiatePayment to check the PaymentInitiateRequest body.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Routes are served under this group/version; UserAddressUcRouter parses the same string,
        // so both routers share one API prefix.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type so the API docs can describe the paged response schema.
        class OrderPage extends PageImpl<OrderResponse> {
            /**
             * Only passes its arguments to PageImpl; it is never built here and is referenced only
             * as OrderPage.class in the response schema.
             */
            public OrderPage(List<OrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::getMyOrders, builder -> {
                builder.operationId("getMyOrders")
                    .tag(TAG)
                    .description("Fetch paginated orders for the authenticated user.")
                    .response(responseBuilder()
                        .implementation(OrderPage.class)
                    );
                // Adds the paging parameters to this operation's docs; getMyOrders reads the
                // actual paging values through PageableUtils.resolvePageable.
                PageableUtils.buildParameters(builder);
            })
            .GET("/orders/{orderCode}", this::getOrderByCode, builder -> builder
                .operationId("getEcommerceOrderByCode")
                .description("Fetch order details by order code for the authenticated user.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .in(ParameterIn.PATH)
                    .description("The unique code of the order.")
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder()
                    .implementation(OrderResponse.class)
                )
            )
            .GET("/orders/{orderCode}/fulfillments", this::getOrderFulfillments, builder -> {
                builder.operationId("getMyOrderFulfillments")
                    .description("Fetch fulfillments for a specific order.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(FulfillmentUcResponse.class)
                    );
            })
            .GET("/orders/{orderCode}/payment-sessions", this::getOrderPaymentSessions, builder -> builder
                .operationId("getMyOrderPaymentSessions")
                .tag(TAG)
                .description("Get payment sessions for a specific order. Only successful sessions are returned.")
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .description("The unique code of the order.")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder()
                    .implementationArray(PaymentSessionUcResponse.class)
                )
            )
            .GET("/orders/{orderCode}/payment-methods", this::getAvailablePaymentMethods, builder -> builder
                .operationId("getAvailablePaymentMethods")
                .tag(TAG)
                .description("Get available payment methods for a specific order.")
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .description("The unique code of the order.")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder()
                    .implementationArray(PaymentMethodPublicResponse.class)
                )
            )
            .POST("/orders/{orderCode}/initiate-payment", this::initiatePayment, builder -> builder
                .operationId("initiateOrderPayment")
                .tag(TAG)
                .description("Initiate payment for a specific order.")
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .description("The unique code of the order.")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .requestBody(requestBodyBuilder()
                    .implementation(PaymentInitiateRequest.class)
                )
                .response(responseBuilder()
                    .implementation(PaymentInitiateResponse.class)
                )
            )
            .POST("/orders/{orderCode}/mark-as-received", this::markOrderAsReceived, builder -> builder
                .operationId("markMyOrderAsReceived")
                .tag(TAG)
                .description("Mark a specific order as received by the customer.")
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .description("The unique code of the order.")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder()
                    .responseCode(String.valueOf(HttpStatus.NO_CONTENT.value()))
                )
            )
            .build();
    }

    /**
     * then waits for the service call to finish and discards its value, so success is a bodiless
     * 204 No Content. An error from the customer lookup or the service call propagates instead of
     * the 204.
     */
    private Mono<ServerResponse> markOrderAsReceived(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.markOrderAsReceived(customerId, orderCode))
            .then(ServerResponse.noContent().build());
    }

    /**
     * flatMapMany turns the single customer id into a stream of sessions. The stream is written as
     * the body element by element, typed as PaymentSessionUcResponse.
     */
    private Mono<ServerResponse> getOrderPaymentSessions(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");

        var paymentSessions = currentCustomerId()
            .flatMapMany(customerId -> paymentSessionService
                .listByOrderCode(orderCode, customerId)
            );

        return ServerResponse.ok().body(paymentSessions, PaymentSessionUcResponse.class);
    }

    /**
     * Same shape as getOrderPaymentSessions: the customer id scopes the lookup, and the resulting
     * Flux is streamed as FulfillmentUcResponse elements.
     */
    private Mono<ServerResponse> getOrderFulfillments(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var fulfillments = currentCustomerId()
            .flatMapMany(customerId -> fulfillmentService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok().body(fulfillments, FulfillmentUcResponse.class);
    }

    /**
     * Besides the customer id and order code, the service also receives the whole exchange, so it
     * has access to the incoming request when it builds the list.
     */
    private Mono<ServerResponse> getAvailablePaymentMethods(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var availablePaymentMethods = currentCustomerId()
            .flatMapMany(customerId -> paymentMethodService.listAvailable(customerId, orderCode,
                serverRequest.exchange()));

        return ServerResponse.ok().body(availablePaymentMethods, PaymentMethodPublicResponse.class);
    }

    /**
     * The body is validated before any payment work happens. A validation failure becomes
     * RequestBodyValidationException, and the payment service is never called.
     */
    private Mono<ServerResponse> initiatePayment(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        // A request with no body is answered with 400, so neither validation nor initiatePayment runs.
        return serverRequest.bodyToMono(PaymentInitiateRequest.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("Request body is required")))
            .flatMap(body -> {
                // validateObject collects every constraint violation into one Errors object. Any
                // violation stops the chain with that error instead of passing the body on.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(request -> paymentService.initiatePayment(orderCode, request,
                serverRequest.exchange()))
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Paging is read from the exchange when the handler is invoked, before the customer id is
     * resolved. The page returned by the service is written in one piece with bodyValue.
     */
    private Mono<ServerResponse> getMyOrders(ServerRequest serverRequest) {
        var pageable = PageableUtils.resolvePageable(serverRequest.exchange());
        return currentCustomerId()
            .flatMap(customerId -> orderService.pageOrdersByCustomerId(customerId, pageable))
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    /**
     * Unlike the other handlers, the JSON content type is set explicitly here.
     */
    private Mono<ServerResponse> getOrderByCode(ServerRequest request) {
        var orderCode = request.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.getOrderByCode(customerId, orderCode))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Resolves the caller on every request: current username → ensureCustomerByUserId → Customer →
     * its id. If no username is emitted, the Mono is empty and the handler's flatMap steps never
     * run.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
