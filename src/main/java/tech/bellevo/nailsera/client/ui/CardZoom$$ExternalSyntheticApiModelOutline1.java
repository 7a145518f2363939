/*
 * Holds an empty abstract class that defines no state and no methods.
 */
package tech.bellevo.nailsera.client.ui;

public abstract class CardZoom$$ExternalSyntheticApiModelOutline1 {
}
