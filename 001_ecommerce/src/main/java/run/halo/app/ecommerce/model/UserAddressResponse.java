/*
 * Exposes a stored address as a response record by copying each entity getter one to one.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.UserAddress;

/**
 * isDefault is a primitive boolean here, so it is always true or false, unlike the nullable
 * Boolean in the request records.
 */
@Builder
public record UserAddressResponse(
        Long id,
        Long customerId,
        String firstName,
        String lastName,
        String contactPhone,
        String province,
        String provinceCode,
        String city,
        String cityCode,
        String district,
        String districtCode,
        String streetAddress,
        String postalCode,
        boolean isDefault,
        Instant createdAt,
        Instant updatedAt
) {

    /**
     * Uses the canonical constructor positionally, so arguments must follow the record's component
     * order. Swapping two String fields such as city and cityCode would compile but mislabel data.
     * The record has no contactName component.
     */
    public static UserAddressResponse toResponse(UserAddress entity) {
        return new UserAddressResponse(
                entity.getId(),
                entity.getCustomerId(),
                entity.getFirstName(),
                entity.getLastName(),
                entity.getContactPhone(),
                entity.getProvince(),
                entity.getProvinceCode(),
                entity.getCity(),
                entity.getCityCode(),
                entity.getDistrict(),
                entity.getDistrictCode(),
                entity.getStreetAddress(),
                entity.getPostalCode(),
                entity.isDefault(),
                entity.getCreatedAt(),
                entity.getUpdatedAt()
        );
    }
}
