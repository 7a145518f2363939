/*
 * Declares an abstract class with no members and no behaviour.
 */
package tech.bellevo.nailsera.client;

public abstract class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
