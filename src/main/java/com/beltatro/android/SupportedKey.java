package com.beltatro.android;

/**
 * The keys kept in the BeltatroPersistentStore.
 */
public enum SupportedKey {
    /** The random state sent with the sign-in URL and expected back in the redirect. */
    STATE,
    /** The token in BeltatroToken's serialized form. */
    BELTATRO_TOKEN
}
