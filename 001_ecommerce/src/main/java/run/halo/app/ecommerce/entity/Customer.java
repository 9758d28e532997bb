/*
 * Entity mapped to the customers table. It links a host user, through userId, to the numeric id
 * that orders and addresses refer to as customerId. Auditing fills createdAt on insert.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * The shop's customer record of a host user, keyed by the user's name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customers")
public class Customer {

    @Id
    private Long id;
    private String userId;
    @CreatedDate
    private Instant createdAt;
}
