/*
 * View of a Fulfillment returned to clients; from copies every field except orderId.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.Fulfillment;

public record FulfillmentUcResponse(Long id, String carrier, String trackingNumber,
                                    Instant shippedAt) {

    public static FulfillmentUcResponse from(Fulfillment fulfillment) {
        return new FulfillmentUcResponse(fulfillment.getId(), fulfillment.getCarrier(),
            fulfillment.getTrackingNumber(), fulfillment.getShippedAt());
    }
}
