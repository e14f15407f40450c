/*
 * Read-only article detail: id, title, content, price as BigDecimal, buy link and image URLs.
 */
package com.nortavan.paifanandroid.entities;

import java.math.BigDecimal;
import java.util.List;

public interface IArticleDetailItem {
    int getId();
    String getTitle();
    String getContent();

    BigDecimal getPrice();

    String getBuyLink();

    List<String> getImageUrls();
}
