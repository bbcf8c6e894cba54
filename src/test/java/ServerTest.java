/*
 * JUnit tests of the server-backed features. Before each test, the server's data file is reset
 * from the template, the old feedback file is deleted, a MallServer is started on a free port, and
 * the app's HTTP is routed to it through the proxy settings. Each test drives the app through
 * Phone and checks the lists, texts and alerts built from the server's replies. data() rewrites
 * the data file during a test to change what the server answers next. After each test, the app and
 * then the server are stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mallserver.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * What the app does with the mall's server, each used through the app in the headless emulator with the server's
 * stand-in on this machine.
 */
public class ServerTest {
    /**
     * Tests rewrite this copy, which is why serve copies the template over it again before every
     * test.
     */
    private static final File DATA = new File("target/server/mall.txt");
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        DATA.getParentFile().mkdirs();
        new File(DATA.getParentFile(), "feedback.txt").delete();
        Files.copy(new File("stubs/mallserver/mall.txt").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address to set the proxy.
        server = MallServer.start(0, DATA);
        Phone.proxy(server.getAddress().getPort());
    }

    @After
    public void quit() {
        Phone.stop();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void eventsListShowsDetailsAndBookmarksToInbox() {
        Phone.startRegistered();
        Phone.select("Events");
        Phone.waitFor("Events");
        assertEquals("[Christmas Carnival, New Year Countdown, Kids Art Workshop]", Phone.entries().toString());
        Phone.select("New Year Countdown");
        Phone.waitFor("Description");
        assertEquals("New Year Countdown\n\nDescription: Live band and fireworks on the rooftop from 9pm.\n\nDuration: 31/12/2026 to 01/01/2027\n\n", Phone.text());
        // Bookmarking gives an Info alert, and the item then shows up in the inbox reached from
        // the main menu.
        Phone.command("Bookmark");
        Phone.waitFor("Info!");
        assertEquals("Item Bookmark!", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Description");
        Phone.command("Back");
        Phone.waitFor("Events");
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        Phone.select("Inbox");
        Phone.waitFor("Inbox");
        assertEquals("[New Year Countdown]", Phone.entries().toString());
    }

    @Test
    public void promotionDetailsComeFromTheServerAndBookmark() {
        Phone.startRegistered();
        Phone.select("Promotions");
        Phone.waitFor("Promotion");
        assertEquals("[Year End Sale, Borders Book Fair]", Phone.entries().toString());
        Phone.select("Borders Book Fair");
        Phone.waitFor("Description");
        assertTrue(Phone.text().indexOf("20% off all children's books") > 0);
        Phone.command("Bookmark");
        Phone.waitFor("Info!");
        assertEquals("Item Bookmark!", Phone.text());
    }

    @Test
    public void couponRedeemsOnceThenGivesTheServersReason() {
        Phone.startRegistered();
        Phone.select("E-Coupon");
        Phone.waitFor("Coupon");
        assertEquals("[Starbuck RM5 Off, Golden Screen Cinema 2 for 1]", Phone.entries().toString());
        Phone.select("Starbuck RM5 Off");
        Phone.waitFor("Description");
        // The first redeem succeeds.
        Phone.command("Redeem");
        Phone.waitFor("Info!");
        assertEquals("Coupon Redeem!", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Coupon");
        Phone.select("Starbuck RM5 Off");
        Phone.waitFor("Description");
        // A second redeem of the same coupon shows the server's refusal instead of the success
        // text. The inbox still lists the coupon once.
        Phone.command("Redeem");
        Phone.waitFor("Info!");
        assertEquals("You have already redeemed this coupon.", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Coupon");
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        Phone.select("Inbox");
        Phone.waitFor("Inbox");
        assertEquals("[Starbuck RM5 Off]", Phone.entries().toString());
    }

    @Test
    public void inboxKeepsItemsAfterARestartAndDeletes() {
        // Only file-backed stores survive a stop, so they are cleared first. The restart then has
        // to read the bookmark back from the files.
        Phone.deleteRecordStores();
        Phone.start("file");
        Phone.register("Ann", "010190");
        Phone.command("OK");
        Phone.waitFor("Main Menu");
        Phone.select("Events");
        Phone.waitFor("Events");
        Phone.select("Kids Art Workshop");
        Phone.waitFor("Description");
        Phone.command("Bookmark");
        Phone.waitFor("Info!");
        Phone.stop();
        // The restart goes to the main menu without registering, because the registered flag was
        // kept in the files.
        Phone.start("file");
        Phone.waitFor("Main Menu");
        Phone.select("Inbox");
        Phone.waitFor("Inbox");
        assertEquals("[Kids Art Workshop]", Phone.entries().toString());
        Phone.select("Kids Art Workshop");
        Phone.waitFor("Description");
        assertTrue(Phone.text().indexOf("Paint your own lantern") > 0);
        // Delete removes the item and returns to an inbox with no entries.
        Phone.command("Delete");
        Phone.waitFor("Inbox");
        assertEquals(0, Phone.entries().size());
    }

    @Test
    public void feedbackNeedsBothFieldsThenTheServerKeepsIt() throws IOException {
        Phone.startRegistered();
        Phone.select("Feedback");
        Phone.waitFor("FeedBack");
        // One field is left empty, so the app must refuse before anything is sent.
        Phone.field(1, "Parking");
        Phone.command("Send");
        Phone.waitFor("Info!");
        assertEquals("Please do not leave the field empty!", Phone.text());
        Phone.command("Back");
        Phone.waitFor("FeedBack");
        Phone.field(1, "Parking");
        Phone.field(2, "More bays near the cinema, please.");
        Phone.command("Send");
        Phone.waitFor("Info!");
        assertEquals("Your feedback have been submitted. Thank you.", Phone.text());
        // The server has appended a line to feedback.txt. Only how the line starts and ends is
        // checked, so the middle fields are left open.
        String kept = new String(Files.readAllBytes(new File(DATA.getParentFile(), "feedback.txt").toPath()), "UTF-8");
        assertTrue(kept, kept.startsWith("tropicana|") && kept.endsWith("|Parking|More bays near the cinema, please.\n"));
    }

    @Test
    public void updateShowsTheServersTextAndDownloadsOnlyWhenNewer() throws IOException {
        Phone.startRegistered();
        Phone.select("Update");
        Phone.waitFor("Update Midlet");
        assertTrue(Phone.text().startsWith("Version 1.0.1 is out"));
        Phone.command("Download");
        Phone.waitForOutput("URL: http://www.mallapp.example/mymall/app.jad");
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        // With an older version in the data, the next Update reports the installed version as the
        // latest and offers only Back.
        data("version|1.0|Old\n");
        Phone.select("Update");
        Phone.waitFor("Update Midlet");
        assertEquals("Your version 1.0.0 is the latest.", Phone.text());
        assertEquals("[Back]", Phone.commands().toString());
    }

    @Test
    public void emptyListsAndWithdrawnItemsGiveTheServersMessage() throws IOException {
        Phone.startRegistered();
        Phone.select("Promotions");
        Phone.waitFor("Promotion");
        // The data is replaced after the list was shown. Opening a listed promotion now gives the
        // withdrawn-item message, and Events gives the no-events message.
        data("event|elsewhere|Other mall|x|1|2\n");
        Phone.select("Year End Sale");
        Phone.waitFor("Info!");
        assertEquals("This item is no longer available.", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Promotion");
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        Phone.select("Events");
        Phone.waitFor("Info!");
        assertEquals("There are no events at the moment.", Phone.text());
    }

    @Test
    public void noServerAlertsAndOkEndsTheApp() throws IOException {
        Phone.startRegistered();
        // A port is bound and then closed at once, so nothing listens on it when the app connects.
        ServerSocket closed = new ServerSocket(0);
        Phone.proxy(closed.getLocalPort());
        closed.close();
        Phone.select("Events");
        Phone.waitFor("Connection Error");
        assertTrue(Phone.text().startsWith("Unable to reach the server: "));
        // OK on the connection error alert goes to page 2 and ends the app.
        Phone.command("OK");
        Phone.waitForPage(2);
        Phone.waitForOutput("notifyDestroyed");
    }

    @Test
    public void silentServerCanBeCancelledAfterThirtySeconds() throws IOException {
        Phone.startRegistered();
        // The socket stays open but never answers, so the request waits on page 22.
        ServerSocket silent = new ServerSocket(0);
        Phone.proxy(silent.getLocalPort());
        try {
            Phone.select("Events");
            Phone.waitForPage(22);
            // An early key 3 does not cancel the request: page 22 is still shown.
            Phone.key('3');
            Phone.waitForPage(22);
            // spinnerTick rises once per RepaintTask tick while on page 22. At 12 ticks a second,
            // a count above 360 means about thirty seconds have passed.
            while (Phone.canvasInt("spinnerTick") <= 360) {
                Phone.sleep(500);
            }
            // After that wait, key 3 cancels the request and returns to the main menu.
            Phone.key('3');
            Phone.waitFor("Main Menu");
        } finally {
            // The socket is closed in finally, so the port is freed even when a wait fails.
            silent.close();
        }
    }

    /** Gives the server's data file that text. */
    private static void data(String text) throws IOException {
        // The data file is truncated and rewritten to hold only this text.
        FileOutputStream out = new FileOutputStream(DATA);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
