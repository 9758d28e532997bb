/*
 * Serves the console API for creating, listing, reading, updating and deleting shop products, with
 * their long description, image list and purchasable variants. Each write first validates the
 * request and checks the category, then saves the product row and syncs the three child tables. It
 * then recomputes the product's price range from the stored variants and reloads everything into a
 * response, all inside one reactive transaction. Reads fetch products first and then batch-load
 * children for all of them with one query per child table. Descriptions, images and variants are
 * tied to a product only by product id, so deletes remove the children before the product row.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductPageResponse;
import run.halo.app.ecommerce.model.ProductRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.SpecDefinitionPayload;
import run.halo.app.ecommerce.model.SpecValuePayload;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.extension.GroupVersion;

/**
 * Registered as a Spring component so the plugin's custom-endpoint mechanism picks up its routes;
 * the Lombok constructor injects every final field below.
 */
@Component
@RequiredArgsConstructor
class ProductConsoleRouter implements CustomEndpoint {

    /**
     * Shared OpenAPI tag that groups all five operations together in the generated docs.
     */
    private static final String TAG = "EcommerceProductConsole";

    private final ProductRepository productRepository;

    private final ProductCategoryRepository productCategoryRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductImageRepository productImageRepository;

    private final ProductVariantRepository productVariantRepository;

    /**
     * Each write handler builds a fresh TransactionalOperator from this manager, so every create,
     * update or delete request runs in its own transaction.
     */
    private final ReactiveTransactionManager txManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Declares five routes, each paired with Springdoc metadata (operation id, parameters,
        // body and response types). The metadata only documents the API; the handlers do the
        // actual parsing and validation.
        return SpringdocRouteBuilder.route()
            .GET("ecommerce/products", this::listProducts,
                builder -> builder
                    .operationId("listEcommerceProducts")
                    .description("List products.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("page")
                        .description("Page number, starting from 1 (default 1).")
                        .implementation(Integer.class))
                    .parameter(parameterBuilder()
                        .name("size")
                        .description("Page size between 1 and 100 (default 20).")
                        .implementation(Integer.class))
                    .response(responseBuilder().implementation(ProductPageResponse.class)))
            .GET("ecommerce/products/{id}", this::getProduct,
                builder -> builder
                    .operationId("getEcommerceProduct")
                    .description("Get a single product by ID.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("id")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .POST("ecommerce/products", this::createProduct,
                builder -> builder
                    .operationId("createEcommerceProduct")
                    .description("Create a new product.")
                    .tag(TAG)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType("application/json")
                            .schema(schemaBuilder().implementation(ProductRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("ecommerce/products/{id}", this::updateProduct,
                builder -> builder
                    .operationId("updateEcommerceProduct")
                    .description("Update an existing product.")
                    .tag(TAG)
            .parameter(parameterBuilder()
                .in(ParameterIn.PATH)
                .name("id")
                .required(true)
                .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType("application/json")
                            .schema(schemaBuilder().implementation(ProductRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .DELETE("ecommerce/products/{id}", this::deleteProduct,
                builder -> builder
                    .operationId("deleteEcommerceProduct")
                    .description("Delete a product and its related resources.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("id")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementation(Void.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Places the routes above under this API group and version, which forms the prefix of
        // their URLs.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Returns one page of products, newest id first, together with the total product count.
     */
    private Mono<ServerResponse> listProducts(ServerRequest request) {
        Pageable pageable = resolvePageable(request);
        // The count query runs independently of the page query; cache replays its first result to
        // any later subscriber instead of counting again.
        Mono<Long> totalMono = productRepository.countAll().cache();
        Flux<Product> productFlux = productRepository.findAllBy(pageable);
        // The page rows are collected first so their children can be loaded in one batch. A
        // missing count becomes 0 so the zip still emits.
        Mono<ProductPageResponse> pageMono = productFlux.collectList()
            .flatMap(products -> toResponses(products).collectList()
                .zipWith(totalMono.defaultIfEmpty(0L))
                .map(tuple -> new ProductPageResponse(tuple.getT1(), pageable, tuple.getT2())));
        return pageMono.flatMap(page -> ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(page));
    }

    /**
     * parseId throws straight away on a non-numeric id, giving 400 before any query; an unknown id
     * gives 404.
     */
    private Mono<ServerResponse> getProduct(ServerRequest request) {
        long id = parseId(request);
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
            .flatMap(this::toResponse)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Maps an empty body to 400, and a successful create to 201 with the reloaded product as JSON.
     */
    private Mono<ServerResponse> createProduct(ServerRequest request) {
        return request.bodyToMono(ProductRequest.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required")))
            .flatMap(body -> createProduct(body)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }
    // Mono.defer will delay the lambda body execution until a subscriber subscribes.
    private Mono<ProductResponse> createProduct(ProductRequest requestModel) {
        // Runs when this method is called inside the caller's flatMap, so a validation failure
        // surfaces as an error signal of that request.
        validateRequest(requestModel);
        // The operator is applied at the end of the chain, so the category check, saves, syncs and
        // reload all share one transaction.
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        // The category is checked before anything is written, so an unknown category gives 400 and
        // no product row.
        return ensureCategoryExists(requestModel.categoryId())
            .then(Mono.defer(() -> {
                // The cover is the first non-blank image URL, so it always matches the image
                // stored with sort order 0.
                String cover = deriveCoverImageUrl(requestModel);
                Product product = Product.builder()
                .title(requestModel.title())
                .description(requestModel.description())
                .coverImageUrl(cover)
                .productType(requestModel.productType())
                .specDefinition(SpecDefinitionPayload.to(requestModel.specDefinition()))
                .categoryId(requestModel.categoryId())
                .status(requestModel.status())
                .externalLinkUrl(requestModel.productType() == Product.ProductType.EXTERNAL ? requestModel.externalLinkUrl() : null)
                .build();
                // The first save assigns the id the children need. updatePriceRange then saves the
                // product a second time with min/max prices, and the response is read back from
                // storage.
                return productRepository.save(product)
                    .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                        .then(updatePriceRange(saved)).flatMap(updated -> reloadProduct(updated.getId())));
            }))
            .as(tx::transactional);
    }
    

    /**
     * The id is parsed before the body is read, so a bad id gives 400 even when the body is also
     * bad.
     */
    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        long id = parseId(request);
        return request.bodyToMono(ProductRequest.class)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required")))
            .flatMap(body -> updateProduct(id, body)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Mirrors the create path but overwrites an existing row. The category check runs first, so a
     * bad category gives 400 even for an unknown product id.
     */
    private Mono<ProductResponse> updateProduct(Long id, ProductRequest requestModel) {
        validateRequest(requestModel);
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        return ensureCategoryExists(requestModel.categoryId())
            .then(productRepository.findById(id)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
                .flatMap(existing -> {
                    // Every field is replaced from the request rather than merged, so fields left
                    // out of the request are cleared. For example, an empty image list clears the
                    // cover.
                    String cover = deriveCoverImageUrl(requestModel);
                    existing.setTitle(requestModel.title());
                    existing.setDescription(requestModel.description());
                    existing.setCoverImageUrl(cover);
                    existing.setProductType(requestModel.productType());
                    existing.setSpecDefinition(SpecDefinitionPayload.to(requestModel.specDefinition()));
                    existing.setCategoryId(requestModel.categoryId());
                    existing.setStatus(requestModel.status());
                    // The external link is kept only for EXTERNAL products; switching to another
                    // type sets it to null.
                    existing.setExternalLinkUrl(requestModel.productType() == Product.ProductType.EXTERNAL ? requestModel.externalLinkUrl() : null);
                    return productRepository.save(existing);
                })
                .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                    .then(updatePriceRange(saved)).flatMap(updated -> reloadProduct(updated.getId())))
            )
            .as(tx::transactional);
    }

    /**
     * Responds with 404 for an unknown id and 204 after deletion. The transaction wraps only the
     * delete steps, not the lookup.
     */
    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        long id = parseId(request);
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        // The three child deletes run concurrently and must all finish before the product row is
        // removed.
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
            .flatMap(product -> Mono.when(
                    productDescriptionRepository.deleteByProductId(id),
                    productImageRepository.deleteByProductId(id),
                    productVariantRepository.deleteByProductId(id))
                .then(productRepository.deleteById(id))
                .as(tx::transactional))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Runs the description, image and variant syncs concurrently and completes when all three are
     * done; an error from any one fails the whole call.
     */
    private Mono<Void> syncAssociations(Long productId, ProductRequest requestModel) {
        return Mono.when(
            syncDescription(productId, requestModel.content()),
            syncImages(productId, requestModel.images()),
            syncProductVariants(productId, requestModel.productVariants())
        );
    }

    /**
     * Keeps at most one description row per product, using update-or-insert logic.
     */
    private Mono<Void> syncDescription(Long productId, String content) {
        // A null, empty or whitespace-only content removes the stored description instead of
        // saving blank text.
        if (!StringUtils.hasText(content)) {
            return productDescriptionRepository.deleteByProductId(productId);
        }
        // When no row exists, the new row is saved and the branch completes empty, so the update
        // step below is skipped. Otherwise the existing row's content is overwritten.
        return productDescriptionRepository.findByProductId(productId)
            .switchIfEmpty(Mono.defer(() -> {
                ProductDescription description = ProductDescription.builder()
                    .productId(productId)
                    .content(content)
                    .build();
                return productDescriptionRepository.save(description).then(Mono.empty());
            }))
            .flatMap(existing -> {
                existing.setContent(content);
                return productDescriptionRepository.save(existing).then();
            });
    }

    /**
     * Replaces all images instead of diffing them: the old rows are deleted and the non-blank URLs
     * are re-inserted.
     */
    private Mono<Void> syncImages(Long productId, List<String> payloads) {
        List<String> sanitized = payloads == null ? List.of() : payloads;
        // Blank entries are dropped before indexing, so sort orders stay dense. For example, ["a",
        // "", "b"] stores "a" with order 0 and "b" with order 1.
        var filtered = sanitized.stream()
            .filter(StringUtils::hasText)
            .toList();
        // The delete must finish before the inserts start; otherwise new rows could be removed
        // together with the old ones.
        return productImageRepository.deleteByProductId(productId)
            .thenMany(productImageRepository.saveAll(
                Flux.fromIterable(IntStream.range(0, filtered.size())
                    .mapToObj(i -> ProductImage.builder()
                        .productId(productId)
                        .imageUrl(filtered.get(i))
                        .sortOrder(i)
                        .build())
                    .toList())
            ))
            .then();
    }

    /**
     * Reconciles stored variants with the request. A payload with an id updates that row, a
     * payload without an id inserts a row, and stored variants not mentioned are deleted.
     */
    private Mono<Void> syncProductVariants(Long productId, List<ProductRequest.ProductVariantPayload> payloads) {
        List<ProductRequest.ProductVariantPayload> sanitized = payloads == null ? List.of() : payloads;
        return productVariantRepository.findByProductId(productId)
            .collectList()
            .flatMap(existingVariants -> {
                // Indexes this product's current variants by id. Only ids in this map are
                // accepted, so a request cannot modify another product's variant.
                var existingById = existingVariants.stream()
                    .filter(variant -> variant.getId() != null)
                    .collect(Collectors.toMap(ProductVariant::getId, variant -> variant));

                var toPersist = new ArrayList<ProductVariant>();
                var retainedIds = new HashSet<Long>();

                // Example: stored ids 5 and 7 with payloads [{id 5}, {no id}] update 5, insert one
                // new variant and delete 7.
                for (var payload : sanitized) {
                    Long payloadId = payload.id();
                    // An id that is not among this product's variants rejects the whole request
                    // with 400, before anything in this method is written.
                    if (payloadId != null) {
                        ProductVariant existing = existingById.get(payloadId);
                        if (existing == null) {
                            return Mono.error(new ResponseStatusException(
                                HttpStatus.BAD_REQUEST,
                                "Product variant " + payloadId + " does not belong to product " + productId));
                        }
                        // The same id appearing twice is rejected with 400, so one row is never
                        // written from two payloads.
                        if (!retainedIds.add(payloadId)) {
                            return Mono.error(new ResponseStatusException(
                                HttpStatus.BAD_REQUEST,
                                "Duplicated product variant id " + payloadId + " in request"));
                        }
                        toPersist.add(applyVariantPayload(productId, payload, existing));
                    } else {
                        // A fresh entity with no id gets inserted when saved.
                        toPersist.add(applyVariantPayload(productId, payload, new ProductVariant()));
                    }
                }

                // Any stored variant whose id was not retained is removed. An empty or null
                // payload list therefore deletes every variant.
                var idsToDelete = existingById.keySet().stream()
                    .filter(id -> !retainedIds.contains(id))
                    .toList();

                // Empty save and delete lists skip the repository calls entirely.
                Mono<Void> persistMono = toPersist.isEmpty()
                    ? Mono.empty()
                    : productVariantRepository.saveAll(toPersist).then();

                Mono<Void> deleteMono = idsToDelete.isEmpty()
                    ? Mono.empty()
                    : productVariantRepository.deleteAllById(idsToDelete);

                // Saves run before deletes; updatePriceRange, which runs afterwards, sees only the
                // final set.
                return persistMono.then(deleteMono);
            });
    }

    /**
     * Copies every payload field onto the target and returns that same instance. Unset optional
     * fields get defaults, while the remaining fields are copied as they are, null included.
     */
    private ProductVariant applyVariantPayload(
        Long productId,
        ProductRequest.ProductVariantPayload payload,
        ProductVariant target) {
        target.setProductId(productId);
        // A null spec list is stored as an empty list rather than null.
        target.setSpecValues(payload.specValues() == null ? List.of() : SpecValuePayload.to(payload.specValues()));
        target.setPrice(payload.price());
        target.setOriginalPrice(payload.originalPrice());
        // Defaults when the payload leaves them out: no inventory tracking, stock 0 and DRAFT
        // status.
        target.setTrackInventory(payload.trackInventory() != null ? payload.trackInventory() : Boolean.FALSE);
        target.setStock(payload.stock() != null ? payload.stock() : 0);
        target.setSkuCode(payload.skuCode());
        target.setBarcode(payload.barcode());
        target.setIsShippingRequired(payload.shippingRequired());
        target.setWeightG(payload.weightG());
        target.setLengthMm(payload.lengthMm());
        target.setWidthMm(payload.widthMm());
        target.setHeightMm(payload.heightMm());
        target.setImageUrl(payload.imageUrl());
        target.setStatus(payload.status() != null ? payload.status() : ProductVariant.ProductVariantStatus.DRAFT);
        return target;
    }

    /**
     * Recomputes the product's price range from the variants currently stored and saves the
     * product with those four values.
     */
    private Mono<Product> updatePriceRange(Product product) {
        return productVariantRepository.findByProductId(product.getId())
            .collectList()
            .flatMap(variants -> {
                // A product with no priced variants gets null for all four values, clearing any
                // previous range.
                PriceSummary summary = summarizePricing(variants);
                product.setMinPrice(summary.minPrice());
                product.setMaxPrice(summary.maxPrice());
                product.setMinOriginalPrice(summary.minOriginalPrice());
                product.setMaxOriginalPrice(summary.maxOriginalPrice());
                // This second save writes only the price fields set here on top of the entity
                // already saved by the caller.
                return productRepository.save(product);
            });
    }

    /**
     * Each bound is computed on its own and ignores null prices. Prices 10, 8 and null give min 8
     * and max 10, and an empty list gives null.
     */
    private PriceSummary summarizePricing(List<ProductVariant> variants) {
        BigDecimal minPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);

        BigDecimal maxPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        // Original prices are summarized separately, so the min price and the min original price
        // can come from different variants.
        BigDecimal minOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);

        BigDecimal maxOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        // Bundles the four bounds into one return value.
        return new PriceSummary(minPrice, maxPrice, minOriginalPrice, maxOriginalPrice);
    }

    /**
     * Completes empty when the category exists or none was given, and fails with 400 otherwise.
     */
    private Mono<Void> ensureCategoryExists(Long categoryId) {
        // A null category is allowed and means the product is uncategorized, so no lookup is made.
        if (categoryId == null) {
            return Mono.empty();
        }
        // Mapping false to an error lets callers chain with then(), which passes through only on
        // success.
        return productCategoryRepository.existsById(categoryId)
            .flatMap(exists -> exists
                ? Mono.empty()
                : Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "Category not found")));
    }

    /**
     * Reads the product back after the writes so the response reflects stored values, including
     * the recomputed price range.
     */
    private Mono<ProductResponse> reloadProduct(Long productId) {
        return productRepository.findById(productId)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
            .flatMap(this::toResponse);
    }

    /**
     * Wraps one product in the batch mapper; single() expects exactly one response for the one
     * input.
     */
    private Mono<ProductResponse> toResponse(Product product) {
        return toResponses(List.of(product)).single();
    }

    /**
     * Builds responses for a list of products with one query per child table rather than one per
     * product, then joins the results in memory by product id.
     */
    private Flux<ProductResponse> toResponses(List<Product> products) {
        // An empty page returns early and skips the three IN queries, which would get an empty id
        // list.
        if (products.isEmpty()) {
            return Flux.empty();
        }
        // The same id list drives all three child queries.
        List<Long> productIds = products.stream().map(Product::getId).toList();
        Mono<Map<Long, ProductDescription>> descriptionMapMono = productDescriptionRepository.findByProductIdIn(productIds)
            .collectMap(ProductDescription::getProductId);
        // Images and variants are grouped by product id into read-only lists that keep the order
        // the repository emitted them in.
        Mono<Map<Long, List<ProductImage>>> imageMapMono = productImageRepository.findByProductIdInOrderBySortOrderAsc(productIds)
            .collectMultimap(ProductImage::getProductId)
            .map(multimap -> multimap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue()))));
        Mono<Map<Long, List<ProductVariant>>> variantMapMono = productVariantRepository.findByProductIdIn(productIds)
            .collectMultimap(ProductVariant::getProductId)
            .map(multimap -> multimap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue()))));
        // The three lookups are combined with zip, so mapping starts only once all of them have
        // completed.
        return Mono.zip(descriptionMapMono, imageMapMono, variantMapMono)
            .flatMapMany(tuple -> {
                Map<Long, ProductDescription> descriptionMap = tuple.getT1();
                Map<Long, List<ProductImage>> imageMap = tuple.getT2();
                Map<Long, List<ProductVariant>> variantMap = tuple.getT3();
                // Output follows the input list's order. A product with no description gets null;
                // one with no images or variants gets empty lists.
                return Flux.fromIterable(products)
                    .map(product -> ProductResponse.mapProduct(
                        product,
                        descriptionMap.get(product.getId()),
                        imageMap.getOrDefault(product.getId(), List.of()),
                        variantMap.getOrDefault(product.getId(), List.of()))
                    );
            });
    }

    /**
     * Turns the 1-based page query into a zero-based, id-descending Pageable. For example, page=3
     * and size=250 give page index 2 with size 100.
     */
    private Pageable resolvePageable(ServerRequest request) {
        int page = parsePositiveInt(request, "page", 1);
        int size = parsePositiveInt(request, "size", 20);
        // Oversized pages are silently capped at 100 rather than rejected.
        if (size > 100) {
            size = 100;
        }
        // Subtracting 1 is safe because parsePositiveInt never returns less than 1.
        return PageRequest.of(page - 1, size, Sort.by(Sort.Direction.DESC, "id"));
    }

    /**
     * Returns the default when the parameter is absent or blank. Values below 1 and non-numeric
     * values throw 400 directly instead of going through a Mono.
     */
    private int parsePositiveInt(ServerRequest request, String name, int defaultValue) {
        return request.queryParam(name)
            .filter(StringUtils::hasText)
            .map(value -> {
                try {
                    int parsed = Integer.parseInt(value);
                    // The 400 thrown here is not a NumberFormatException, so the catch below lets
                    // it through unchanged.
                    if (parsed < 1) {
                        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, name + " must be greater than zero");
                    }
                    return parsed;
                } catch (NumberFormatException ex) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + name + " parameter");
                }
            })
            .orElse(defaultValue);
    }

    /**
     * Checks required fields and type rules, and throws 400 on the first failure. It must run
     * before the category check or any write.
     */
    private void validateRequest(ProductRequest requestModel) {
        if (requestModel == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.title())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "title is required");
        }
        if (requestModel.productType() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "productType is required");
        }
        if (requestModel.status() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "status is required");
        }
        // Only a category id that is actually present must be positive; null is accepted.
        if (requestModel.categoryId() != null && requestModel.categoryId() <= 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "categoryId must be greater than zero");
        }
        // EXTERNAL products need an absolute http or https link.
        if (requestModel.productType() == Product.ProductType.EXTERNAL) {
            String url = requestModel.externalLinkUrl();
            if (!StringUtils.hasText(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "externalLinkUrl is required and must start with http/https for EXTERNAL product");
            }
            // EXTERNAL products may not carry variants; an empty variant list is still accepted.
            if (requestModel.productVariants() != null && !requestModel.productVariants().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "EXTERNAL product should not have SKUs");
            }
        }
        // Every variant must have a price, since the price range is built only from variant
        // prices.
        if (requestModel.productVariants() != null) {
            requestModel.productVariants().forEach(variant -> {
                if (variant.price() == null) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "variant price is required");
                }
            });
        }
    }

    /**
     * Parses the {id} path segment and throws 400 if it is not a valid long.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid product id");
        }
    }

    /**
     * Picks the first non-blank image URL as the cover, or null when there is none.
     */
    private String deriveCoverImageUrl(ProductRequest requestModel) {
        List<String> images = requestModel.images();
        if (images == null || images.isEmpty()) {
            return null;
        }
        // The filter skips blank leading entries, so ["", "b"] gives "b".
        return images.stream().filter(StringUtils::hasText).findFirst().orElse(null);
    }

    /**
     * Immutable holder for the four price bounds computed by summarizePricing; any of them may be
     * null.
     */
    private static final class PriceSummary {
        private final BigDecimal minPrice;
        private final BigDecimal maxPrice;
        private final BigDecimal minOriginalPrice;
        private final BigDecimal maxOriginalPrice;

        private PriceSummary(BigDecimal minPrice, BigDecimal maxPrice, BigDecimal minOriginalPrice, BigDecimal maxOriginalPrice) {
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.minOriginalPrice = minOriginalPrice;
            this.maxOriginalPrice = maxOriginalPrice;
        }

        BigDecimal minPrice() {
            return minPrice;
        }

        BigDecimal maxPrice() {
            return maxPrice;
        }

        BigDecimal minOriginalPrice() {
            return minOriginalPrice;
        }

        BigDecimal maxOriginalPrice() {
            return maxOriginalPrice;
        }
    }
}
