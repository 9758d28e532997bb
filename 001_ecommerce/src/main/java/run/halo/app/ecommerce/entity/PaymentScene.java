/*
 * Client contexts; the request's detected scene must equal the method's scene.
 */
package run.halo.app.ecommerce.entity;

public enum PaymentScene {
    PC_WEB,
    MOBILE_WEB,
    MINI_PROGRAM
}
