package com.rallenex.medicinereminder.entity;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rallenex.medicinereminder.adapter.OfferAdapter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;

/**
 * One offer returned by the offers search. image starts as the placeholder OffersActivity sets
 * and is replaced by the picture at imageURL once loadImage has fetched it.
 */
public class Offer {

    private String name;

    private String pharmacy;

    private String price;

    private String URL;

    private String imageURL;

    private Drawable image;

    public Offer() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPharmacy(String pharmacy) {
        this.pharmacy = pharmacy;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Downloads imageURL on a background thread. When a picture arrives, it replaces image and the
     * adapter is refreshed on the UI thread. On any failure the current image (the placeholder)
     * stays.
     */
    public void loadImage(final OfferAdapter adapter) {
        if (imageURL == null || imageURL.equals("")) {
            return;
        }
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(imageURL).build();
                    Response response = new OkHttpClient().newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        return;
                    }
                    InputStream in = response.body().byteStream();
                    final Drawable drawable = Drawable.createFromStream(in, imageURL);
                    in.close();
                    if (drawable == null) {
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            image = drawable;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.e("offer image", "Could not load " + imageURL + ": " + e.getMessage());
                }
            }
        }).start();
    }
}
