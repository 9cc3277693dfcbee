/*
 * Tests the offers screen against a local HTTP server that OffersServer starts on a free port from
 * stubs/offers/products.txt. The server's URL reaches the app through the "offers_url" preference.
 * open stores that URL and builds the activity, and search types a query, presses search and waits
 * for the progress dialog to close. The request and the image downloads run on real threads, so
 * waitFor runs main-looper tasks one by one until a condition holds. Native graphics mode gives
 * decoded bitmaps real sizes, which the image-width checks rely on, and any server started is
 * stopped after each test.
 */
package com.rallenex.medicinereminder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import offers.OffersServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Set only by startServer; stays null in tests that use no server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void lastDrawerItemOpensOffersUnderBrazilianPortuguese() {
        // Only the tutorial preference is set here; under the pt-rBR qualifier, the last drawer
        // item is expected to open OffersActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tutorial", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.navList);
        int last = drawer.getCount() - 1;
        // ListView.performItemClick needs a row view, so the adapter builds one for the last
        // position, which is passed as both the position and the id.
        drawer.performItemClick(drawer.getAdapter().getView(last, null, drawer), last, last);
        assertEquals(OffersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsOffersOfBothShapesWithTheirImagesAndTappingOneOpensItsLink() throws Exception {
        OffersActivity activity = open(startServer());
        ListView list = search(activity, "dipirona");

        // "Dipirona 500 mg" comes as a group ("produto" array) of two offers, "Dipirona gotas" alone.
        assertEquals(3, list.getCount());
        // ListView makes its row views in layout, so it is laid out before getChildAt.
        Fixtures.layout(list);
        assertRow(list.getChildAt(0), "Dipirona 500 mg 10 comprimidos", "R$ 4.90");
        assertRow(list.getChildAt(1), "Dipirona 500 mg 10 comprimidos", "R$ 5.35");
        assertRow(list.getChildAt(2), "Dipirona gotas 500 mg/ml 20 ml", "R$ 7.20");
        // The rows show the 48 px placeholder until the stand-in's 24 px images replace it.
        assertEquals(48, imageWidth(list.getChildAt(0)));
        waitFor(() -> {
            // The list is laid out on every poll because loaded images change its rows after the
            // first layout.
            Fixtures.layout(list);
            return imageWidth(list.getChildAt(0)) == 24 && imageWidth(list.getChildAt(1)) == 24
                    && imageWidth(list.getChildAt(2)) == 24;
        });

        // Row 2 is the single "Dipirona gotas" offer; tapping it must open that offer's link on
        // the same server.
        shadowOf(list).performItemClick(2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/oferta/3", view.getDataString());
    }

    @Test
    public void searchWithoutMatchShowsNoResultToastAndClearsTheList() throws Exception {
        OffersActivity activity = open(startServer());
        assertEquals(3, search(activity, "dipirona").getCount());

        ListView list = search(activity, "xyz");
        assertEquals("Nenhum resultado encontrado!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void searchWhenTheServiceCannotBeReachedShowsErrorToast() throws Exception {
        int closedPort;
        // Port 0 picks a free port; closing the socket at the end of the block leaves nothing
        // listening there, so the search's request is expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        OffersActivity activity = open("http://127.0.0.1:" + closedPort + "/comparar/parceiro");

        ListView list = search(activity, "dipirona");
        assertEquals("Erro! Verifique a conexão com a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    private String startServer() throws Exception {
        // Port 0 lets the system choose the port, and the real port is read back to build the URL.
        server = OffersServer.start("127.0.0.1", 0, new File("stubs/offers/products.txt"));
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/comparar/parceiro";
    }

    /** Points the offers preference at url and opens OffersActivity by an explicit intent. */
    private OffersActivity open(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("offers_url", url).commit();
        return Robolectric.buildActivity(OffersActivity.class, new Intent(context, OffersActivity.class)).setup().get();
    }

    /** Types text, presses the search view and waits until the search's progress dialog is closed. */
    private ListView search(OffersActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etFind)).setText(text);
        activity.findViewById(R.id.ivFind2).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Asserting that the progress dialog is showing keeps the wait below from passing on a
        // dialog that never opened.
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        return (ListView) activity.findViewById(R.id.listOffers);
    }

    /**
     * The request and the images load on real threads and post their results to the main looper,
     * whose tasks are run one at a time, so that the poll stops right after the one it waits for.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 1000 rounds are run; idle rounds sleep 20 ms, so a search that never finishes
        // times out after about 20 s of sleeping.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int imageWidth(View row) {
        // Expects the row's image to be a BitmapDrawable and returns its bitmap width in pixels.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivImage)).getDrawable()).getBitmap().getWidth();
    }

    private static void assertRow(View row, String name, String price) {
        assertEquals(name, ((TextView) row.findViewById(R.id.tvMedicineName)).getText().toString());
        assertEquals(price, ((TextView) row.findViewById(R.id.tvMmedicinePrice)).getText().toString());
    }
}
