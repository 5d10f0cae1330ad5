package app.model;

/**
 * Answer to a receipt verification. The body is not read.
 */
public class ReceiptVerifyResponse {
}
