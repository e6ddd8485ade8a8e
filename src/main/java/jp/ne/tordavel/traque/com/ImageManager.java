/*
 * Holds one shared set of bitmaps indexed by ImageType ordinal. prepare reads the image entries
 * from an XML resource, decodes each referenced drawable and scales it to a square 64
 * density-independent pixels wide. It stores each result in the slot for the entry's imgName.
 * getImage and ImageType.toBitmap then read those slots, which stay null until prepare has filled
 * them.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import jp.ne.tordavel.traque.hack.R;

public class ImageManager {
    
    private static ImageManager sInstance;
    private boolean mReady = false;

    /**
     * Sized by the MAX sentinel, so every real ImageType has a slot and MAX itself has none.
     */
    private Bitmap[] mImages = new Bitmap[ImageType.MAX
            .ordinal()];
    
    public static ImageManager init() {
        sInstance = getInstance();
        return sInstance;
    }
    
    public static ImageManager getInstance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    private ImageManager() {
        sInstance = this;
    }
    
    public Bitmap getImage(ImageType imageType) {
        return mImages[imageType.ordinal()];
    }

    public void prepare(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 64 dp to pixels; at density 2.0 each image becomes 128 by 128.
        int size = (int) (64f * dm.density);

        XmlResourceParser xml = context.getResources().getXml(R.xml.images);

        try {
            int eventType = xml.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG
                        && "image".equals(xml.getName())) {

                    int resourceId = xml.getAttributeResourceValue(null,
                            "resourceId", 0);
                    String imgName = xml.getAttributeValue(null, "imgName");
                    // An imgName that is not an ImageType constant throws here and, like any parse
                    // or load failure, ends in the RuntimeException below after the parser is
                    // closed.
                    int imgId = ImageType.valueOf(imgName).ordinal();

                    Utils.log("load image: " + imgName + " resource:"
                            + resourceId + " id:" + imgId);

                    loadAndResize(context, imgId, resourceId, size, size);
                }

                eventType = xml.next();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException("Load error (image xml)");
        } finally {
            xml.close();
        }

        // Reached only when every entry loaded, since any failure throws before this point.
        mReady = true;
    }

    private void loadAndResize(Context context, int index, int resource, int toWidth, int toHeight) {
        Bitmap original = BitmapFactory.decodeResource(
                context.getResources(), resource);
        if (original == null) {
            throw new RuntimeException("resource " + resource + " not found");
        }
        mImages[index] = Bitmap.createScaledBitmap(original,
                toWidth, toHeight, false);
        // createScaledBitmap hands back the original itself when it already has the size.
        if (mImages[index] != original) {
            original.recycle();
        }
    }

    public boolean ready() {
        return mReady;
    }
}
