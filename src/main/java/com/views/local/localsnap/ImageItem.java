/*
 * A Serializable holder for one image's id, thumbnail path, full path, name and selection flag.
 */
package com.views.local.localsnap;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imageId;//图片id
    public String thumbnailPath;//缩略图路径
    public String imagePath;//图片路径
    public String imageName;//图片名称
    public boolean isSelected = false;// 是否选中
}
