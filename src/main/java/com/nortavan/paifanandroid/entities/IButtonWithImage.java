/*
 * Button model that draws its image into a given ImageView and supplies texts and id.
 */
package com.nortavan.paifanandroid.entities;

import android.widget.ImageView;

public interface IButtonWithImage {
    void setImage(ImageView imageView);
    String getText();
    String getMiddleText();
    int getId();
}
