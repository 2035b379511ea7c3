package com.ElteVia;

/**
 * Adds no behaviour; a separate class lets this widget size be declared on its own while sharing
 * ElteViaProvider.
 */
public class ElteVia4x3Provider extends ElteViaProvider {
}
