/*
 * An abstract base type with no members.
 */
package com.belsatro.sdk.activity.purchase;

public abstract class ShopBase {
}
