package re.notifica.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

/**
 * Loads images off the main thread.
 */
public class AssetLoader {

    /**
     * Answers on the main thread with the decoded image, or an error when the URL is null,
     * unreachable or not an image.
     */
    public static void loadImage(String url, NotificareCallback<Bitmap> callback) {
        Notificare.shared().execute(() -> {
            if (url == null) {
                throw new NotificareError("no image url");
            }
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new NotificareError("not an image: " + url);
                }
                return bitmap;
            }
        }, callback);
    }
}
