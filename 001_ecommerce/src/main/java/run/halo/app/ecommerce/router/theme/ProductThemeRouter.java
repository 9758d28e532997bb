/*
 * Serves two storefront pages, a paged product list and a single product detail page, each
 * rendered from a theme template with OpenAPI docs attached. Both query only published products
 * through query-by-example, and the detail page also keeps only published variants. Model values
 * are publishers rather than plain objects, so the view layer resolves them before the template
 * renders. The detail page runs four lookups by product id and zips them into one response. An
 * unknown or unpublished product therefore fails with a not found error.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.CorePublisher;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.infra.exception.NotFoundException;

@Component
@RequiredArgsConstructor
class ProductThemeRouter {

    private final ProductRepository productRepository;

    private final ProductCategoryService productCategoryService;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductImageRepository imageRepository;

    private final ProductVariantRepository productVariantRepository;

    /**
     * Registers both product page routes as one router function bean.
     */
    @Bean
    RouterFunction<ServerResponse> productThemeRouters() {
        // define render model for swagger
        record ProductDetailRenderModel(ProductResponse product,
                                        List<ProductVariantResponse> variants,
                                        List<String> images,
                                        String content) {
        }
        // Also only for docs; its component names match the list page's model keys.
        record ProductListRenderModel(List<ProductCategoryResponse> categoryTree,
                                      Page<ProductResponse> productPage) {
        }

        // Both routes share this docs tag.
        var tag = "ShopTemplate";
        return SpringdocRouteBuilder.route()
            .GET("/shop/products", serverRequest -> {
                    var pageable = PageableUtils.resolvePageable(serverRequest.exchange());
                    // Query by example with the default matcher ignores null fields, so only the
                    // status set here filters the product list.
                    var condition = new Product();
                    condition.setStatus(Product.ProductStatus.PUBLISHED);
                    var productPage = productRepository.findBy(Example.of(condition),
                            fq -> fq.page(pageable))
                        .map(page -> page.map(ProductResponse::mapProduct));
                    // The explicit type argument lets one map hold two publishers of different
                    // element types.
                    var model = Map.<String, CorePublisher<?>>of(
                        "categoryTree", productCategoryService.listTree(),
                        "productPage", productPage
                    );
                    return ServerResponse.ok().render("shop/products", model);
                },
                builder -> {
                    builder.operationId("RenderProductListPage")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ProductListRenderModel.class));
                    PageableUtils.buildParameters(builder);
                })
            .GET("/shop/product/{id:\\d+}", serverRequest -> {
                    // Only a numeric id reaches this handler; any other segment finds no route.
                    var productId = Long.valueOf(serverRequest.pathVariable("id"));
                    // find product
                    var condition = new Product();
                    // Status and id together mean a draft product gives the same empty result as a
                    // missing id.
                    condition.setStatus(Product.ProductStatus.PUBLISHED);
                    condition.setId(productId);
                    // Empty when the product is missing or not published; the zip below then
                    // completes empty and the page answers not found.
                    var findProduct = productRepository.findOne(Example.of(condition));
                    // find variants
                    var variantCondition = new ProductVariant();
                    variantCondition.setProductId(productId);
                    // Only published variants are listed, so a product with none still renders
                    // with an empty variant list.
                    variantCondition.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
                    var findVariants = productVariantRepository.findAll(Example.of(variantCondition))
                        .collectList();
                    // find images
                    var findImages =
                        imageRepository.findByProductIdOrderBySortOrderAsc(productId).collectList();
                    // find content
                    var findContent = descriptionRepository.findByProductId(productId)
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                    // Zip emits only when all four sources emit. The lists and the Optional always
                    // emit, even when there are no rows, so only a missing product empties the zip
                    // and triggers the not found error.
                    var compositeProduct = Mono.zip(findProduct, findVariants, findImages,
                            findContent)
                        .map(tuple -> {
                            var product = tuple.getT1();
                            var variants = tuple.getT2();
                            var images = tuple.getT3();
                            // A product without a description row is mapped with a null
                            // description.
                            var description = tuple.getT4().orElse(null);
                            return ProductResponse.mapProduct(product, description, images,
                                variants);
                        })
                        .switchIfEmpty(Mono.error(new NotFoundException("Product not found")));
                    // The unresolved Mono goes into the model, so the not found error comes out
                    // when the view resolves it.
                    var model = Map.of("product", compositeProduct);
                    return ServerResponse.ok().render("shop/product", model);
                },
                builder -> {
                    builder.operationId("RenderProductDetailPage")
                        .tag(tag)
                        .parameter(parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .description("Product ID")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder()
                            .implementation(ProductDetailRenderModel.class));
                })
            .build();
    }
}
