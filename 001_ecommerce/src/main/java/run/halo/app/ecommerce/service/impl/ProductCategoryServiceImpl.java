/*
 * Manages product categories stored as a flat table with optional parent ids and serves them
 * either flat or as a tree. create and update share checkRequest, which validates the name and the
 * parent before apply copies the request onto an entity that is then saved. Flat reads always give
 * empty children, while listTree loads every category once and nests them in memory.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    /**
     * Sorts by sortOrder, with id breaking ties, for flat and tree listings alike; groupingBy
     * keeps encounter order, so siblings in the tree follow this order too.
     */
    private static final Sort ORDER = Sort.by("sortOrder", "id");

    private final ProductCategoryRepository categoryRepository;

    @Override
    public Mono<ProductCategoryResponse> create(ProductCategoryRequest request) {
        // Validation runs first; defer keeps the save from being built until checkRequest
        // completes without error.
        return checkRequest(request)
            .then(Mono.defer(() -> categoryRepository.save(apply(new ProductCategory(), request))))
            .map(category -> ProductCategoryResponse.toResponse(category, List.of()));
    }

    @Override
    public Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request) {
        // An unknown id answers NotFoundException before the request is checked; the loaded entity
        // is then overwritten by apply and saved.
        return categoryRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("Product category not found: " + id)))
            .flatMap(category -> checkRequest(request)
                .then(Mono.defer(() -> categoryRepository.save(apply(category, request)))))
            .map(category -> ProductCategoryResponse.toResponse(category, List.of()));
    }

    @Override
    public Mono<Void> delete(Long id) {
        return categoryRepository.deleteById(id);
    }

    @Override
    public Mono<ProductCategoryResponse> getById(Long id) {
        return categoryRepository.findById(id)
            .map(category -> ProductCategoryResponse.toResponse(category, List.of()));
    }

    @Override
    public Flux<ProductCategoryResponse> listAll() {
        return categoryRepository.findAll(ORDER)
            .map(category -> ProductCategoryResponse.toResponse(category, List.of()));
    }

    /**
     * Root categories, each with its children nested, in sort order.
     */
    @Override
    public Flux<ProductCategoryResponse> listTree() {
        // Example: rows A (root), B (parent A) and C (parent B) group into {A:[B], B:[C]}; only A
        // is emitted, with B nested under it and C under B.
        return categoryRepository.findAll(ORDER)
            .collectList()
            .flatMapIterable(categories -> {
                Map<Long, List<ProductCategory>> byParent = categories.stream()
                    .filter(category -> category.getParentId() != null)
                    .collect(Collectors.groupingBy(ProductCategory::getParentId));
                return categories.stream()
                    .filter(category -> category.getParentId() == null)
                    .map(root -> toTree(root, byParent))
                    .toList();
            });
    }

    private static ProductCategoryResponse toTree(ProductCategory category,
        Map<Long, List<ProductCategory>> byParent) {
        // Categories in a parent cycle never hang below a root, so the walk from a root never
        // enters them; a parent id pointing to no row is likewise never reached.
        var children = byParent.getOrDefault(category.getId(), List.of()).stream()
            .map(child -> toTree(child, byParent))
            .toList();
        return ProductCategoryResponse.toResponse(category, children);
    }

    /**
     * The name is required, and a parent must exist.
     */
    private Mono<Void> checkRequest(ProductCategoryRequest request) {
        // A blank or whitespace-only name fails with 400 before the database is touched.
        if (!StringUtils.hasText(request.name())) {
            return Mono.error(new ServerWebInputException("name is required"));
        }
        if (request.parentId() == null) {
            return Mono.empty();
        }
        // existsById emits false for an unknown parent; filter turns false into empty so that
        // switchIfEmpty can answer 400.
        return categoryRepository.existsById(request.parentId())
            .filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Parent category not found: " + request.parentId())))
            .then();
    }

    private static ProductCategory apply(ProductCategory category,
        ProductCategoryRequest request) {
        // Copies every field, so an update without parentId makes the category a root.
        category.setName(request.name());
        category.setParentId(request.parentId());
        category.setSortOrder(request.sortOrder());
        return category;
    }
}
