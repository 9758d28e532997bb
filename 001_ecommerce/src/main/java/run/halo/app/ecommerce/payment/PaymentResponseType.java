/*
 * MANUAL is the only kind; PaymentInitiateResponse passes it on to the client.
 */
package run.halo.app.ecommerce.payment;

/**
 * How the client is to carry on with an initiated payment.
 */
public enum PaymentResponseType {
    MANUAL
}
