/*
 * JUnit tests that run MainMidlet in the headless emulator through Phone. They check screen
 * titles, list entries, form text, canvas fields read by reflection, and printed output. Most
 * tests start from an already registered app with in-memory stores and walk the menus by title and
 * entry text, the way a user would. The @After method stops the app after each test, and the
 * private helpers at the end chain the search, shop lookup and route steps that several tests
 * share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * What the app does without its server, each used through the app in the headless emulator.
 */
public class AppTest {
    /**
     * Runs after every test, whether it passed or failed, so a running MIDlet does not carry over
     * into the next test.
     */
    @After
    public void quit() {
        Phone.stop();
    }

    @Test
    public void startShowsSplashThenRegistrationThenMainMenuOnceRegistered() {
        // Only file-backed stores outlive a stop, so old files are removed first to make the first
        // start unregistered.
        Phone.deleteRecordStores();
        Phone.start("file");
        Phone.waitForPage(0);
        Phone.register("Ann", "010190");
        Phone.stop();
        // The second start reads the registered flag back from the files, so after the splash on
        // page 0 it goes to the main menu instead of the form.
        Phone.start("file");
        Phone.waitForPage(0);
        Phone.waitFor("Main Menu");
    }

    @Test
    public void registerRefusesBadInputThenSendsSmsToMall() {
        // The first screen waited for is the registration form, so the app must come up
        // unregistered here.
        Phone.start("memory");
        Phone.waitFor("Register");
        // The name is left empty and only the date is set, which must bring the error screen,
        // whose OK returns to the form.
        Phone.field(2, "010190");
        Phone.command("Register");
        Phone.waitFor("Error input!");
        Phone.command("OK");
        Phone.waitFor("Register");
        // Next a name is given with a four-digit date, which must also be refused.
        Phone.field(1, "Ann Lee");
        Phone.field(2, "0101");
        Phone.command("Register");
        Phone.waitFor("Error input!");
        Phone.command("OK");
        Phone.register("Ann Lee", "010190");
        // The SMS goes to the mall's number on the application port, and its text is the fields
        // joined by ":-:". The check stops before the key because the key is random.
        Phone.waitForOutput("SMS to +60100000000:16010: REG:-:Ann Lee:-:010190:-:Male:-:");
        Phone.command("OK");
        Phone.waitFor("Main Menu");
    }

    @Test
    public void directoryWalksCategoriesToShopDescription() {
        Phone.startRegistered();
        Phone.select("Directory");
        Phone.waitFor("Choose A Category");
        // All twelve categories, in menu order.
        assertEquals("[Hypermarket, Fashion, Food & Beverage, Books & Music, Electronics, Services, Toys & Hobbies, Entertainment, Health & Beauty, Jewellery, Home & Living, Convenience]", Phone.entries().toString());
        Phone.select("Food & Beverage");
        Phone.waitForEntries("[Cafe, Restaurant, Local]");
        Phone.select("Restaurant");
        Phone.waitForEntries("[Japanese, Western]");
        // Back goes up one level, and choosing the same entry again must rebuild the identical
        // list.
        Phone.command("Back");
        Phone.waitForEntries("[Cafe, Restaurant, Local]");
        Phone.select("Restaurant");
        Phone.waitForEntries("[Japanese, Western]");
        Phone.select("Japanese");
        Phone.waitFor("Shop List");
        assertEquals("[Sushi Tei, Akemi Uchi]", Phone.entries().toString());
        Phone.select("Sushi Tei");
        Phone.waitFor("Shop Description");
        assertEquals("Sushi Tei\n\nLocation: G-40\n\nProduct: Sushi, sashimi, bento\n\nContact Number: 0377001040 EXT 2\n", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Shop List");
        Phone.command("Back");
        Phone.waitForEntries("[Japanese, Western]");
        // Two Backs from the subcategory list climb past the category's own list to the top level.
        Phone.command("Back");
        Phone.command("Back");
        Phone.waitForEntries("[Hypermarket, Fashion, Food & Beverage, Books & Music, Electronics, Services, Toys & Hobbies, Entertainment, Health & Beauty, Jewellery, Home & Living, Convenience]");
        Phone.select("Services");
        Phone.waitFor("Shop List");
        // A category with no shops still shows a list, holding one placeholder entry.
        assertEquals("[No stores found]", Phone.entries().toString());
        Phone.command("Back");
        Phone.waitFor("Choose A Category");
        Phone.select("Convenience");
        // Choosing this category shows a list with a single entry.
        Phone.waitForEntries("[7-11]");
    }

    @Test
    public void searchFindsByNameAndByProduct() {
        Phone.startRegistered();
        Phone.select("Directory");
        Phone.waitFor("Choose A Category");
        Phone.command("Search");
        Phone.waitFor("Search");
        // An empty field and then a word that matches nothing each end the form's text with a
        // message, without leaving the search form.
        Phone.command("Search");
        assertTrue(Phone.text().endsWith("Please do not leave search field empty"));
        Phone.field(0, "zzz");
        Phone.command("Search");
        assertTrue(Phone.text().endsWith("No Match Found"));
        // An upper-case word that appears only in the product text still finds both shops, so
        // matching ignores case and covers products as well as names.
        search("BENTO");
        assertEquals("[Sushi Tei, Akemi Uchi]", Phone.entries().toString());
        Phone.command("Back");
        Phone.waitFor("Search");
        // A lower-case part of a name matches that name.
        search("kenny");
        assertEquals("[Kenny Rogers]", Phone.entries().toString());
        Phone.command("Description");
        Phone.waitFor("Shop Description");
        // Back from a description opened with the Description command returns to the shop list.
        // The list then offers only Description and Back.
        Phone.command("Back");
        Phone.waitFor("Shop List");
        assertEquals("[Description, Back]", Phone.commands().toString());
        Phone.command("Description");
        Phone.waitFor("Shop Description");
        assertTrue(Phone.text().startsWith("Kenny Rogers\n\nLocation: G-45"));
    }

    @Test
    public void goMapShowsShopOnItsFloorWithKeysAndTaps() {
        Phone.startRegistered();
        openShop("Borders");
        Phone.command("Go Map");
        Phone.waitForPage(6);
        assertEquals("First Floor : Borders", Phone.canvasField("title"));
        assertEquals(Boolean.TRUE, Phone.canvasField("hasTarget"));
        assertEquals(245, Phone.canvasInt("targetX"));
        // Key 1 sets zoomNum to 2. Two presses of 3 then bring the zoom to 1 over 2.
        Phone.key('1');
        assertEquals(2, Phone.canvasInt("zoomNum"));
        Phone.key('3');
        Phone.key('3');
        assertEquals(1, Phone.canvasInt("zoomNum"));
        assertEquals(2, Phone.canvasInt("zoomDen"));
        // Key 6 lowers offsetX, and key 4 must restore the exact value, so the two pan steps are
        // equal and opposite.
        int x = Phone.canvasInt("offsetX");
        Phone.key('6');
        assertTrue(Phone.canvasInt("offsetX") < x);
        Phone.key('4');
        assertEquals(x, Phone.canvasInt("offsetX"));
        // Taps on the same row act as buttons. The tap at x 5 sets zoomDen to 1, the tap at x 170
        // sets it back to 2, and the tap at x 88 leaves the map for the shop's description.
        Phone.tap(5, 215);
        assertEquals(1, Phone.canvasInt("zoomDen"));
        Phone.tap(170, 215);
        assertEquals(2, Phone.canvasInt("zoomDen"));
        Phone.tap(88, 215);
        Phone.waitFor("Shop Description");
        Phone.command("Go Map");
        Phone.waitForPage(6);
        // Key 0 leaves the map and returns to the description it came from.
        Phone.key('0');
        Phone.waitFor("Shop Description");
    }

    @Test
    public void mapFloorComesFromTheUnitAndAWideTitleRuns() {
        Phone.startRegistered();
        openShop("Carrefour");
        Phone.command("Go Map");
        Phone.waitForPage(6);
        assertEquals("Lower Ground Floor : Carrefour", Phone.canvasField("title"));
        // The floor index comes from the shop's unit: here it is 1, the same index that the floor
        // plan test expects for its first entry.
        assertEquals(1, Phone.canvasInt("targetFloor"));
        Phone.key('0');
        Phone.waitFor("Shop Description");
        Phone.command("Back");
        Phone.waitFor("Shop List");
        Phone.command("Back");
        Phone.waitFor("Search");
        search("mynt");
        Phone.select("mynt Family Concept Store");
        Phone.waitFor("Shop Description");
        Phone.command("Go Map");
        Phone.waitForPage(6);
        String title = "Ground Floor : mynt Family Concept Store";
        // A title wider than the screen is held twice with six spaces between the copies, so the
        // scroll can wrap around without a gap.
        assertEquals(title + "      " + title, Phone.canvasField("title"));
        // Two readings 300 ms apart need only differ, since RepaintTask advances labelScroll and
        // wraps it modulo one lap.
        int scroll = Phone.canvasInt("labelScroll");
        Phone.sleep(300);
        assertTrue(Phone.canvasInt("labelScroll") != scroll);
    }

    @Test
    public void takeMeThereRoutesOnTheSameFloorOrSaysWhichWay() {
        Phone.startRegistered();
        openShop("Borders");
        // Starting from a shop on the target's floor opens the route on page 40, with the user's
        // floor and x taken from that shop.
        Phone.command("Take Me There");
        route("denki");
        Phone.waitForPage(40);
        assertEquals(3, Phone.canvasInt("currentFloor"));
        assertEquals(514, Phone.canvasInt("currentX"));
        Phone.key('0');
        Phone.waitFor("Shop Description");
        Phone.command("Take Me There");
        // Starting from another floor gives no route, only an Info message saying which way to go
        // and how many floors.
        route("starbuck");
        Phone.waitFor("Info!");
        assertEquals("Please go up 1 floor and use this feature again", Phone.text());
        Phone.command("Back");
        Phone.waitForPage(40);
        Phone.key('0');
        Phone.waitFor("Shop Description");
        Phone.command("Take Me There");
        route("toys");
        Phone.waitFor("Info!");
        assertEquals("Please go down 1 floor and use this feature again", Phone.text());
    }

    @Test
    public void floorPlanShowsEachFloor() {
        Phone.startRegistered();
        // The floors are listed in menu order. Each one must map to targetFloor i + 1, and key 0
        // must return to the floor menu for the next pass.
        String[] floors = {"Lower Ground Floor", "Ground Floor", "First Floor", "Second Floor"};
        Phone.select("Floor Plan");
        for (int i = 0; i < floors.length; i++) {
            Phone.waitFor("Floor");
            Phone.select(floors[i]);
            Phone.waitForPage(6);
            assertEquals(floors[i], Phone.canvasField("title"));
            assertEquals(i + 1, Phone.canvasInt("targetFloor"));
            Phone.key('0');
        }
        Phone.waitFor("Floor");
    }

    @Test
    public void mallInfoFindMallAndShopAskThePhoneToOpenUrls() {
        Phone.startRegistered();
        Phone.select("Mall Info");
        Phone.waitFor("Mall Info");
        // Each command is checked by the URL the emulator prints when the app asks the platform to
        // open it. Mall Location is only pressed, and nothing is checked for it.
        Phone.command("Call");
        Phone.waitForOutput("URL: tel:+60300000000");
        Phone.command("Website");
        Phone.waitForOutput("URL: http://www.riversideplaza.example");
        Phone.command("Mall Location");
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        Phone.select("Find Mall");
        Phone.waitForOutput("URL: http://maps.google.com.my/maps?ie=UTF8&ll=3.129953,101.629221&spn=0.012641,0.017381&z=16");
        openShop("Borders");
        Phone.command("Call");
        // The trailing newline ensures this number is the whole URL and not the start of a longer
        // one.
        Phone.waitForOutput("URL: tel:0377001110\n");
        Phone.command("More Info");
        Phone.waitForOutput("URL: http://www.mallapp.example/shops/borders");
    }

    @Test
    public void inviteFriendsNeedsANumberThenTextsIt() {
        Phone.startRegistered();
        Phone.select("Invite Friends");
        Phone.waitFor("Enter phone number to invite");
        // Send with an empty box brings the Info alert, and its Back leads to the main menu, not
        // to the box.
        Phone.command("Send");
        Phone.waitFor("Info!");
        assertEquals("Please enter a phone number to send!", Phone.text());
        Phone.command("Back");
        Phone.waitFor("Main Menu");
        Phone.select("Invite Friends");
        Phone.waitFor("Enter phone number to invite");
        ((javax.microedition.lcdui.TextBox) Phone.current()).setString("0123456789");
        Phone.command("Send");
        Phone.waitForOutput("SMS to 0123456789: Visit get.mallapp.example on your mobile browser to download MyMall for all phone types");
        Phone.waitFor("Main Menu");
    }

    @Test
    public void inboxOpensEmptyWithoutDelete() {
        Phone.startRegistered();
        Phone.select("Inbox");
        Phone.waitFor("Inbox");
        // The empty inbox lists nothing and offers no Delete command.
        assertEquals(0, Phone.entries().size());
        assertEquals("[Select, Back]", Phone.commands().toString());
        Phone.command("Back");
        Phone.waitFor("Main Menu");
    }

    @Test
    public void quitShowsCoverThenEndsTheApp() {
        Phone.startRegistered();
        Phone.select("Quit");
        // Quit shows page 2 first. The printed notifyDestroyed then shows that the MIDlet ended
        // itself.
        Phone.waitForPage(2);
        Phone.waitForOutput("notifyDestroyed");
    }

    /** Searches the shops for those words, up to the list of what matched. */
    private static void search(String words) {
        // This expects the search form to be shown, with its words field at index 0.
        Phone.field(0, words);
        Phone.command("Search");
        Phone.waitFor("Shop List");
    }

    /** Opens a shop's description through the search. */
    private static void openShop(String name) {
        // The shop is reached through the directory's search rather than the category lists. The
        // name must be the exact text of a result entry.
        Phone.waitFor("Main Menu");
        Phone.select("Directory");
        Phone.waitFor("Choose A Category");
        Phone.command("Search");
        Phone.waitFor("Search");
        search(name);
        Phone.select(name);
        Phone.waitFor("Shop Description");
    }

    /** Chooses where the user stands, through the search of Take Me There, and asks for the route. */
    private static void route(String where) {
        Phone.waitFor("Search");
        search(where);
        // The search reached from Take Me There offers Route in place of Description.
        assertEquals("[Route, Back]", Phone.commands().toString());
        Phone.command("Route");
    }
}
