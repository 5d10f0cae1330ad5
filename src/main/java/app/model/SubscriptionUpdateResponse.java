package app.model;

/**
 * Answer to an event post. The body is not read.
 */
public class SubscriptionUpdateResponse {
}
