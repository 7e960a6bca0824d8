// Stand-in for NineGridView (com.lzy.ninegrid): one picture of the grid, thumbnail and full size.
package com.lzy.ninegrid;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    public String thumbnailUrl;
    public String bigImageUrl;
}
