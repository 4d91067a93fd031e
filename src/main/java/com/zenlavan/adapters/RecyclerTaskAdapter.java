/*
 * Declares RecyclerTaskAdapter with no members, so it holds no state and defines no behavior.
 */
package com.zenlavan.adapters;

public class RecyclerTaskAdapter {
}
