/*
 * Subclasses the platform pair so entity code can build pairs under this package's own type,
 * adding nothing but the constructor.
 */
package com.draledor.mocospace.android.entities;

/**
 * A name/value pair with public first and second fields and value equality, as
 * android.util.Pair gives them.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
