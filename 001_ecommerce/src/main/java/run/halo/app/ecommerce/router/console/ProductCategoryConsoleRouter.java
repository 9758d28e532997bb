/*
 * Serves create, update, delete, get and list operations for product categories as WebFlux
 * functional routes, registered as a custom console endpoint under its own API group version.
 * endpoint() binds each route to a private handler and attaches springdoc OpenAPI metadata
 * (operation id, tag, parameters, body and response types). Each handler parses the path id or
 * request body and delegates to ProductCategoryService. It then turns the returned Mono or Flux
 * into a JSON response. The handlers share nothing but the injected service.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.extension.GroupVersion;

/**
 * 商品分类管理路由配置(控制台)
 */
@RequiredArgsConstructor
@Controller
class ProductCategoryConsoleRouter implements CustomEndpoint {

    /**
     * Injected through the Lombok-generated constructor because the field is final, and used by
     * every handler.
     */
    private final ProductCategoryService categoryService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Routes are built in declaration order. The single-category GET restricts id to digits
        // with the pattern \d+, so a request for /product-categories/tree never matches it and
        // reaches the tree route instead. PUT and DELETE have no such constraint.
        return SpringdocRouteBuilder.route()
            .POST("/product-categories", this::createCategory,
                builder -> builder.operationId("CreateProductCategory")
                    .tag("ProductCategory")
                    .description("创建产品分类")
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class))
            )
            .PUT("/product-categories/{id}", this::updateCategory,
                builder -> builder.operationId("UpdateProductCategory")
                    .tag("ProductCategory")
                    .description("更新产品分类")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class))
            )
            .DELETE("/product-categories/{id}", this::deleteCategory,
                builder -> builder.operationId("DeleteProductCategory")
                    .tag("ProductCategory")
                    .description("删除产品分类")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("204"))
            )
            .GET("/product-categories/{id:\\d+}", this::getCategory,
                builder -> builder.operationId("GetProductCategory")
                    .tag("ProductCategory")
                    .description("获取产品分类详情")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementation(ProductCategoryResponse.class))
            )
            .GET("/product-categories", this::listCategories,
                builder -> builder.operationId("ListProductCategories")
                    .tag("ProductCategory")
                    .description("获取所有产品分类(平铺列表)")
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementationArray(ProductCategoryResponse.class))
            )
            .GET("/product-categories/tree", this::listCategoryTree,
                builder -> builder.operationId("ListProductCategoryTree")
                    .tag("ProductCategory")
                    .description("获取产品分类树形结构")
                    .response(responseBuilder()
                        .responseCode("200")
                        .implementationArray(ProductCategoryResponse.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Groups these routes under the console ecommerce API group at version v1alpha1 rather
        // than the default endpoint group.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> createCategory(ServerRequest request) {
        // An empty request body is answered with 400, and create is never called.
        return request.bodyToMono(ProductCategoryRequest.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("Request body is required")))
            .flatMap(categoryService::create)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateCategory(ServerRequest request) {
        // Parsing happens before the body is read and outside the reactive chain. A non-numeric or
        // out-of-range id (for example "abc" or "99999999999999999999") throws
        // NumberFormatException before the service is called.
        Long id = Long.parseLong(request.pathVariable("id"));
        // As with create, an empty body becomes a 400 ServerWebInputException. The parsed id is
        // captured by the lambda and passed with the request to update.
        return request.bodyToMono(ProductCategoryRequest.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("Request body is required")))
            .flatMap(req -> categoryService.update(id, req))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteCategory(ServerRequest request) {
        // Parsed the same way as in update, so a non-numeric id fails here before delete runs.
        Long id = Long.parseLong(request.pathVariable("id"));
        // then() ignores any value from delete and builds the 204 only after delete completes. If
        // delete signals an error, the error propagates and no 204 is sent. If it completes
        // without a value, the 204 is still returned.
        return categoryService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getCategory(ServerRequest request) {
        Long id = Long.parseLong(request.pathVariable("id"));
        // switchIfEmpty comes after flatMap, and building the OK response always emits a value. So
        // the 404 branch is taken only when getById itself completes empty.
        return categoryService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> listCategories(ServerRequest request) {
        // collectList buffers the entire Flux into one list before responding. When the service
        // returns no categories, the body is an empty JSON array with status 200.
        return categoryService.listAll()
            .collectList()
            .flatMap(categories -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(categories));
    }

    private Mono<ServerResponse> listCategoryTree(ServerRequest request) {
        // Responds the same way as the flat list; any hierarchy comes only from the response
        // objects the service emits. The documented response type for this route is an array of
        // ProductCategoryResponse.
        return categoryService.listTree()
            .collectList()
            .flatMap(categories -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(categories));
    }
}
