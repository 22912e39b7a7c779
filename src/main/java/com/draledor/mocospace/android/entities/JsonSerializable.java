/*
 * Marker for entity types; it adds no methods beyond Serializable.
 */
package com.draledor.mocospace.android.entities;

import java.io.Serializable;

public interface JsonSerializable extends Serializable {

}
