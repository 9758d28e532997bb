/*
 * A named subclass of Spring Data's PageImpl with ProductResponse content; the constructor passes
 * content, paging request and total count straight through.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Concrete page type, so the API docs can describe the paged product list.
 */
public class ProductPageResponse extends PageImpl<ProductResponse> {

    public ProductPageResponse(List<ProductResponse> content, Pageable pageable, long total) {
        super(content, pageable, total);
    }
}
