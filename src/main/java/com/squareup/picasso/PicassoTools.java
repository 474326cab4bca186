package com.squareup.picasso;

/**
 * Vide le cache mémoire de Picasso ; placé dans le paquet de Picasso pour atteindre son cache.
 */
public class PicassoTools {

    public static void clearCache(Picasso p) {
        p.cache.clear();
    }
}
