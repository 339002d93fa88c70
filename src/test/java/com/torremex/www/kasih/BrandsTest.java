/*
 * Tests the brand screen against the local store server: a tap on the logo in ConnectWithUs opens
 * Brands, which fetches the brand's details and shows its description, link rows and branches
 * button. Each link row shown starts a view intent with its address. The branches button opens
 * Branches with the brand's id. The fetched answer is saved under the request URL, and that saved
 * copy is what the screen shows when the server then fails.
 */
package com.torremex.www.kasih;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torremex.www.kasih.api.ApiClient;
import com.torremex.www.kasih.branches.Branches;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeapi.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrandsTest {
    /**
     * Wraps each test with the rule Host supplies for the default handler.
     */
    @Rule
    public final TestRule keepHandler = Host.keepDefaultHandler();

    /**
     * Holds the shared store server; the second test edits its data and puts it back in a finally
     * block so later tests see the original brand.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    /**
     * The cache key is the full request URL, base address included, so Host.load and Host.save
     * must use this exact string to find what Brands stored for brand 1.
     */
    private static String brandKey() {
        return ApiClient.baseUrl + "Brand/GetBrandDetails?brandId=1";
    }

    @Test
    public void logoOnConnectWithUsOpensTheBrandWithItsLinksAndBranches() throws Exception {
        Host.signIn("+962791006001", true);
        Intent drawerIntent = new Intent(RuntimeEnvironment.getApplication(), ConnectWithUs.class);
        // REORDER_TO_FRONT matches the flags the drawer uses when it opens this screen.
        drawerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ConnectWithUs connect = Host.open(drawerIntent);
        View logo = connect.findViewById(R.id.logoApp);
        // The logo is only clicked once it has become visible, with a 3 second limit on the wait.
        Host.runUntil(() -> logo.getVisibility() == View.VISIBLE, 3000);
        logo.performClick();
        // The logo does not start Brands directly here; the test takes the started intent and
        // opens it itself with Host.open.
        Intent brandIntent = Host.nextStarted();
        assertEquals(Brands.class.getName(), brandIntent.getComponent().getClassName());

        Brands brands = Host.open(brandIntent);
        TextView description = brands.findViewById(R.id.description);
        // The description arrives after the server answers, so the test waits up to 5 seconds and
        // compares only its start.
        assertTrue(Host.runUntil(() -> description.getText().toString().startsWith("Home-style dishes"), 5000));
        assertEquals("Kasih", brands.getSupportActionBar().getTitle().toString());
        // The website row turning visible marks that the link rows have been filled in; the
        // Facebook and Instagram checks that follow rely on this wait.
        assertTrue(Host.runUntil(() -> brands.findViewById(R.id.snapLayout).getVisibility() == View.VISIBLE, 3000));
        assertEquals(View.VISIBLE, brands.findViewById(R.id.facebookLayout).getVisibility());
        assertEquals(View.VISIBLE, brands.findViewById(R.id.instagramLayout).getVisibility());
        // The brand has no YouTube link: its row stays hidden.
        assertEquals(View.GONE, brands.findViewById(R.id.youtubeLayout).getVisibility());
        assertEquals(View.VISIBLE, brands.findViewById(R.id.ourBranches).getVisibility());
        // What the server sent is kept for the next visit.
        assertTrue(Host.runUntil(() -> Host.load(brandKey()) != null, 3000));

        // Each row click is checked against the data string of the next started intent; trim()
        // drops any surrounding whitespace in the stored link.
        brands.findViewById(R.id.snapLayout).performClick();
        assertEquals("https://www.brand.example/", Host.nextStarted().getDataString().trim());
        brands.findViewById(R.id.facebookLayout).performClick();
        assertEquals("https://www.facebook.com/123456789012345", Host.nextStarted().getDataString().trim());
        brands.findViewById(R.id.instagramLayout).performClick();
        assertEquals("https://www.instagram.com/examplebrand", Host.nextStarted().getDataString().trim());
        brands.findViewById(R.id.ourBranches).performClick();
        Intent branches = Host.nextStarted();
        assertEquals(Branches.class.getName(), branches.getComponent().getClassName());
        // The id extra for Branches is the string "1", not an int.
        assertEquals("1", branches.getStringExtra("Id"));
    }

    @Test
    public void cachedCopyShowsAndStaysWhenTheServerFails() throws Exception {
        Host.signIn("+962791006002", true);
        // The first brand in the server's data is the record that the OpenTime removal below
        // changes.
        JsonObject brand = server.data().getAsJsonArray("Brands").get(0).getAsJsonObject();
        // The cached copy has a description and a website only, which is why the Facebook row is
        // expected to stay gone later.
        Host.save(brandKey(), "{\"Id\":1,\"Description\":\"Cached story\",\"WebSiteUrl\":\"https://www.brand.example/\"}");
        // A brand without opening hours makes the server fail (HTTP 500).
        com.google.gson.JsonElement openTime = brand.remove("OpenTime");
        // The finally block puts OpenTime back so the shared server answers normally for the other
        // tests.
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Brands.class);
            intent.putExtra("Title", "Kasih");
            intent.putExtra("id", "1");
            Brands brands = Host.open(intent);
            TextView description = brands.findViewById(R.id.description);
            assertTrue(Host.runUntil(() -> description.getText().toString().startsWith("Cached story"), 5000));
            // The extra second lets the failing request finish; the exact match below, with the
            // trailing space the screen adds, shows the cached text was not replaced.
            Host.run(1000);
            assertEquals("Cached story ", description.getText().toString());
            assertTrue(Host.runUntil(() -> brands.findViewById(R.id.snapLayout).getVisibility() == View.VISIBLE, 3000));
            assertEquals(View.GONE, brands.findViewById(R.id.facebookLayout).getVisibility());
        } finally {
            brand.add("OpenTime", openTime);
        }
    }
}
