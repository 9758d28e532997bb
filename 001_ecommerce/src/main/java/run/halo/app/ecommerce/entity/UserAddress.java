/*
 * Entity mapped to the user_addresses table: a customer's saved address, linked by customerId,
 * with the same address fields as Order.OrderShippingAddress. Auditing fills createdAt and
 * updatedAt.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Lombok turns the boolean isDefault into isDefault(), setDefault(..) and builder().isDefault(..).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("user_addresses")
public class UserAddress {

    @Id
    private Long id;
    private Long customerId;
    private String firstName;
    private String lastName;
    private String contactPhone;
    private String province;
    private String provinceCode;
    private String city;
    private String cityCode;
    private String district;
    private String districtCode;
    private String streetAddress;
    private String postalCode;
    /**
     * A primitive boolean, so unlike the Boolean flags elsewhere it is false, never null, when
     * unset.
     */
    private boolean isDefault;
    @CreatedDate
    private Instant createdAt;
    @LastModifiedDate
    private Instant updatedAt;
}
