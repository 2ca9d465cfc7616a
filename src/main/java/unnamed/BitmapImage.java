/*
 * Wraps an Android Bitmap as an ImageInput. The ImageProperties are computed once in the
 * constructor from the bitmap's config and stored with it. Callers read both through the getters.
 * release recycles the bitmap, after which it must not be drawn or read.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.android.odml.image.ImageProperties;

public final class BitmapImage implements ImageInput {
    public final Bitmap bitmap;
    public final ImageProperties imageProperties;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        ImagePropertiesBuilder builder = new ImagePropertiesBuilderImpl();
        // Map the bitmap config to an image format code
        Bitmap.Config config = bitmap.getConfig();
        switch (config) {
            case ALPHA_8:
                builder.setImageFormat(8);
                break;
            case ARGB_8888:
                builder.setImageFormat(1);
                break;
            // Every config other than ALPHA_8 and ARGB_8888, such as RGB_565, gets format code 0.
            default:
                builder.setImageFormat(0);
                break;
        }
        builder.setStorageType(1);
        imageProperties = builder.build();
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    public final ImageProperties getImageProperties() {
        return this.imageProperties;
    }

    @Override
    public final void release() {
        this.bitmap.recycle();
    }
}
