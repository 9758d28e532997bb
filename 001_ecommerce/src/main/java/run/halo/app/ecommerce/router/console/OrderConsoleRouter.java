/*
 * Exposes the console order endpoints under the console.api.ecommerce.halo.run/v1alpha1 group: a
 * paged, filterable list, one order's detail, and marking an order as paid. Each route is
 * registered together with its OpenAPI description through SpringdocRouteBuilder. Each handler
 * only parses the request, hands the work to AdminOrderService and turns the result into a JSON or
 * 204 response. Paging comes from PageableUtils and filters from binding the query string to
 * AdminOrderQuery, so both helpers read the same query parameters.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;

/**
 * 订单管理路由配置(控制台)
 */
@RequiredArgsConstructor
@Controller
class OrderConsoleRouter implements CustomEndpoint {

    /**
     * The only dependency; all reading of orders and every change to an order happen behind it.
     */
    private final AdminOrderService adminOrderService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route pairs a handler with a documentation builder; the builders only feed the
        // generated API description and do not check incoming requests.
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::listOrders, builder -> {
                builder.operationId("ListOrders")
                    .tag("Order")
                    .description("分页查询订单, 可按 AdminOrderQuery 的字段过滤");
                // Documents the page and size query parameters, matching what resolvePageable
                // reads in listOrders.
                PageableUtils.buildParameters(builder);
            })
            .GET("/orders/{id}", this::getOrder,
                builder -> builder.operationId("GetOrder")
                    .tag("Order")
                    .description("获取订单详情")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(AdminOrderResponse.class))
            )
            .POST("/orders/{id}/mark-as-paid", this::markOrderAsPaid,
                builder -> builder.operationId("MarkOrderAsPaid")
                    .tag("Order")
                    .description("将订单标记为已支付")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("204"))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> listOrders(ServerRequest request) {
        // Paging is resolved before binding, so an invalid page or size throws
        // ServerWebInputException while the handler builds its pipeline, before the query is bound
        // or the service is called.
        var pageable = PageableUtils.resolvePageable(request.exchange());
        // The empty customizer adds no validators, so only binding errors can reject the query
        // with 400; a bound query and the page request then go to pageOrders.
        return BindUtils.bindAndValidate(AdminOrderQuery.class, binder -> { }, request.exchange())
            .flatMap(query -> adminOrderService.pageOrders(query, pageable))
            .flatMap(page -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(page));
    }

    private Mono<ServerResponse> getOrder(ServerRequest request) {
        Long id = Long.parseLong(request.pathVariable("id"));
        // If getOrderById completes empty, flatMap never runs and the handler emits no
        // ServerResponse.
        return adminOrderService.getOrderById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> markOrderAsPaid(ServerRequest request) {
        Long id = Long.parseLong(request.pathVariable("id"));
        // then ignores the service's completion value and builds the 204 with no body only after
        // it completes; an error from the service skips the 204 and propagates.
        return adminOrderService.markOrderAsPaid(id)
            .then(ServerResponse.noContent().build());
    }
}
