/*
 * Declares the product category operations: create and update from a request, delete and fetch one
 * by id, each returning a Mono, plus listAll and listTree, which stream category responses as a
 * Flux.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;

public interface ProductCategoryService {

    Mono<ProductCategoryResponse> create(ProductCategoryRequest request);

    Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request);

    Mono<Void> delete(Long id);

    Mono<ProductCategoryResponse> getById(Long id);

    Flux<ProductCategoryResponse> listAll();

    Flux<ProductCategoryResponse> listTree();

}
