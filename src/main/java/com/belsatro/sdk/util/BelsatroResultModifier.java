package com.belsatro.sdk.util;

/**
 * Turns a value into a result; null means no result.
 */
public interface BelsatroResultModifier<Value, Result> {
    Result onModify(Value value);
}
