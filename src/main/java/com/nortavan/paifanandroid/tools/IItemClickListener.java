/*
 * Callback that receives the item of type E a user tapped.
 */
package com.nortavan.paifanandroid.tools;

public interface IItemClickListener<E> {
    void click(E item);
}
