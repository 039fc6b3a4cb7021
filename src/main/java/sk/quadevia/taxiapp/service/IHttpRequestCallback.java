/*
 * Receives the reply text of an HTTP request; HttpRequestCallback implements it.
 */
package sk.quadevia.taxiapp.service;

public interface IHttpRequestCallback {
    void httpResult(String message);
}
