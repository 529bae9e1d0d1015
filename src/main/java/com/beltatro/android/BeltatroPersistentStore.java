package com.beltatro.android;

/**
 * Key/value storage for the Beltatro token and the pending sign-in state.
 */
public interface BeltatroPersistentStore {

    void clearAllPersistentData();

    void clearPersistentData(SupportedKey key);

    String getPersistentData(SupportedKey key);

    void setPersistentData(SupportedKey key, String value);
}
