/*
 * Searches pharmacy offers for a medicine name. Tapping the search icon shows a progress dialog
 * and runs OffersTask. The task posts a form-encoded request on a background thread and parses the
 * JSON "posologia" entries into the shared offers field. onPostExecute then binds that list
 * through OfferAdapter, starts each offer's image load and dismisses the dialog. Tapping a row
 * opens the offer's link with an ACTION_VIEW intent, and failures in the background are reported
 * as toasts posted back to the UI thread.
 */
package com.rallenex.medicinereminder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenex.medicinereminder.adapter.OfferAdapter;
import com.rallenex.medicinereminder.entity.Offer;
import com.rallenex.medicinereminder.util.Util;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersActivity extends AppCompatActivity {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ListView listOffers = null;
    /**
     * Written by doInBackground and read by onPostExecute; null means nothing was parsed.
     */
    private List<Offer> offers;
    private EditText etFind = null;
    /**
     * Created by the search click and dismissed in onPostExecute, so it must exist before the task
     * finishes.
     */
    private ProgressDialog dialog;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.offers);

        listOffers = (ListView) findViewById(R.id.listOffers);

        listOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold Offer objects, and the offer's link is parsed as-is into a view
                // intent.
                Offer offer = (Offer) listOffers.getItemAtPosition(position);
                String url = offer.getURL();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Gives focus to the list instead of the search field when the screen opens.
        listOffers.requestFocus();

        etFind = (EditText) findViewById(R.id.etFind);
        ImageView ivFind = (ImageView) findViewById(R.id.ivFind2);
        ivFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click already runs on the UI thread, so this shows the dialog at once,
                // before the task starts.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //Show dialog:
                        dialog = ProgressDialog.show(mContext,
                                mContext.getResources().getString(R.string.loading),
                                mContext.getResources().getString(R.string.loading1), true);
                    }
                });
                new OffersTask().execute();
            }
        });
        TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
        // Turns web, email, phone and map text in the info view into tappable links.
        Linkify.addLinks(tvInfo, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
    }

    /**
     * Called from doInBackground, so the toast is posted to the UI thread.
     */
    private void throwMessage(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, "Nenhum resultado encontrado!", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Same pattern as throwMessage; used by every catch branch in the task.
     */
    private void throwException(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, "Erro! Verifique a conexão com a internet", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Its return value is unused; results pass through the offers field instead.
     */
    private class OffersTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... args) {
            OkHttpClient client;
            Request request;
            Response response;
            try {
                client = new OkHttpClient();
                // The search term is read from etFind on the background thread, and results are
                // requested sorted by price.
                RequestBody body = new FormEncodingBuilder()
                        .add("formato", "JSON")
                        .add("parceiro_id", "YOUR_PARTNER_ID")
                        .add("parceiro_dominio", "horadoremedio")
                        .add("parceiro_api_id", "YOUR_PARTNER_API_ID")
                        .add("parceiro_assinatura", Util.hmacDigest())
                        .add("ordenar", "preco")
                        .add("buscar", etFind.getText().toString())
                        .build();
                // The endpoint comes from the "offers_url" preference, with a built-in default;
                // the User-Agent header is replaced with a desktop browser string.
                request = new Request.Builder()
                        .url(PreferenceManager.getDefaultSharedPreferences(mContext).getString("offers_url", "https://api.multifarmas.com.br/comparar/parceiro"))
                        .post(body)
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.13) Gecko/20080311 Firefox/2.0.0.13")
                        .build();
                response = client.newCall(request).execute();
                String offerString = response.body().string();
                // Reset before parsing, so an empty or failed search shows an empty list rather
                // than the previous results.
                offers = null;
                // A literal "{}" body is treated as no results and only shows the no-results
                // toast.
                if (!offerString.equals("{}")) {
                    JSONObject jsonRoot = new JSONObject(offerString);
                    JSONArray jsonPosology = jsonRoot.getJSONArray("posologia");
                    JSONObject jsonProduct;
                    int dataLength = jsonPosology.length();
                    offers = new ArrayList<>();
                    for (int i = 0; i < dataLength; i++) {
                        JSONObject jsonProducts = jsonPosology.getJSONObject(i);
                        // "produto" is either an array of products (a group) or a single product
                        // object, and both cases build the same Offer fields.
                        Object prodObject = jsonProducts.get("produto");
                        if (prodObject instanceof JSONArray) {
                            //This is a group
                            JSONArray productArray = (JSONArray) prodObject;
                            int length = productArray.length();
                            for (int j = 0; j < length; j++) {
                                jsonProduct = productArray.getJSONObject(j);
                                Offer offer = new Offer();
                                offer.setImageURL(jsonProduct.getString("farmacia_thumb"));
                                offer.setName(jsonProduct.getString("produto_nome"));
                                offer.setPharmacy(jsonProduct.getString("farmacia_nome"));
                                offer.setPrice(jsonProduct.getString("produto_preco"));
                                offer.setURL(jsonProduct.getString("produto_link"));
                                // Each offer starts with a placeholder drawable until its image
                                // loads.
                                offer.setImage(ContextCompat.getDrawable(OffersActivity.this, R.drawable.ic_store_loading));
                                // The size check runs before adding, so the list stops at 41
                                // entries; break ends only this group, and the outer loop moves to
                                // the next entry.
                                if (offers.size() > 40) {
                                    break;
                                }
                                offers.add(offer);
                            }
                        } else {
                            //This is a product
                            jsonProduct = (JSONObject) prodObject;
                            Offer offer = new Offer();
                            offer.setImageURL(jsonProduct.getString("farmacia_thumb"));
                            offer.setName(jsonProduct.getString("produto_nome"));
                            offer.setPharmacy(jsonProduct.getString("farmacia_nome"));
                            offer.setPrice(jsonProduct.getString("produto_preco"));
                            offer.setURL(jsonProduct.getString("produto_link"));
                            offer.setImage(ContextCompat.getDrawable(OffersActivity.this, R.drawable.ic_store_loading));
                            // In the single-product case a full list ends the whole task, and
                            // onPostExecute still shows the offers gathered so far.
                            if (offers.size() > 40) {
                                return null;
                            }
                            offers.add(offer);
                        }
                    }
                } else {
                    throwMessage();
                }

            } catch (JSONException e) {
                throwException();
                Log.e("JSONEx", e.getMessage());
            } catch (IOException e) {
                throwException();
                Log.e("JSONEx", e.getMessage());
            } catch (ParseException e) {
                throwException();
                Log.e("JSONEx", e.getMessage());
            } catch (Exception e) {
                throwException();
                Log.e("JSONEx", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Swaps a null list for an empty one so the adapter always gets a list.
            if (offers == null) {
                offers = new ArrayList<>();
            }
            OfferAdapter adapter = new OfferAdapter(getApplicationContext(), offers);
            listOffers.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Image loading starts only after the adapter is attached, and each offer is handed
            // the adapter.
            for (Offer offer : offers) {
                offer.loadImage(adapter);
            }
            // Relies on the dialog created by the search click before the task was started.
            dialog.dismiss();
        }
    }
}
