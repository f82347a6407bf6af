/*
 * Declares an empty request type with no fields or behaviour.
 */
package fi.brinotra.bbark.network;

public class SimpleRequest {
}
