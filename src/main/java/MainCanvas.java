/*
 * Drives every screen of a shop directory application. It is a canvas that paints the splash,
 * loading and floor-map views, and it also builds the forms and lists it puts on the midlet's
 * display. gotoPage is the single navigation step: it builds the screen for a numeric page id and
 * stores that id in page, which paint, the key and pointer handlers and handleCommand all branch
 * on. Shop and category data come from bundled text resources read once in the constructor.
 * Events, promotions, coupons and setting changes arrive as ':-:' separated text in handleResponse
 * after page 22 starts a request thread for pendingRequest. Map drawing shares offsetX, offsetY,
 * zoomNum and zoomDen, which the input handlers change and then clamp against the size chosen by
 * updateMapSize.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Canvas that is also the hub for all other screens. It holds every List, Form and Command it
 * creates, so handleCommand can identify both the screen in use, through page, and the command
 * pressed, by object identity.
 */
final class MainCanvas extends Canvas {
    MainMidlet midlet;
    /**
     * Backing store for the settings vector. getSetting and setSetting reload from it whenever
     * fewer than 20 entries are held, and setSetting writes the whole vector back after each
     * single change.
     */
    private KeyValueStore settingStore = new KeyValueStore("setting", null);
    /**
     * Holds the inbox entries. They are loaded into bookmarks in the constructor and saved in full
     * again whenever an entry is bookmarked, redeemed, pushed by a PM response or deleted.
     */
    private KeyValueStore inboxStore = new KeyValueStore("inbox", null);
    /**
     * Used only by the invite flow, which sets its text and then calls send with the number typed
     * into inviteBox.
     */
    SmsSender sms = new SmsSender("16010");
    ServerConfig config = new ServerConfig();
    protected Timer timer;
    /**
     * Body of the page 17 info form. Callers set it just before gotoPage(17), and most of them
     * also set returnPage so that Back on that form knows where to go.
     */
    private static String infoMessage = "";
    /**
     * Header text of the map view. When it is wider than the screen, the callers store it twice
     * with spaces between the copies, so that shifting it left by labelScroll shows a continuous
     * running line instead of a gap.
     */
    static String title = "";
    /**
     * Request text for the next visit to page 22. It is built as a tag followed by ':-:' separated
     * setting values, and gotoPage(22) starts a RequestThread only while this is non-empty.
     */
    static String pendingRequest = "";
    /**
     * Message from the last UM response, shown as the body of the page 8 update form.
     */
    private static String updateText = "";
    static String alertBody = "";
    static String alertTitle = "";
    /**
     * Record currently shown on a detail page, without its response tag. The bookmark command and
     * a successful ERC response append exactly this text to the inbox.
     */
    private static String bookmarkItem = "";
    private static String shopName = "";
    /**
     * couponCode and couponId keep fields 2 and 1 of the coupon chosen on page 7. The later redeem
     * request repeats them after selectedFields has been replaced by the EDC response.
     */
    private static String couponCode = "";
    private static String couponId = "";
    /**
     * Drawn in the corner of the splash screen and sent with the UM update check, so the server
     * can compare it.
     */
    private static String version = "1.0.0";

    private static Image coverImage, pinImage;
    /**
     * iconImageSmall and iconImageLarge are horizontal strips of square map icons whose side
     * equals the image height; drawIconAt cuts one square out by index. The large strip is used
     * only at zoom 2/1.
     */
    private static Image iconImageSmall, iconImageLarge, loadingImage, updateIcon, inviteIcon, inboxIcon, directoryIcon, ecouponIcon, eventIcon, promoIcon, mallLocatorIcon, mallInfoIcon, exitIcon, floorplanIcon, feedbackIcon, startIcon;
    /**
     * shops is a flat list with five entries per shop: name, location code, product text, 'x,y'
     * map coordinates and contact number, and every lookup steps through it in fives. categories
     * holds one ':-:' separated path per line, and the shops on line i occupy the indices from
     * categoryOffsets[i] up to categoryOffsets[i+1].
     */
    private Vector selectedCategories = new Vector(), categoryNames = new Vector(), categories = new Vector(), shops = new Vector();
    /**
     * searchResults repeats the five-field shop layout for matches of the last search. settings is
     * the 20-slot vector read through getSetting.
     */
    private Vector coupons = new Vector(), settings = new Vector(), searchResults = new Vector();
    /**
     * shopDetail holds the five fields of the shop picked from a list, indexed 0 to 4 as in shops.
     * events, promotions and bookmarks hold response records whose text before the first ':-:' is
     * the list label.
     */
    private Vector shopDetail = new Vector(), events = new Vector(), promotions = new Vector(), bookmarks = new Vector();
    /**
     * page is the id last passed to gotoPage; case 2 sets it early, before its thread starts.
     * spinnerTick drives the loading animation and, once it is above 360, allows cancelling pages
     * 22 and 26.
     */
    int page, spinnerTick, screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Pixels by which an over-wide map title is shifted left; paint draws it at x = 20 -
     * labelScroll.
     */
    int labelScroll = 0;
    /**
     * offsetX and offsetY are pan offsets in unscaled map units, clamped to zero or below.
     * targetX, targetY and targetFloor locate the destination shop. currentX, currentY and
     * currentFloor locate a route's starting shop, and -1 means no start was chosen. returnPage is
     * where Back on the info page, or leaving the map, goes next.
     */
    private int categoryIndex = 0, offsetX = 0, offsetY = 0, returnPage, targetX, targetY, currentX = -1, currentY = -1, targetFloor = 0;
    /**
     * The drawing scale is zoomNum/zoomDen, which the zoom keys keep at 2/1, 1/1, 1/2 or 1/3.
     * mapWidth and mapHeight are the matching pan limits from updateMapSize; the default values
     * are the ones used at 1/1.
     */
    private int zoomNum = 1, zoomDen = 1, mapWidth = 795, mapWidthDefault = 795, mapHeight = 325, mapHeightDefault = 325;
    /**
     * Depth in the category tree shown by page 9. It stays equal to selectedCategories.size(): the
     * two rise and fall together and are reset to zero together on page 1.
     */
    private int categoryLevel = 0;
    private int currentFloor = -1;
    /**
     * One slot per category line plus an end marker. It is sized in the constructor before
     * readPipeFields runs, because that method writes into it while reading the shop file.
     */
    private static int[] categoryOffsets;

    /**
     * The ':-:' fields of the record on detail pages 23, 24, 30 and 32: title, description, then
     * the start and end of the duration. Index 3 is read only when index 2 is non-empty.
     */
    private String[] selectedFields;
    boolean initialState = true;
    /**
     * True only when the destination shop has coordinates. It gates drawing the pin, and it keeps
     * the offsets set by the target when the map opens instead of resetting them to zero.
     */
    private boolean hasTarget = false;
    boolean showPin = true;
    /**
     * Set only by a UM response whose flag is "1", and cleared before each new update check. It
     * decides whether page 8 offers Download.
     */
    private boolean updateRequired = false;
    boolean fullCanvas = false;
    /**
     * One ticker object shared by every list that sets it, so the scrolling text appears on each
     * of them.
     */
    private Ticker ticker = new Ticker("www.mallapp.example     www.mallapp.example     www.mallapp.example");
    Form registerForm;
    private Form searchForm, shopForm, updateForm, detailForm, feedbackForm, mallInfoForm;
    private List mainMenu, categoryList, shopList, eventList, promoList, couponList, directoryList, floorList, inboxList;
    private List mallService, mallAmenities;
    private TextBox inviteBox;
    private Command selectCommand, quitCommand, backCommand, searchCommand, descriptionCommand, sendCommand, cancelCommand, registerCommand, okCommand, searchCategoryCommand, mapCommand, checkUpdateCommand, callCommand, downloadCommand, deleteCommand, websiteCommand, mallLocationCommand, moreInfoCommand, bookmarkCommand, redeemCommand, mallServiceCommand, mallAmenitiesCommand, mallTransportCommand, mallInfoCommand, takeMeThereCommand, routeCommand;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Seeded from the current time so that randomString gives different output on each run.
     */
    private static Random random = new Random(new Date().getTime());

    /**
     * Sizes the canvas, loads the bundled category and shop resources and the images, creates
     * every Command and starts the repaint timer. The Commands must exist before any gotoPage
     * call, because pages attach them by reference and handleCommand compares them by identity.
     */
    public MainCanvas(MainMidlet midlet) {
        this.midlet = midlet; //Assign the midlet object

        //Check for MIDP 2.0 or newer profile. If true, then set fullScreenMode
        if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0 || System.getProperty("microedition.profiles").indexOf("2.1", 0) >= 0 || System.getProperty("microedition.profiles").indexOf("3.0", 0) >= 0) {
            setFullScreenMode(true);
        }
        // Both sizes start at 0, so these lines always take the current canvas size here; paint
        // refreshes them again whenever the size differs.
        if (screenHeight == 0) {
            screenHeight = getHeight();
        }
        if (screenWidth == 0) {
            screenWidth = getWidth();
        }
        //retrieve the categories and shops
        String site = "tropicana";
        categories.removeAllElements();
        shops.removeAllElements();
        if (site.equals("tropicana")) {
            categories = readLines("/tropicanacategory.txt");
            // Categories must be read first: categoryOffsets needs one slot per category line plus
            // an end marker, and readPipeFields fills it while reading the shop file. For example,
            // 12 category lines give 13 slots.
            categoryOffsets = new int[categories.size() + 1];
            shops = readPipeFields("/tropicanashop.txt");
        }

        // Picks the largest cover that fits: at least 240x300, then at least 176x220, otherwise
        // the 128 image. A 176x208 screen gets the 128 image, because its height is below 220 even
        // though its width qualifies.
        if (screenWidth >= 240 && screenHeight >= 300) {
            coverImage = loadImage("cover240");
        } else if (screenWidth >= 176 && screenHeight >= 220) {
            coverImage = loadImage("cover176");
        } else {
            coverImage = loadImage("cover128");
        }
        pinImage = loadImage("pin02");
        startIcon = loadImage("start");
        iconImageSmall = loadImage("allicon15");
        iconImageLarge = loadImage("allicon30");
        loadingImage = loadImage("Loading");
        inboxIcon = loadImage("inbox");
        directoryIcon = loadImage("directory");
        ecouponIcon = loadImage("ecoupon");
        eventIcon = loadImage("event");
        promoIcon = loadImage("promo");
        mallLocatorIcon = loadImage("malllocator");
        mallInfoIcon = loadImage("mallinfo");
        exitIcon = loadImage("exit");
        floorplanIcon = loadImage("floorplan");
        feedbackIcon = loadImage("feedback");
        loadImage("bowling");
        updateIcon = loadImage("update");
        inviteIcon = loadImage("invite");
        // The inbox is restored from storage once here. After that, bookmarks in memory is the
        // working copy, and each change saves it back.
        bookmarks = inboxStore.load();
        selectCommand = new Command("Select", Command.ITEM, 0);
        quitCommand = new Command("Quit", Command.EXIT, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        searchCommand = new Command("Search", Command.ITEM, 0);
        searchCategoryCommand = new Command("Search", Command.ITEM, 0);
        descriptionCommand = new Command("Description", Command.ITEM, 0);
        sendCommand = new Command("Send", Command.ITEM, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        registerCommand = new Command("Register", Command.ITEM, 0);
        okCommand = new Command("OK", Command.ITEM, 0);
        mapCommand = new Command("Go Map", Command.ITEM, 0);
        checkUpdateCommand = new Command("Check Update", Command.ITEM, 0);
        callCommand = new Command("Call", Command.ITEM, 0);
        downloadCommand = new Command("Download", Command.ITEM, 0);
        deleteCommand = new Command("Delete", Command.ITEM, 0);
        websiteCommand = new Command("Website", Command.ITEM, 0);
        mallLocationCommand = new Command("Mall Location", Command.ITEM, 0);
        moreInfoCommand = new Command("More Info", Command.ITEM, 0);
        bookmarkCommand = new Command("Bookmark", Command.ITEM, 0);
        redeemCommand = new Command("Redeem", Command.ITEM, 0);
        mallServiceCommand = new Command("Mall Service", Command.ITEM, 0);
        mallAmenitiesCommand = new Command("Mall Amenities", Command.ITEM, 0);
        mallTransportCommand = new Command("Mall Transport", Command.ITEM, 0);
        mallInfoCommand = new Command("Mall Info", Command.ITEM, 0);
        takeMeThereCommand = new Command("Take Me There", Command.ITEM, 0);
        routeCommand = new Command("Route", Command.ITEM, 0);

        //initialize timer which controls refresh rate for timed tasks
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RepaintTask(this), 0, (1000/12)); //12 fps
        }
    }

    /**
     * Main draw function.
     * @param g Graphics Device.
     */
    public final void paint(Graphics g) {
        // The size is read again on every frame, then the screen is cleared to near-white before
        // the page-specific drawing. Pages not listed in the switch show only this blank
        // background, because their content is on a Form or List rather than on the canvas.
        if (screenHeight != this.getHeight()) {
            screenHeight = this.getHeight();
        }
        if (screenWidth != this.getWidth()) {
            screenWidth = this.getWidth();
        }
        //Default paint method
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(250, 250, 250);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (page) {
            // Pages 0 and 2 draw the same splash: a black screen with the cover centred and the
            // version string in white at the top left. The cover is skipped if its image failed to
            // load.
            case 0:
                //splash screen
                g.setColor(0,0,0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (coverImage != null) {
                    g.drawImage(coverImage, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
                }
                g.setColor(250, 250, 250);
                g.drawString(version, 1, 1, Graphics.TOP|Graphics.LEFT);
                break;
            case 2:
                g.setColor(0,0,0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (coverImage != null) {
                    g.drawImage(coverImage, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
                }
                g.setColor(250, 250, 250);
                g.drawString(version, 1, 1, Graphics.TOP|Graphics.LEFT);
                break;
            // Pages 6 and 40 are both map views. Once a route start is known (currentFloor above
            // -1) its floor is drawn, otherwise the destination or browsed floor. A floor value
            // outside 1 to 4 leaves the map area empty.
            case 6:
            case 40:
                g.setColor(247, 247, 247);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);

                if (currentFloor > -1 ) {
                    if (currentFloor == 1) {
                        drawLowerGroundFloor(g);
                    } else if (currentFloor == 2) {
                        drawGroundFloor(g);
                    } else if (currentFloor == 3) {
                        drawFirstFloor(g);
                    } else if (currentFloor == 4) {
                        drawSecondFloor(g);
                    }
                } else {
                    if (targetFloor == 1) {
                        drawLowerGroundFloor(g);
                    } else if (targetFloor == 2) {
                        drawGroundFloor(g);
                    } else if (targetFloor == 3) {
                        drawFirstFloor(g);
                    } else if (targetFloor == 4) {
                        drawSecondFloor(g);
                    }
                }

                // The clip is reset because drawIconAt narrows it while drawing icons. The black
                // band is one pixel taller than the white band painted over it, which leaves a
                // rule under the title. Map y values add font.getHeight()+2 so that the plan
                // starts below this band.
                g.setClip(0,0,screenWidth,screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, font.getHeight()+3);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, font.getHeight()+2);
                g.setColor(0);
                // A title that fits is centred. A wider one, which the setters already stored
                // twice, is drawn from x = 20 - labelScroll so that it can scroll.
                if (font.stringWidth(title)<screenWidth) {
                    g.drawString(title, screenWidth/2, 1, Graphics.TOP|Graphics.HCENTER);
                }else {
                    g.drawString(title, 20-labelScroll, 1, Graphics.TOP|Graphics.LEFT);
                }

                if (hasTarget) {
                    if (showPin) {
                        // The pin is shown on its own floor, or whenever no start floor is set.
                        // The start icon needs both start coordinates and a start floor, so a
                        // start shop without coordinates shows no start marker.
                        if (targetFloor == currentFloor || currentFloor == -1) {
                            // Same transform as the room helpers. For a target at (300,100) with
                            // offsets (-250,-50) at zoom 1/1, the pin lands at x 50 and at y 50
                            // plus the header height. BOTTOM anchoring puts the pin's tip on that
                            // point.
                            g.drawImage(pinImage, ((targetX + offsetX) * zoomNum / zoomDen), ((targetY + offsetY) * zoomNum / zoomDen) + font.getHeight()+2, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (currentX > -1 && currentY > -1 && currentFloor > -1) {
                            g.drawImage(startIcon, ((currentX + offsetX) * zoomNum / zoomDen), ((currentY + offsetY) * zoomNum / zoomDen) + font.getHeight()+2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }

                //map bottom details
                g.setColor(0);
                // Footer hints match keyPressed: 1 zooms in, 3 zooms out, and 0, like any key that
                // is neither a zoom nor a direction, leaves the map. pointerPressed maps taps on
                // these three thirds of the footer to the same actions.
                g.fillRect(0, getHeight() - font.getHeight() - 3, screenWidth, font.getHeight() + 3);
                g.setColor(0xffffff);
                g.fillRect(0, getHeight() - font.getHeight() - 2, screenWidth, font.getHeight() + 2);
                g.setColor(0);
                g.drawString("1:IN", 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString("0:EXIT", getWidth() / 2, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("3:OUT", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                break;
            // Pages 22 and 26 are waiting screens shown while a request or registration thread
            // runs.
            case 22:
            case 26:
                g.setColor(247, 247, 247);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (loadingImage != null) {
                    g.setFont(font);
                    g.setColor(0,0,0);
                    g.drawString("REQUESTING", screenWidth/2 - font.stringWidth("REQUESTING")/2, screenHeight/2-20, Graphics.BOTTOM|Graphics.LEFT);
                    // The 20x20 clip window starts at the screen centre, so only that square of
                    // the loading image shows through it.
                    g.setClip(screenWidth / 2-10, screenHeight / 2, 20, 20);
                    // (spinnerTick / 2) % 4 counts 0,0,1,1,2,2,3,3 and then repeats, so each step
                    // lasts two ticks and shifts the image up 20 pixels behind the fixed window.
                    // At tick 5 the step is 2, so the image centre sits at screenHeight/2 - 40 +
                    // 40, which is the screen centre.
                    g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2 - ((spinnerTick / 2) % 4) * 20+40, Graphics.VCENTER | Graphics.HCENTER);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The hint appears at the same threshold that keyPressed checks before it accepts
                // cancel or exit, so the label shows only once the key actually works.
                if (spinnerTick > 360 && page == 22) {
                    g.drawString("3:Cancel", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                } else if (spinnerTick > 360 && page == 26) {
                    g.drawString("3:Exit", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }
    }

    /**
     * Paints the first-floor plan in map units. Every shape uses the transform (coordinate +
     * offset) * zoomNum / zoomDen, plus the header height on y. Shapes are drawn in order, and
     * later shapes paint over earlier ones, so small rooms listed after a large room keep their
     * outlines visible. The colour 13421772 is 0xCCCCCC, a light grey.
     */
    private void drawFirstFloor(Graphics g) {
        fillRoom(g, 9, 117, 22, 157, 13421772);

        //triangular room
        int triX1 = (44 + offsetX) * zoomNum / zoomDen;
        // Right-angled triangle with vertices at map (44,93), (22,116) and (44,116). It is
        // outlined with three drawLine calls because MIDP Graphics has fillTriangle but no outline
        // counterpart.
        int triY1 = (93 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int triX2 = (22 + offsetX) * zoomNum / zoomDen;
        int triY2 = (116 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int triX3 = (44 + offsetX) * zoomNum / zoomDen;
        int triY3 = (116 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        g.setColor(13421772);
        g.fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);
        g.setColor(0x999999);
        g.drawLine(triX1, triY1, triX2, triY2);
        g.drawLine(triX2, triY2, triX3, triY3);
        g.drawLine(triX3, triY3, triX1, triY1);

        fillRoom(g, 44, 93, 139, 123, 13421772);

        //two blocks joined by a corridor
        int leftX = (70 + offsetX) * zoomNum / zoomDen;
        int leftTop = (27 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int leftRight = (110 + offsetX) * zoomNum / zoomDen;
        int blockBottom = (98 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int rightX = (132 + offsetX) * zoomNum / zoomDen;
        int rightTop = (14 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int rightRight = (157 + offsetX) * zoomNum / zoomDen;
        int corridorTop = (53 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        g.setColor(13421772);
        // The two blocks share the bottom edge blockBottom. The left block spans x 70 to 110 from
        // y 27, and the right block spans 132 to 157 from y 14, each with a black border.
        g.fillRect(leftX, leftTop, leftRight - leftX, blockBottom - leftTop);
        g.setColor(0);
        g.drawRect(leftX, leftTop, leftRight - leftX, blockBottom - leftTop);
        g.setColor(13421772);
        g.fillRect(rightX, rightTop, rightRight - rightX, blockBottom - rightTop);
        g.setColor(0);
        g.drawRect(rightX, rightTop, rightRight - rightX, blockBottom - rightTop);
        g.setColor(13421772);
        // The width is rightX - leftRight + 1 so that the fill covers both x = leftRight and x =
        // rightX. This paints over the two vertical border segments inside the corridor height, so
        // the blocks read as one shape; the corridor's top and bottom edges are then drawn as
        // lines.
        g.fillRect(leftRight, corridorTop, rightX - leftRight + 1, blockBottom - corridorTop);
        g.setColor(0);
        g.drawLine(leftRight, corridorTop, rightX, corridorTop);
        g.drawLine(leftRight, blockBottom, rightX, blockBottom);

        fillRoom(g,77, 123, 139, 160,13421772);
        fillRoom(g,160, 98, 188, 128,13421772);
        fillRoom(g,157, 14, 188, 74,13421772);
        fillRoom(g,188, 14, 215, 74,13421772);
        fillRoom(g,215, 14, 243, 74,13421772);
        fillRoom(g,243, 14, 272, 74,13421772);
        fillRoom(g,272, 52, 289, 74,13421772);
        fillRoom(g,311, 14, 355, 74,13421772);
        fillRoom(g,298, 52, 327, 74,13421772);
        fillRoom(g,355, 14, 383, 74,13421772);
        fillRoom(g,383, 14, 412, 74,13421772);
        fillRoom(g,412, 14, 440, 74,13421772);
        fillRoom(g,440, 14, 470, 74,13421772);
        fillRoom(g,313, 85, 328, 113,13421772);
        fillRoom(g,478, 52, 496, 74,13421772);
        fillRoom(g,496, 14, 524, 74,13421772);
        fillRoom(g,524, 14, 552, 74,13421772);
        fillRoom(g,552, 14, 582, 74,13421772);
        fillRoom(g,582, 14, 610, 74,13421772);
        fillRoom(g,610, 14, 636, 74,13421772);
        fillRoom(g,636, 14, 666, 74,13421772);
        fillRoom(g,675, 52, 694, 74,13421772);
        fillRoom(g,694, 14, 722, 74,13421772);
        fillRoom(g,722, 14, 760, 100,13421772);
        // fillAngledRoomRight takes its first x as the right edge. Here the upper part spans x 740
        // to 760 down to y 205, and the lower part widens to x 685 to 760 from y 205 to 255.
        fillAngledRoomRight(g,760,100,740,205,685,255,13421772);
        fillRoom(g,424, 86, 453, 113,13421772);
        fillRoom(g,675, 86, 694, 113,13421772);
        fillRoom(g,16, 179, 101, 242,13421772);
        fillRoom(g,101, 179, 145, 242,13421772);
        fillRoom(g,145, 179, 187, 225,13421772);
        fillAngledRoom(g,184,155,329,202,242,235,13421772);
        fillRoom(g,242, 126, 257, 155,13421772);
        fillRoom(g,257, 126, 272, 155,13421772);
        fillRoom(g,272, 126, 285, 155,13421772);
        fillRoom(g,285, 126, 299, 155,13421772);
        fillRoom(g,299, 126, 314, 155,13421772);
        fillRoom(g,314, 126, 329, 155,13421772);
        // Mirrored L shape: the top part spans x 439 to 580 from y 126 to 202, and the full-height
        // part spans x 510 to 580 down to y 235. The row of narrow rooms after it overdraws its
        // top edge.
        fillAngledRoomLeft(g,580,126,439,202,510,235,13421772);
        fillRoom(g,439, 126, 454, 155,13421772);
        fillRoom(g,454, 126, 468, 155,13421772);
        fillRoom(g,468, 126, 482, 155,13421772);
        fillRoom(g,482, 126, 496, 155,13421772);
        fillRoom(g,496, 126, 510, 155,13421772);
        fillRoom(g,510, 126, 524, 155,13421772);
        fillRoom(g,524, 126, 538, 155,13421772);
        fillRoom(g,538, 126, 552, 155,13421772);
        fillRoom(g,552, 126, 566, 155,13421772);
        fillRoom(g,566, 126, 580, 155,13421772);
        // Large room 580..636 x 126..255 is painted first, so the smaller rooms at 580..594 and
        // 594..610 drawn next sit on top of it with their own borders.
        fillRoom(g,580, 126, 636, 255,13421772);
        fillRoom(g,580, 126, 594, 155,13421772);
        fillRoom(g,594, 126, 610, 155,13421772);
        fillRoom(g,636, 126, 684, 255,13421772);
        fillRoom(g,678, 126, 710, 157,13421772);
        fillRoom(g,318, 211, 356, 240,13421772);
        fillRoom(g,356, 211, 384, 240,13421772);
        fillRoom(g,384, 211, 412, 240,13421772);
        fillRoom(g,412, 211, 446, 240,13421772);

        // The last argument is the icon's index in the strip; this plan uses indices 1 and 4.
        drawIconAt(g, 172, 144, 1);
        drawIconAt(g, 285, 94, 1);
        drawIconAt(g, 475, 94, 1);
        drawIconAt(g, 650, 94, 1);
        drawIconAt(g, 383, 185, 1);
        drawIconAt(g, 275, 220, 4);
        drawIconAt(g, 700, 180, 4);

        //labels only at normal zoom
        if (zoomDen == 1) {
            drawLabel(g, "Penang", 125, 190, 2, 255);
            drawLabel(g, "Village", 125, 200, 2, 255);
            drawLabel(g, "Borders", 245, 178, 2, 255);
            drawLabel(g, "Gintell", 336, 225, 2, 255);
            drawLabel(g, "Best Denki", 514, 180, 2, 255);
            drawLabel(g, "Otak-", 258, 30, 2, 255);
            drawLabel(g, "Otak", 258, 40, 2, 255);
            drawLabel(g, "Akemi", 660, 160, 2, 255);
            drawLabel(g, "Uchi", 660, 170, 2, 255);
            drawLabel(g, "JERRY", 330, 25, 2, 255);
            drawLabel(g, "PULCINE", 335, 35, 2, 255);
        }
    }

    /**
     * Ground-floor plan using the same helpers and transform as the first floor. Draw order again
     * decides which outlines stay visible, for example the room at 480..590 x 144..258 before the
     * rooms inside it.
     */
    private void drawGroundFloor(Graphics g) {
        fillRoom(g,20, 90, 60, 106,13421772);
        fillRoom(g,20, 106, 44, 120,13421772);
        // fillHalfRoom here gives an upper block 65..103 x 35..65 and a lower block from x 65 to
        // 120 between y 65 and 95.
        fillHalfRoom(g,65, 35, 103, 65, 120, 95,13421772);
        fillRoom(g,120, 35, 176, 95,13421772);
        fillRoom(g,176, 35, 205, 95,13421772);
        fillRoom(g,205, 35, 232, 95,13421772);
        fillRoom(g,232, 35, 260, 95,13421772);
        fillRoom(g,260, 70, 277, 95,13421772);
        fillRoom(g,286, 66, 314, 95,13421772);
        fillRoom(g,314, 35, 357, 95,13421772);
        fillRoom(g,314, 64, 334, 95,13421772);
        fillRoom(g,380, 35, 440, 95,13421772);
        fillRoom(g,397, 64, 424, 95,13421772);
        fillRoom(g,424, 64, 453, 95,13421772);
        fillRoom(g,461, 73, 478, 95,13421772);
        fillRoom(g,478, 40, 507, 95,13421772);
        fillRoom(g,507, 40, 534, 95,13421772);
        fillRoom(g,534, 40, 562, 95,13421772);
        fillRoom(g,562, 40, 589, 95,13421772);
        fillRoom(g,589, 53, 627, 95,13421772);
        fillRoom(g,640, 35, 653, 65,13421772);
        fillHalfRoom(g,643, 73, 660, 78, 671, 95,13421772);
        fillRoom(g,671, 35, 699, 95,13421772);
        fillRoom(g,699, 35, 739, 120,13421772);
        fillAngledRoomLeft(g,750, 120, 699, 147, 717, 176,13421772);
        fillRoom(g,70, 114, 123, 144,13421772);
        fillRoom(g,70, 144, 123, 177,13421772);
        fillAngledRoomLeft(g,149, 177, 66, 220, 107, 260,13421772);
        fillRoom(g,149, 189, 175, 257,13421772);
        fillAngledRoom(g,175, 189, 317, 214, 205, 257,13421772);
        fillRoom(g,233, 144, 260, 189,13421772);
        fillRoom(g,260, 144, 288, 189,13421772);
        fillRoom(g,288, 144, 317, 189,13421772);
        fillRoom(g,315, 223, 342, 257,13421772);
        fillRoom(g,342, 223, 370, 257,13421772);
        fillRoom(g,370, 223, 398, 257,13421772);
        fillRoom(g,398, 223, 431, 257,13421772);
        fillAngledRoomLeft(g,480, 144, 422, 214, 455, 257,13421772);
        fillRoom(g,452, 144, 480, 192,13421772);
        fillRoom(g,480, 144, 590, 258,13421772);
        fillRoom(g,480, 144, 508, 203,13421772);
        fillRoom(g,508, 144, 535, 175,13421772);
        fillRoom(g,535, 144, 547, 175,13421772);
        fillRoom(g,590, 144, 644, 258,13421772);
        fillAngledRoom(g,644, 144, 690, 204, 670, 258,13421772);

        drawIconAt(g, 155, 154, 1);
        drawIconAt(g, 365, 198, 1);
        drawIconAt(g, 652, 113, 1);
        drawIconAt(g, 258, 230, 4);
        drawIconAt(g, 720, 195, 4);
        drawIconAt(g, 755, 40, 4);

        //labels only at normal zoom
        if (zoomDen == 1) {
            drawLabel(g, "7-11", 32, 109, 2, 255);
            drawLabel(g, "Room 18", 105, 193, 2, 255);
            drawLabel(g, "mynt Family Concept Store", 245, 195, 2, 255);
            drawLabel(g, "Esprit", 335, 45, 2, 255);
            drawLabel(g, "Starbuck", 415, 45, 2, 255);
            drawLabel(g, "Poh", 605, 65, 2, 255);
            drawLabel(g, "Kong", 610, 75, 2, 255);
            drawLabel(g, "Sushi", 670, 175, 2, 255);
            drawLabel(g, "Tei", 670, 185, 2, 255);
            drawLabel(g, "Kenny", 725, 125, 2, 255);
            drawLabel(g, "Rogers", 725, 135, 2, 255);
            drawLabel(g, "Nichii", 540, 225, 2, 255);
            drawLabel(g, "San", 150, 45, 2, 255);
            drawLabel(g, "Francisco", 150, 55, 2, 255);
            drawLabel(g, "Steak", 150, 65, 2, 255);
            drawLabel(g, "House", 150, 75, 2, 255);
        }
    }

    /**
     * Lower-ground plan. The large fillAngledRoomLeft call spans from x 673 leftwards: the top
     * part reaches x 143 down to y 217, and the full-height part runs from x 235 down to y 270.
     * The small rooms drawn after it stay visible on top.
     */
    private void drawLowerGroundFloor(Graphics g) {
        fillRoom(g,12, 29, 58, 91,13421772);
        fillRoom(g,58, 69, 78, 91,13421772);
        fillRoom(g,85, 77, 100, 91,13421772);
        fillRoom(g,100, 77, 113, 91,13421772);
        fillAngledRoom(g,113, 53, 142, 77, 125, 91,13421772);
        fillRoom(g,142, 53, 158, 66,13421772);
        fillRoom(g,158, 53, 178, 66,13421772);
        fillRoom(g,178, 53, 199, 66,13421772);
        fillRoom(g,199, 47, 213, 66,13421772);
        fillRoom(g,213, 41, 227, 66,13421772);
        fillAngledRoom(g,227, 30, 253, 41, 238, 61,13421772);
        fillRoom(g,253, 30, 282, 41,13421772);
        fillRoom(g,282, 30, 296, 41,13421772);
        fillRoom(g,296, 30, 313, 41,13421772);
        fillRoom(g,389, 30, 409, 41,13421772);
        fillRoom(g,409, 30, 422, 41,13421772);
        fillRoom(g,422, 30, 436, 41,13421772);
        fillRoom(g,436, 19, 450, 41,13421772);
        fillRoom(g,450, 5, 478, 41,13421772);
        fillRoom(g,478, 18, 492, 41,13421772);
        fillRoom(g,492, 18, 506, 41,13421772);
        fillRoom(g,506, 18, 520, 41,13421772);
        fillRoom(g,520, 18, 534, 41,13421772);
        fillRoom(g,534, 25, 548, 41,13421772);
        fillRoom(g,548, 25, 561, 41,13421772);
        fillRoom(g,561, 23, 576, 41,13421772);
        fillRoom(g,576, 18, 589, 41,13421772);
        fillAngledRoomRight(g,603, 38, 595, 48, 589, 59,13421772);
        fillAngledRoomRight(g,30, 108, 20, 117, 12, 156,13421772);
        fillRoom(g,30, 108, 58, 156,13421772);
        fillRoom(g,58, 108, 75, 156,13421772);
        fillRoom(g,75, 108, 88, 128,13421772);
        fillRoom(g,75, 128, 88, 142,13421772);
        fillRoom(g,75, 142, 88, 156,13421772);
        fillRoom(g,58, 156, 88, 170,13421772);
        fillRoom(g,61, 170, 88, 184,13421772);
        fillRoom(g,63, 184, 88, 201,13421772);
        fillAngledRoomLeft(g,673, 85, 143, 217, 235, 270,13421772);
        fillRoom(g,113, 109, 143, 125,13421772);
        fillRoom(g,113, 125, 143, 142,13421772);
        fillRoom(g,113, 142, 143, 156,13421772);
        fillRoom(g,113, 156, 143, 172,13421772);
        fillRoom(g,477, 57, 491, 85,13421772);
        fillRoom(g,491, 57, 507, 85,13421772);

        drawIconAt(g, 127, 185, 1);
        drawIconAt(g, 518, 69, 1);
        drawIconAt(g, 607, 67, 1);
        drawIconAt(g, 85, 38, 4);

        //labels only at normal zoom
        if (zoomDen == 1) {
            drawLabel(g, "Kitchen", 35, 40, 2, 255);
            drawLabel(g, "Shop", 35, 50, 2, 255);
            drawLabel(g, "Carrefour", 390, 145, 2, 255);
            drawLabel(g, "POS", 45, 120, 2, 255);
            drawLabel(g, "Focus", 128, 55, 2, 255);
            drawLabel(g, "Point", 128, 65, 2, 255);
            drawLabel(g, "Caring", 463, 15, 2, 255);
        }
    }

    /**
     * Second-floor plan. It adds one round room, drawn with fillArc in two passes.
     */
    private void drawSecondFloor(Graphics g) {
        fillAngledRoomRight(g,198, 24, 167, 60, 111, 115,13421772);
        fillRoom(g,198, 24, 227, 88,13421772);
        fillRoom(g,227, 24, 258, 88,13421772);
        fillHalfRoom(g,258, 24, 282, 35, 289, 88,13421772);
        fillRoom(g,289, 65, 307, 88,13421772);
        fillRoom(g,335, 28, 378, 88,13421772);
        fillRoom(g,316, 69, 348, 88,13421772);
        fillRoom(g,378, 28, 393, 88,13421772);
        fillRoom(g,393, 28, 414, 88,13421772);
        fillRoom(g,414, 28, 438, 88,13421772);
        fillAngledRoom(g,438, 28, 485, 75, 468, 88,13421772);
        fillAngledRoomRight(g,499, 65, 485, 75, 468, 88,13421772);
        fillRoom(g,508, 65, 528, 88,13421772);
        fillRoom(g,528, 39, 557, 88,13421772);
        fillRoom(g,557, 39, 587, 88,13421772);
        fillRoom(g,587, 39, 617, 88,13421772);
        fillRoom(g,617, 28, 767, 296,13421772);
        fillHalfRoom(g,111, 115, 198, 175, 227, 234,13421772);
        fillRoom(g,198, 144, 227, 175,13421772);
        fillAngledRoom(g,227, 144, 271, 205, 258, 234,13421772);
        fillRoom(g,271, 144, 317, 205,13421772);
        fillRoom(g,317, 144, 349, 175,13421772);
        fillRoom(g,317, 175, 349, 191,13421772);
        fillRoom(g,317, 191, 349, 205,13421772);
        fillAngledRoomLeft(g,349, 205, 258, 226, 317, 255,13421772);
        fillRoom(g,378, 192, 438, 206,13421772);
        fillRoom(g,358, 234, 393, 265,13421772);
        fillRoom(g,393, 234, 408, 265,13421772);
        fillRoom(g,408, 234, 423, 265,13421772);
        fillRoom(g,423, 234, 438, 265,13421772);
        fillRoom(g,438, 234, 457, 265,13421772);
        fillRoom(g,466, 144, 497, 174,13421772);
        fillRoom(g,466, 174, 497, 190,13421772);
        fillRoom(g,466, 190, 497, 205,13421772);
        fillRoom(g,497, 144, 513, 174,13421772);
        fillRoom(g,497, 174, 513, 205,13421772);
        fillRoom(g,513, 144, 527, 174,13421772);
        fillRoom(g,513, 174, 527, 205,13421772);
        fillRoom(g,527, 144, 557, 174,13421772);
        fillRoom(g,527, 174, 541, 205,13421772);
        fillRoom(g,541, 174, 557, 205,13421772);
        fillRoom(g,557, 144, 571, 174,13421772);
        fillRoom(g,557, 174, 571, 205,13421772);
        fillRoom(g,466, 225, 495, 255,13421772);
        fillRoom(g,495, 225, 529, 261,13421772);
        fillRoom(g,529, 225, 617, 285,13421772);

        //round room with a black outline
        int circleX = (440 + offsetX) * zoomNum / zoomDen;
        // fillArc takes the top-left corner of the bounding square. The black disc is covered by a
        // grey disc one pixel inside it on every side, which leaves a one-pixel black ring. The
        // size scales too: 15 at 1/1 and 5 at 1/3.
        int circleY = (111 + offsetY) * zoomNum / zoomDen + font.getHeight() + 2;
        int circleSize = 15 * zoomNum / zoomDen;
        g.setColor(0);
        g.fillArc(circleX, circleY, circleSize, circleSize, 0, 360);
        g.setColor(13421772);
        g.fillArc(circleX + 1, circleY + 1, circleSize - 2, circleSize - 2, 0, 360);

        drawIconAt(g, 298, 113, 1);
        drawIconAt(g, 515, 115, 1);
        drawIconAt(g, 407, 220, 1);
        drawIconAt(g, 290, 240, 4);

        //labels only at normal zoom
        if (zoomDen == 1) {
            drawLabel(g, "Toys 'R' Us", 155, 165, 2, 255);
            drawLabel(g, "Golden Screen Cinema", 685, 150, 2, 255);
            drawLabel(g, "Cobay", 580, 250, 2, 255);
            drawLabel(g, "Beauty", 465, 45, 2, 255);
            drawLabel(g, "Century", 465, 55, 2, 255);
            drawLabel(g, "Monsoon", 358, 40, 2, 255);
            drawLabel(g, "ID", 360, 50, 2, 255);
            drawLabel(g, "Mary", 335, 220, 2, 255);
            drawLabel(g, "Chia", 335, 230, 2, 255);
        }
    }

    //these routines draw specific shapes
    //L-shaped room: upper block, lower block extending to the right
    private void fillHalfRoom(Graphics g, int left, int top, int boundX, int boundY, int right, int bottom, int colour){
        // Upper block from (left,top) to (boundX,boundY); lower block from left to right between
        // boundY and bottom. Only the upper block gets a full rectangle outline. The lower block
        // is edged with lines that skip the shared stretch from left to boundX, so the two blocks
        // read as one L shape. Borders are mid grey (0x999999), not black.
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen+ font.getHeight()+2;
        int midX = (boundX+offsetX) * zoomNum / zoomDen;
        int midY = (boundY+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int rightX = (right+offsetX) * zoomNum / zoomDen;
        int bottomY = (bottom+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int firstWidth = midX-x;
        int firstHeight = midY-y;
        int secondWidth = rightX-x;
        int secondHeight = bottomY-midY;

        g.setColor(colour);
        g.fillRect(x, y, firstWidth, firstHeight);
        g.setColor(0x999999);
        g.drawRect(x, y, firstWidth, firstHeight);
        g.setColor(colour);
        g.fillRect(x, midY, secondWidth, secondHeight);
        g.setColor(0x999999);
        g.drawLine(midX, midY, rightX, midY);
        g.drawLine(rightX, midY, rightX, bottomY);
        g.drawLine(x, bottomY, rightX, bottomY);
        g.drawLine(x, midY, x, bottomY);
    }

    //L-shaped room, both blocks share the same top edge
    private void fillAngledRoom(Graphics g, int left, int top, int mid, int higherMid, int right, int bottom, int colour){
        // The first rectangle (left..mid, top..higherMid) is filled and outlined, then the second
        // (left..right, top..bottom) is filled over it. Where mid lies beyond right, the first
        // outline still shows to the right. The final lines close the second rectangle, but its
        // right edge only from higherMid downward. For (184,155,329,202,242,235) this gives a wide
        // top band with a narrower part hanging down to y 235.
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen+ font.getHeight()+2;
        int midX = (mid+offsetX) * zoomNum / zoomDen;
        int midY = (higherMid+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int rightX = (right+offsetX) * zoomNum / zoomDen;
        int bottomY = (bottom+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int firstWidth = midX-x;
        int firstHeight = midY-y;
        int secondWidth = rightX-x;
        int secondHeight = bottomY-y;

        g.setColor(colour);
        g.fillRect(x, y, firstWidth, firstHeight);
        g.setColor(0);
        g.drawRect(x, y, firstWidth, firstHeight);
        g.setColor(colour);
        g.fillRect(x, y, secondWidth, secondHeight);
        g.setColor(0);

        g.drawLine(x, y, x+secondWidth, y);
        g.drawLine(x, y, x, y+secondHeight);
        g.drawLine(x, y+secondHeight, x+secondWidth, y+secondHeight);
        g.drawLine(x+secondWidth, y+firstHeight, x+secondWidth, y+secondHeight);
    }

    //mirrored version of fillHalfRoom, measured leftwards from the first point
    private void fillAngledRoomRight(Graphics g, int left, int top, int mid, int higherMid, int right, int bottom, int colour){
        // Mirror image of fillHalfRoom: left is the right-hand edge, and mid and right are
        // measured leftwards from it. The upper block spans mid..left and top..higherMid, the
        // lower block spans right..left and higherMid..bottom, and the widths are computed as x -
        // midX and x - rightX so that both stay positive.
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen+ font.getHeight()+2;
        int midX = (mid+offsetX) * zoomNum / zoomDen;
        int midY = (higherMid+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int rightX = (right+offsetX) * zoomNum / zoomDen;
        int bottomY = (bottom+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int firstWidth = x-midX;
        int firstHeight = midY-y;
        int secondWidth = x-rightX;
        int secondHeight = bottomY-midY;

        g.setColor(colour);
        g.fillRect(midX, y, firstWidth, firstHeight);
        g.setColor(0x999999);
        g.drawRect(midX, y, firstWidth, firstHeight);
        g.setColor(colour);
        g.fillRect(rightX, midY, secondWidth, secondHeight);
        g.setColor(0x999999);

        g.drawLine(midX, midY, rightX, midY);
        g.drawLine(rightX, midY, rightX, bottomY);
        g.drawLine(x, bottomY, rightX, bottomY);
        g.drawLine(x, midY, x, bottomY);
    }

    //mirrored version of fillAngledRoom, measured leftwards from the first point
    private final void fillAngledRoomLeft(Graphics g, int left, int top, int mid, int higherMid, int right, int bottom, int colour){
        // Mirror image of fillAngledRoom. The top part spans mid..left and the full-height part
        // spans right..left. The left edge line starts at higherMid, because above that point the
        // first rectangle's outline already forms the edge. For (580,126,439,202,510,235) the
        // shape is 439..580 wide down to y 202, then 510..580 down to y 235.
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen+ font.getHeight()+2;
        int midX = (mid+offsetX) * zoomNum / zoomDen;
        int midY = (higherMid+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int rightX = (right+offsetX) * zoomNum / zoomDen;
        int bottomY = (bottom+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int firstWidth = x-midX;
        int firstHeight = midY-y;
        int secondWidth = x-rightX;
        int secondHeight = bottomY-y;

        g.setColor(colour);
        g.fillRect(midX, y, firstWidth, firstHeight);
        g.setColor(0);
        g.drawRect(midX, y, firstWidth, firstHeight);
        g.setColor(colour);
        g.fillRect(rightX, y, secondWidth, secondHeight);
        g.setColor(0);

        g.drawLine(rightX, y, rightX+secondWidth, y);
        g.drawLine(rightX, midY, rightX, y+secondHeight);
        g.drawLine(rightX, y+secondHeight, rightX+secondWidth, y+secondHeight);
        g.drawLine(rightX+secondWidth, y+firstHeight, rightX+secondWidth, y+secondHeight);
    }

    /**
     * Centres one icon on the converted point. The clip is set to a square as wide as the strip is
     * high, and the strip is shifted left by height * type so that only that icon shows. With a
     * 15-pixel strip and type 4 the image starts 60 pixels further left. Any zoom other than 2/1
     * uses the small strip, and the clip is restored to the full canvas afterwards.
     */
    private final void drawIconAt(Graphics g, int x, int y, int type) {
        int iconX = (x + offsetX) * zoomNum / zoomDen;
        int iconY = (y + offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        if (zoomNum == 1) {
            g.setClip(iconX - iconImageSmall.getHeight()/2, iconY - iconImageSmall.getHeight()/2, iconImageSmall.getHeight(), iconImageSmall.getHeight());
            g.drawImage(iconImageSmall, iconX - iconImageSmall.getHeight()/2 - iconImageSmall.getHeight() * type, iconY-iconImageSmall.getHeight()/2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(iconX - iconImageLarge.getHeight()/2, iconY - iconImageLarge.getHeight()/2, iconImageLarge.getHeight(), iconImageLarge.getHeight());
            g.drawImage(iconImageLarge, iconX - iconImageLarge.getHeight()/2 - iconImageLarge.getHeight() * type, iconY-iconImageLarge.getHeight()/2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Both corners are converted before subtracting, so the size scales with the position. Room
     * 44..139 at offset 0 and zoom 1/3 gives x 14 and a right edge of 46, so the width is 32.
     * drawRect outlines one pixel wider than the fill, which lets neighbouring rooms share border
     * lines.
     */
    private final void fillRoom(Graphics g, int left, int top, int right, int bottom, int colour){
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int rightX = (right+offsetX) * zoomNum / zoomDen;
        int bottomY = (bottom+offsetY) * zoomNum / zoomDen + font.getHeight()+2;
        int width = rightX-x;
        int height = bottomY-y;

        g.setColor(colour);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x, y, width, height);
    }

    /**
     * The text's top centre is placed on the converted point. The font is the same at every zoom,
     * and at 1/2 and 1/3 the floor methods do not call this at all.
     */
    private final void drawLabel(Graphics g, String string, int left, int top, int wrapLength, int colour) {
        g.setFont(font);
        int x = (left+offsetX) * zoomNum / zoomDen;
        int y = (top+offsetY) * zoomNum / zoomDen+ font.getHeight()+2;

        g.setColor(colour);
        g.drawString(string,x,y,Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
    }

    /**
     * Shows the screen for page id, then records id in page and forces a repaint. Inside the
     * switch, page still holds the previous page, which cases 9 and 20/38 test to decide whether
     * to rebuild their lists. Lists and forms created once are reused later; the others are
     * rebuilt on every visit. An id with no case just becomes page and repaints whatever the
     * display already shows.
     */
    public final void gotoPage(int id) {

        System.out.println("GOTOPAGE:"+id);
        switch (id) {
            case 0: //thread
                // The canvas is shown first so that the splash paints while StartupThread runs
                // with this canvas.
                midlet.display.setCurrent(this);
                StartupThread startup = new StartupThread(this);
                startup.start();
                break;
            case 1:
                //main menu
                categoryLevel = 0;
                selectedCategories.removeAllElements();
                if(mainMenu == null){
                    mainMenu = new List("Main Menu", Choice.IMPLICIT);
                    mainMenu.setTicker(ticker);
                    mainMenu.append("Inbox", inboxIcon);
                    mainMenu.append("Directory", directoryIcon);
                    mainMenu.append("Floor Plan", floorplanIcon);
                    mainMenu.append("Events", eventIcon);
                    mainMenu.append("Promotions", promoIcon);
                    mainMenu.append("E-Coupon", ecouponIcon);
                    mainMenu.append("Mall Info", mallInfoIcon);
                    mainMenu.append("Find Mall", mallLocatorIcon);
                    mainMenu.append("Feedback", feedbackIcon);
                    mainMenu.append("Invite Friends", inviteIcon);
                    mainMenu.append("Update", updateIcon);
                    mainMenu.append("Quit", exitIcon);
                    mainMenu.addCommand(selectCommand);
                    mainMenu.addCommand(quitCommand);
                }
                mainMenu.setCommandListener(midlet);
                midlet.display.setCurrent(mainMenu);
                break;
            case 2:
                // page is set and painted before SyncThread starts, so the cover is already on
                // screen while the thread works.
                midlet.display.setCurrent(this);
                this.page = id;
                this.repaint();
                SyncThread sync = new SyncThread(this);
                sync.start();
                break;
            case 4:
                if(shopList == null){
                    shopList = new List("Shop List", Choice.IMPLICIT);
                    shopList.setTicker(ticker);
                    shopList.addCommand(backCommand);
                }
                // The description command is removed, then added back only if the category has
                // shops, so an empty list never offers it. The list object itself is created once
                // and then refilled.
                shopList.removeCommand(descriptionCommand);
                shopList.deleteAll();
                // Walks this category's span of shops five entries at a time, listing names only.
                // If categoryOffsets is {0,10,25}, category 1 lists the names at indices 10, 15
                // and 20.
                for(int i = categoryOffsets[categoryIndex]; i<categoryOffsets[categoryIndex+1]; i+=5){
                    shopList.append(shops.elementAt(i).toString(), null);
                }
                if(shopList.size() > 0){
                    shopList.addCommand(descriptionCommand);
                }else{
                    shopList.append("No stores found", null);
                }
                shopList.setCommandListener(midlet);
                midlet.display.setCurrent(shopList);
                break;
            case 5:
            case 39:
                // A new form on each visit clears both the old query and any messages that
                // searchCommand appended under it.
                searchForm = new Form("Search");
                searchForm.append(new TextField("Search", "", 40, TextField.ANY));
                searchForm.addCommand(searchCommand);
                searchForm.addCommand(backCommand);
                searchForm.setCommandListener(midlet);
                midlet.display.setCurrent(searchForm);
                break;
            case 6:
            case 40:
                // Offsets are reset when there is no target, so browsing a floor starts at the top
                // left. A target keeps the offsets set by the map or route command. The clamps
                // then keep -offset within mapWidth - screenWidth and never above zero. When the
                // map is narrower than the screen the first clamp gives a positive value, and the
                // next check brings it back to 0.
                updateMapSize();

                if (!hasTarget) {
                    offsetY = 0;
                    offsetX = 0;
                }

                if (-offsetX > mapWidth - screenWidth) {
                    offsetX = -(mapWidth - screenWidth);
                }
                if (-offsetY > mapHeight - screenHeight) {
                    offsetY = -(mapHeight - screenHeight);
                }
                if (offsetX > 0) {
                    offsetX = 0;
                }
                if (offsetY > 0) {
                    offsetY = 0;
                }

                midlet.display.setCurrent(this);
                break;
            case 7:
                //coupon list
                couponList = new List("Coupon", Choice.IMPLICIT);
                couponList.setTicker(ticker);
                for(int i = 0; i < coupons.size(); i++){
                    // The label is the text before the first ':-:', so every coupon record must
                    // contain that separator; indexOf returning -1 would make substring throw.
                    couponList.append(coupons.elementAt(i).toString().substring(0, coupons.elementAt(i).toString().indexOf(":-:")), null);
                }
                couponList.addCommand(selectCommand);
                couponList.addCommand(backCommand);
                couponList.setCommandListener(midlet);
                midlet.display.setCurrent(couponList);
                break;
            case 8:
                updateForm = new Form("Update Midlet");
                updateForm.append(updateText);
                // Download is offered only when the last UM response set updateRequired.
                if (updateRequired) {
                    updateForm.addCommand(downloadCommand);
                }
                updateForm.addCommand(backCommand);
                updateForm.setCommandListener(midlet);
                midlet.display.setCurrent(updateForm);
                break;
            case 9:
                if (categoryList == null) {
                    categoryList = new List("Choose A Category", Choice.IMPLICIT);
                    categoryList.setTicker(ticker);
                    categoryList.addCommand(backCommand);
                    categoryList.addCommand(searchCategoryCommand);
                }
                // When coming back from the shop list (previous page 4), the list keeps the names
                // it had. Otherwise it is rebuilt for the current categoryLevel.
                if (page != 4) {

                    categoryList.deleteAll();
                    categoryNames.removeAllElements();
                    System.out.println("Populate:"+categoryLevel);
                    for (int c = 0; c < categories.size(); c++) {
                        //split up categories
                        String[] parts;
                        if(categories.elementAt(c).toString().indexOf(":-:")>-1){
                            parts = split(categories.elementAt(c).toString(), ":-:");
                        }else{
                            parts = new String[1];
                            parts[0] = categories.elementAt(c).toString();
                        }
                        //check if category exists
                        //check for duplicates
                        if(parts.length>categoryLevel){
                            System.out.println("Check exist:"+parts[categoryLevel]);
                        }

                        boolean branch = true, exist = false;
                        // A path belongs to the current branch only if it is deeper than the
                        // chosen prefix and matches every chosen level. With 'Food' chosen,
                        // 'Food:-:Cafe' passes, while 'Fashion' and a bare 'Food' do not.
                        if(parts.length > selectedCategories.size()){
                            branch = true;
                        }else{
                            branch = false;
                        }
                        if(branch){
                            for(int i = 0; i<selectedCategories.size(); i++){
                                if(!parts[i].equals(selectedCategories.elementAt(i).toString())){
                                    branch = false;
                                }
                            }
                        }
                        // Linear duplicate check, so each name appears once even when several
                        // deeper paths share it. 'Food:-:Cafe' and 'Food:-:Cafe:-:Tea' both add
                        // only one 'Cafe' at level 1.
                        if(branch){
                            int linearSearchLoop = 0;
                            while(linearSearchLoop < categoryNames.size()){
                                if(parts[categoryLevel].equals(categoryNames.elementAt(linearSearchLoop).toString())){
                                    exist = true;
                                }
                                linearSearchLoop++;
                            }
                        }
                        if(!exist && branch){
                            categoryNames.addElement(parts[categoryLevel]);
                        }
                    }
                    for (int i = 0; i < categoryNames.size(); i++) {
                        categoryList.append(categoryNames.elementAt(i).toString(), null);
                    }
                }

                categoryList.setCommandListener(midlet);
                midlet.display.setCurrent(categoryList);
                break;
            case 10:
                // The intro text is form item 0, so the name is item 1, the date of birth item 2
                // and gender item 3; registerCommand reads items 1 and 2 by these indices.
                registerForm = new Form("Register");
                registerForm.append("Please register to use the application, the registration is free. A SMS may be charge by your telco to send out this registration SMS");
                registerForm.append(new TextField("Name", "", 40, TextField.ANY));
                registerForm.append(new TextField("D.O.B(DDMMYY)", "", 6, TextField.NUMERIC));
                ChoiceGroup genderGroup = new ChoiceGroup("Gender", Choice.EXCLUSIVE);
                genderGroup.append("Male", null);
                genderGroup.append("Female", null);
                registerForm.append(genderGroup);
                registerForm.addCommand(registerCommand);
                registerForm.addCommand(quitCommand);
                registerForm.setCommandListener(midlet);
                midlet.display.setCurrent(registerForm);
                break;
            case 11:
                Form completeForm = new Form("Registration Complete");
                completeForm.append("Thank you for registering. We hope this application is useful for you.");
                completeForm.addCommand(okCommand);
                completeForm.setCommandListener(midlet);
                midlet.display.setCurrent(completeForm);
                break;
            case 12:
                Form errorForm = new Form("Error input!");
                errorForm.append("Please enter all the field correctly.");
                errorForm.addCommand(okCommand);
                errorForm.setCommandListener(midlet);
                midlet.display.setCurrent(errorForm);
                break;
            case 13:
            case 21:
                shopForm = new Form("Shop Description");
                // Assumes shopDetail was filled by the description command. Fields 0 to 4 are
                // name, location, product, coordinates and contact.
                shopForm.append(shopDetail.elementAt(0).toString() + "\n\n");
                shopForm.append("Location: " + shopDetail.elementAt(1).toString() + "\n\n");
                if (!shopDetail.elementAt(2).toString().equals("")) {
                    shopForm.append("Product: " + shopDetail.elementAt(2).toString() + "\n\n");
                }
                String shopContactString = shopDetail.elementAt(4).toString();
                // An 'E' in the contact marks an extension and is shown as ' EXT ', so '123E45'
                // becomes '123 EXT 45'. The call command dials only the part before the 'E'.
                if(shopContactString.indexOf("E") > -1){
                    shopContactString = shopContactString.substring(0,shopContactString.indexOf("E")) + " EXT " + shopContactString.substring( shopContactString.indexOf("E")+1 , shopContactString.length());
                }
                if (!shopContactString.trim().equals("")) {
                    shopForm.append("Contact Number: " + shopContactString + "\n");
                }
                shopForm.addCommand(moreInfoCommand);
                // The map command is offered only when the shop has coordinates, and the call
                // command only when the contact is not blank.
                if (!shopDetail.elementAt(3).toString().equals("")) {
                    shopForm.addCommand(mapCommand);
                }
                if (!shopContactString.trim().equals("")) {
                    shopForm.addCommand(callCommand);
                }
                shopForm.addCommand(takeMeThereCommand);
                shopForm.addCommand(backCommand);
                shopForm.setCommandListener(midlet);
                midlet.display.setCurrent(shopForm);
                break;
            case 14:
                Form helpForm = new Form("Help!");
                helpForm.append("Search - Search the mall for requested keyword.\nDirectory - Search the mall by category based.\nPromotions - Check the mall for current promotions.\nEvents - Check the mall for current events\nInvite Friends - Invite another friend to use this application\nUpdate - Update Apps\nHelp - Read help on using this application\nQuit - Exit this application\n\n\nMAP KEY\nRight soft key or 0 - Quit map\nKeypad 1 - Zoom In\nKeypad 2 - Zoom Out\n\n");
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(midlet);
                midlet.display.setCurrent(helpForm);
                break;
            case 15:
                eventList = new List("Events", Choice.IMPLICIT);
                eventList.setTicker(ticker);
                for(int i = 0; i < events.size(); i++){
                    eventList.append(events.elementAt(i).toString().substring(0, events.elementAt(i).toString().indexOf(":-:")), null);
                }
                eventList.addCommand(selectCommand);
                eventList.addCommand(backCommand);
                eventList.setCommandListener(midlet);
                midlet.display.setCurrent(eventList);
                break;
            case 16:
                promoList = new List("Promotion", Choice.IMPLICIT);
                promoList.setTicker(ticker);
                for(int i = 0; i < promotions.size(); i++){
                    promoList.append(promotions.elementAt(i).toString().substring(0, promotions.elementAt(i).toString().indexOf(":-:")), null);
                }
                promoList.addCommand(selectCommand);
                promoList.addCommand(backCommand);
                promoList.setCommandListener(midlet);
                midlet.display.setCurrent(promoList);
                break;
            case 17:
                Form infoForm = new Form("Info!");
                infoForm.append(infoMessage);
                infoForm.addCommand(backCommand);
                infoForm.setCommandListener(midlet);
                midlet.display.setCurrent(infoForm);
                break;
            case 18:
                if(directoryList == null){
                    directoryList = new List("Directory", Choice.IMPLICIT);
                    directoryList.setTicker(ticker);
                    directoryList.append("Category", null);
                    directoryList.append("Floor", null);
                    directoryList.addCommand(selectCommand);
                    directoryList.addCommand(backCommand);
                }
                directoryList.setCommandListener(midlet);
                midlet.display.setCurrent(directoryList);
                break;
            case 19:
                if(floorList == null){
                    floorList = new List("Floor", Choice.IMPLICIT);
                    floorList.setTicker(ticker);
                    floorList.append("Lower Ground Floor", null);
                    floorList.append("Ground Floor", null);
                    floorList.append("First Floor", null);
                    floorList.append("Second Floor", null);
                    floorList.addCommand(selectCommand);
                    floorList.addCommand(backCommand);
                }
                floorList.setCommandListener(midlet);
                midlet.display.setCurrent(floorList);
                break;
            case 20:
            case 38:
                // A new list on each visit. Page 20 offers the description, and page 38 offers
                // route, for choosing the start shop after Take Me There.
                shopList = new List("Shop List", Choice.IMPLICIT);
                shopList.setTicker(ticker);

                if(id == 20){
                    shopList.addCommand(descriptionCommand);
                }else{
                    shopList.addCommand(routeCommand);
                }

                shopList.addCommand(backCommand);
                // Names are taken from searchResults five entries at a time, except when the
                // previous page was 6.
                if (page != 6) {
                    shopList.deleteAll();
                    for(int i = 0; i<searchResults.size(); i+=5){
                        shopList.append(searchResults.elementAt(i).toString(), null);
                    }
                }
                shopList.setCommandListener(midlet);
                midlet.display.setCurrent(shopList);
                break;
            case 22:
                midlet.display.setCurrent(this);
                // A RequestThread is started only when there is something to send; otherwise the
                // waiting screen appears with no request running.
                if (!pendingRequest.equals("")) {
                    RequestThread request = new RequestThread(this);
                    request.start();
                }
                break;
            case 23:
            case 24:
            case 30:
            case 32:
                //promo details
                detailForm = new Form("Description");
                // The title is a StringItem label, and the duration line is added only when the
                // start field is non-empty, so a record with an empty third field, such as a
                // pushed PM message, shows just a title and a description.
                detailForm.append(new StringItem(selectedFields[0], ""));
                detailForm.append("\n\nDescription: " + selectedFields[1] + "\n\n");
                if (!selectedFields[2].equals("")) {
                    detailForm.append("Duration: " + selectedFields[2] + " to " + selectedFields[3] + "\n\n");
                }
                // The commands depend on the page: event and promotion details (23, 24) can be
                // bookmarked, coupon details (30) redeemed, and inbox entries (32) deleted.
                if(id == 23){
                    detailForm.addCommand(bookmarkCommand);
                }
                if(id == 24){
                    detailForm.addCommand(bookmarkCommand);
                }
                if(id == 30){
                    detailForm.addCommand(redeemCommand);
                }
                if(id == 32){
                    detailForm.addCommand(deleteCommand);
                }
                detailForm.addCommand(backCommand);
                detailForm.setCommandListener(midlet);
                midlet.display.setCurrent(detailForm);
                break;
            case 25:
                Form alertForm = new Form(alertTitle);
                alertForm.append(alertBody);
                alertForm.addCommand(okCommand);
                alertForm.setCommandListener(midlet);
                midlet.display.setCurrent(alertForm);
                break;
            case 26:
                midlet.display.setCurrent(this);
                // Registration runs on its own thread while this canvas shows the waiting
                // animation, which keyPressed lets the user exit after the tick threshold.
                RegisterThread register = new RegisterThread(this);
                register.start();
                break;
            case 28:
                feedbackForm = new Form("FeedBack");
                feedbackForm.append("Want to see improvements?\nGive us your feedback!");
                feedbackForm.append(new TextField("Title", "", 40, TextField.ANY));
                feedbackForm.append(new TextField("Description", "", 250, TextField.ANY));
                feedbackForm.addCommand(sendCommand);
                feedbackForm.addCommand(backCommand);
                feedbackForm.setCommandListener(midlet);
                midlet.display.setCurrent(feedbackForm);
                break;
            case 29:
                mallInfoForm = new Form("Mall Info");
                mallInfoForm.append("Developed to bring pleasure and enjoyment for you, Riverside Plaza is designed based on the needs and wants of our customers from surrounding areas and beyond. With four individual floors assigned with unique themes, the mall houses many established F&B brands, fashion concept outlets to \u2018family\u2019 stores, entertainment, retail and more.");
                mallInfoForm.append("\nOperating Times:\n10.00 am \u2013 10.00pm, daily");
                mallInfoForm.addCommand(callCommand);
                mallInfoForm.addCommand(websiteCommand);
                mallInfoForm.addCommand(mallLocationCommand);
                mallInfoForm.addCommand(backCommand);
                mallInfoForm.setCommandListener(midlet);
                midlet.display.setCurrent(mallInfoForm);
                break;
            case 31:
                inboxList = new List("Inbox", Choice.IMPLICIT);
                inboxList.setTicker(ticker);
                // The labels use the text before the first ':-:', and Delete is offered only when
                // the inbox has entries.
                for(int i = 0; i < bookmarks.size(); i++){
                    inboxList.append(bookmarks.elementAt(i).toString().substring(0, bookmarks.elementAt(i).toString().indexOf(":-:")), null);
                }
                inboxList.addCommand(selectCommand);
                if(bookmarks.size() > 0){
                    inboxList.addCommand(deleteCommand);
                }
                inboxList.addCommand(backCommand);
                inboxList.setCommandListener(midlet);
                midlet.display.setCurrent(inboxList);
                break;
        }
        // These steps run for every id, including ones that only showed a non-canvas screen.
        // repaint with serviceRepaints flushes any canvas paint right away, and System.gc asks the
        // VM to collect the screens left behind.
        initialState = false;
        this.page = id;

        this.repaint();
        this.serviceRepaints();
        System.gc();
    }

    /**
     * Figure out what is being pressed.
     */
    protected final void keyRepeated(int i) {
        // Held-key panning for the map pages, at twice the keyPressed step: 50 * zoomNum / zoomDen
        // gives 100 units at 2/1, 50 at 1/1, 25 at 1/2 and 16 at 1/3. Soft keys -6 and -7 bypass
        // getGameAction, which MIDP lets throw IllegalArgumentException for codes that are not
        // valid keys.
        int j = 0;
        if (i == -6 || i == -7) {
        } else {
            j = getGameAction(i);
        }

        switch (page) {
            case 6:
            case 40:
                if (j == Canvas.UP) {
                    offsetY = offsetY + (50*zoomNum/zoomDen);
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    this.repaint();
                } else if (j == Canvas.RIGHT) {
                    // Right and down move only when the map is larger than the screen, and they
                    // clamp at the far edge; left and up only clamp at zero.
                    if (mapWidth > screenWidth) {
                        offsetX = offsetX - (50*zoomNum/zoomDen);
                        System.out.println(mapWidth);
                        System.out.println(screenWidth);
                        if (-offsetX > mapWidth - screenWidth) {
                            offsetX = -(mapWidth - screenWidth);
                        }
                        System.out.println(offsetX);
                    }
                    this.repaint();
                } else if (j == Canvas.LEFT) {
                    offsetX = offsetX + (50*zoomNum/zoomDen);
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    this.repaint();
                } else if (j == Canvas.DOWN) {
                    if (mapHeight > screenHeight) {
                        offsetY = offsetY - (50*zoomNum/zoomDen);
                        if (-offsetY > mapHeight - screenHeight) {
                            offsetY = -(mapHeight - screenHeight);
                        }
                    }
                    this.repaint();
                }
                break;
        }
    }

    //keys that zoom out on the map and cancel or exit the waiting screens
    private static boolean isOkKey(int i) {
        // Besides zoom out and cancel, the same set covers the soft key code -7 that
        // pointerPressed sends for taps on the bottom right, and keypad 3 shown as the footer
        // hint.
        return (i == -22 || i == 22 || i == -7 || i == Canvas.KEY_NUM3);
    }

    /**
     * Turns taps into the key codes keyPressed already handles. The bottom tenth of the screen is
     * a soft-key strip split into thirds. The area above it forms a 3x3 grid of pan directions. On
     * a 240x320 screen the strip starts below y 288, the grid rows split at 96 and 192, and the
     * columns at 80 and 160.
     */
    protected final void pointerPressed(int px, int py) {
        if (page == 22 || page == 26) {
            //bottom right: cancel or exit
            if (py > screenHeight - (screenHeight/10) && px > (screenWidth/3)*2) {
                keyPressed(-7);
                return;
            }
        } else if (page == 6 || page == 40) {
            if (py > screenHeight - (screenHeight/10) && px < screenWidth/3) {
                //bottom left: zoom in
                keyPressed(-6);
                return;
            }else if (py > screenHeight - (screenHeight/10) && px > (screenWidth/3)*2) {
                //bottom right: zoom out
                keyPressed(-7);
                return;
            }else if (py > screenHeight - (screenHeight/10)) {
                //bottom middle: exit map
                keyPressed(Canvas.KEY_NUM0);
                return;
            }else if (py < (screenHeight - (screenHeight/10))/3 && px < screenWidth/3) {
                //up and left
                keyPressed(Canvas.KEY_NUM2);
                keyPressed(Canvas.KEY_NUM4);
                return;
            }else if (py < (screenHeight - (screenHeight/10))/3 && px > (screenWidth/3)*2) {
                //up and right
                keyPressed(Canvas.KEY_NUM2);
                keyPressed(Canvas.KEY_NUM6);
                return;

            }else if (py < (screenHeight - (screenHeight/10))/3) {
                //up
                keyPressed(Canvas.KEY_NUM2);
                return;

            }else if (py < ((screenHeight - (screenHeight/10))/3)*2 && px < screenWidth/3) {
                //left
                keyPressed(Canvas.KEY_NUM4);
                return;

            }else if (py < ((screenHeight - (screenHeight/10))/3)*2 && px > (screenWidth/3)*2) {
                //right
                keyPressed(Canvas.KEY_NUM6);
                return;

            } else if (px < screenWidth/3) {
                //left
                keyPressed(Canvas.KEY_NUM4);
            } else if (px > (screenWidth/3)*2) {
                //right
                keyPressed(Canvas.KEY_NUM6);
            }
            //down
            keyPressed(Canvas.KEY_NUM8);
            return;
        }
    }

    /**
     * Figure out what is being pressed.
     */
    protected final void keyPressed(int i) {
        // Single presses. On pages 22 and 26 the keys in isOkKey cancel or exit once spinnerTick
        // passes 360. On the map pages, zoom keys come first, then directions in steps of 25 *
        // zoomNum / zoomDen map units, and any other key leaves the map. Soft keys -6 and -7 skip
        // getGameAction and leave j at 0.
        int j = 0;
        if (i == -6 || i == -7) {
        } else {
            j = getGameAction(i);
        }
        switch (page) {
            case 22:
                if (spinnerTick > 360 && isOkKey(i)) {
                    //cancel
                    gotoPage(1);
                }
                break;
            case 26:
                if (spinnerTick > 360 && isOkKey(i)) {
                    //exit
                    gotoPage(2);
                }
                break;
            case 6:
            case 40:
                if (i == -21 || i == 21 || i == 23 || i == -23 || i == -6 || i == Canvas.KEY_NUM1) {
                    //zoom in
                    if(zoomDen != 1){
                        zoomDen --;
                    }else{
                        if(zoomNum<2){
                            zoomNum++;
                        }
                    }
                    // The new size limits must be in place before clamping, otherwise an offset
                    // that was valid at 2/1 could scroll past the edge of a smaller map.
                    updateMapSize();
                    if (-offsetX > mapWidth - screenWidth) {
                        offsetX = -(mapWidth - screenWidth);
                    }
                    if (-offsetY > mapHeight - screenHeight) {
                        offsetY = -(mapHeight - screenHeight);
                    }
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    this.repaint();
                } else if (isOkKey(i)) {
                    //zoom out
                    if(zoomNum != 1){
                        zoomNum --;
                    }else{
                        if(zoomDen<3){
                            zoomDen++;
                        }
                    }
                    updateMapSize();
                    if (-offsetX > mapWidth - screenWidth) {
                        offsetX = -(mapWidth - screenWidth);
                    }
                    if (-offsetY > mapHeight - screenHeight) {
                        offsetY = -(mapHeight - screenHeight);
                    }
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    this.repaint();
                } else if (j == Canvas.UP) {
                    // The step shrinks with zoom: 50 units at 2/1, 25 at 1/1, 12 at 1/2 and 8 at
                    // 1/3, by integer division.
                    offsetY = offsetY + (25*zoomNum/zoomDen);
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    this.repaint();
                } else if (j == Canvas.RIGHT) {
                    if (mapWidth > screenWidth) {
                        offsetX = offsetX - (25*zoomNum/zoomDen);
                        System.out.println(mapWidth);
                        System.out.println(screenWidth);
                        if (-offsetX > mapWidth - screenWidth) {
                            offsetX = -(mapWidth - screenWidth);
                        }
                        System.out.println(offsetX);
                    }
                    this.repaint();
                } else if (j == Canvas.LEFT) {
                    offsetX = offsetX + (25*zoomNum/zoomDen);
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    this.repaint();
                } else if (j == Canvas.DOWN) {
                    if (mapHeight > screenHeight) {
                        offsetY = offsetY - (25*zoomNum/zoomDen);
                        System.out.println(mapHeight);
                        System.out.println(screenHeight);
                        if (-offsetY > mapHeight - screenHeight) {
                            offsetY = -(mapHeight - screenHeight);
                        }
                    }
                    this.repaint();
                } else {
                    //exit map
                    if(page == 40){
                        currentFloor = -1;
                        gotoPage(13);
                        break;
                    }
                    gotoPage(returnPage);
                }
                break;
        }
    }

    /**
     * Sets the pan limits for the current scale. A pairing not listed keeps the previous values,
     * but the zoom keys only ever produce these four.
     */
    private void updateMapSize(){
        if(zoomDen == 1 && zoomNum == 2){
            mapWidth = 930;
            mapHeight = 500;
        }else if(zoomDen == 1 && zoomNum == 1){
            mapWidth = mapWidthDefault;
            mapHeight = mapHeightDefault;
        }else if(zoomDen == 2 && zoomNum == 1){
            mapWidth = 550;
            mapHeight = 300;
        }else if(zoomDen == 3 && zoomNum == 1){
            mapWidth = 300;
            mapHeight = 200;
        }
    }

    /**
     * Handle all menu operations.
     */
    public final void handleCommand(Command c) {
        // Dispatches by command identity and, for shared commands such as List.SELECT_COMMAND, by
        // the current page. The chain is checked top to bottom, so the first matching branch wins;
        // for example, Send on the feedback page is handled before the general Send used by the
        // invite box. Choosing a shop on page 38 makes it the route's starting point.
        if(((c == this.routeCommand) || (c == List.SELECT_COMMAND))&&(page==38)){//route
            System.out.println("TARGET LOCATION FLOOR:"+targetFloor);
            System.out.println("TARGET LOCATION (X,Y):("+targetX+","+targetY+")");
            int position = 0;
            while(position<shops.size()){
                if(shopList.getString(shopList.getSelectedIndex()).toUpperCase().equals(shops.elementAt(position).toString().toUpperCase())){
                    // 'LG-' must be tested before 'G-', because every 'LG-' code also contains
                    // 'G-' and would otherwise count as ground floor. The floor numbers 1 to 4
                    // match the floor list order and the draw methods in paint.
                    if(shops.elementAt(position+1).toString().indexOf("LG-") > -1){
                        title = "Lower Ground Floor";
                        currentFloor = 1;
                    }
                    else if(shops.elementAt(position+1).toString().indexOf("G-") > -1){
                        title = "Ground Floor";
                        currentFloor = 2;
                    }
                    else if(shops.elementAt(position+1).toString().indexOf("L1-") > -1){
                        title = "First Floor";
                        currentFloor = 3;
                    }
                    else if(shops.elementAt(position+1).toString().indexOf("L2-") > -1){
                        title = "Second Floor";
                        currentFloor = 4;
                    }

                    // Coordinates are stored as 'x,y'. For '120,45', x is the text before the
                    // comma and y the text after it. A shop with an empty field keeps the previous
                    // start coordinates.
                    if(!shops.elementAt(position+3).toString().equals("")){
                        currentX = Integer.parseInt(shops.elementAt(position+3).toString().substring(0,shops.elementAt(position+3).toString().indexOf(",")));
                        currentY = Integer.parseInt(shops.elementAt(position+3).toString().substring(shops.elementAt(position+3).toString().indexOf(",")+1,shops.elementAt(position+3).toString().length()));
                    }
                    shopName = shops.elementAt(position).toString();
                    title+=" : "+shopName;
                    // Doubling the text with spaces between the copies makes the scrolled title
                    // wrap round smoothly. 'Ground Floor : Shop' becomes the same text twice, six
                    // spaces apart.
                    if(font.stringWidth(title)>screenWidth){
                        title += "      "+title;
                    }
                    break;
                }
                position +=5;
            }
            System.out.println("CURRENT LOCATION FLOOR:"+currentFloor);
            System.out.println("CURRENT LOCATION (X,Y):("+currentX+","+currentY+")");

            // A start on another floor cannot be routed. The message gives the number of floors to
            // move, for example 'go down 2 floor' from floor 3 to floor 1, and Back on the info
            // page then opens map page 40 at zoom 1/3.
            if(currentFloor > targetFloor){
                returnPage = 40;
                zoomDen = 3;
                zoomNum = 1;
                infoMessage = "Please go down "+(currentFloor - targetFloor)+" floor and use this feature again";
                gotoPage(17);//info page
            }
            else if(targetFloor > currentFloor){
                returnPage = 40;
                zoomDen = 3;
                zoomNum = 1;
                infoMessage = "Please go up "+(targetFloor - currentFloor)+" floor and use this feature again";
                gotoPage(17);//info page
            }else{
                zoomDen = 3;
                zoomNum = 1;
                gotoPage(40);
            }

        }else if(c == takeMeThereCommand){
            // Records the described shop as the destination and then opens the search form (page
            // 39). The shop found there goes through the route branch above as the starting point.
            String floor = shopDetail.elementAt(1).toString();
            System.out.println(floor);

            if(floor.indexOf("LG-") > -1){
                targetFloor = 1;
                title = "Lower Ground Floor";
            }
            else if(floor.indexOf("G-") > -1){
                targetFloor = 2;
                title = "Ground Floor";
            }
            else if(floor.indexOf("L1-") > -1){
                targetFloor = 3;
                title = "First Floor";
            }
            else if(floor.indexOf("L2-") > -1){
                targetFloor = 4;
                title = "Second Floor";
            }

            if(shopDetail.elementAt(3).equals("")){
                hasTarget = false;
            }else{
                targetX = Integer.parseInt(shopDetail.elementAt(3).toString().substring(0,shopDetail.elementAt(3).toString().indexOf(",")));
                targetY = Integer.parseInt(shopDetail.elementAt(3).toString().substring(shopDetail.elementAt(3).toString().indexOf(",")+1,shopDetail.elementAt(3).toString().length()));
                hasTarget = true;
                // Placing the target 50 map units in from the top and left puts it near the corner
                // at zoom 1/1. Target (300,100) gives offsets (-250,-50), which gotoPage clamps
                // later if they go past the map edge.
                offsetX = -targetX + 50;
                offsetY = -targetY + 50;
                shopName = shopDetail.elementAt(0).toString();
                title+=" : "+shopName;
                if(font.stringWidth(title)>screenWidth){
                    title += "      "+title;
                }
            }

            gotoPage(39);
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 33)){
            //mall service
            mallService.getSelectedIndex();
            gotoPage(34);
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page==36)){
            //mall amenities
            mallAmenities.getSelectedIndex();
            gotoPage(35);
        }else if (c == mallServiceCommand) {
            gotoPage(33);
        }else if (c == mallAmenitiesCommand) {
            gotoPage(36);
        }else if (c == mallInfoCommand) {
            gotoPage(29);
        }else if (c == mallTransportCommand) {
            gotoPage(37);
        }else if (c == sendCommand && page == 28) {
            // Feedback form items are indexed as appended: 0 is the intro text, 1 the title and 2
            // the description. Both fields must be non-blank after trimming, and the two texts are
            // sent joined by '|'.
            if (!((TextField) feedbackForm.get(1)).getString().trim().equals("") && !((TextField) feedbackForm.get(2)).getString().trim().equals("")) {
                String feedbackTitle = ((TextField) feedbackForm.get(1)).getString();
                String description = ((TextField) feedbackForm.get(2)).getString();
                returnPage = 1;
                pendingRequest = "FB:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + feedbackTitle + "|" + description;
                gotoPage(22);
            } else {
                returnPage = page;
                infoMessage = "Please do not leave the field empty!";
                gotoPage(17);
            }
        }else if (c == deleteCommand) {
            // Removes the selected inbox entry, saves the remaining list and rebuilds the inbox,
            // which drops Delete once it is empty.
            if(inboxList.size() > 0){
                bookmarks.removeElementAt(inboxList.getSelectedIndex());
                inboxStore.save(bookmarks);
                gotoPage(31);
            }
        }else if (c == bookmarkCommand) {
            // Stores exactly the record shown on the detail page, then reports success; returnPage
            // makes Back on the info page return to that detail page.
            bookmarks.addElement(bookmarkItem);
            inboxStore.save(bookmarks);
            returnPage = page;
            infoMessage = "Item Bookmark!";
            gotoPage(17);
        }else if (c == redeemCommand) {
            // Repeats the coupon's id and code saved when the coupon was opened; a successful ERC
            // response then files bookmarkItem in the inbox.
            pendingRequest = "ERC:-:" + getSetting(9) + ":-:" + getSetting(4)+ ":-:" + getSetting(6)+ ":-:" + couponId+ ":-:" + couponCode;
            gotoPage(22);
        }else if(c == sendCommand) {
            // Invite: a blank number shows a warning, otherwise a fixed message is sent by SMS to
            // the typed number and the main menu returns.
            if (inviteBox.getString().trim().equals("")) {
                returnPage = page;
                infoMessage = "Please enter a phone number to send!";
                gotoPage(17);
            } else {
                sms.text = "Visit get.mallapp.example on your mobile browser to download MyMall for all phone types";
                sms.send(inviteBox.getString(), 0);
                gotoPage(1);
            }
        } else if (c == okCommand) {
            // OK returns to different places: after an alert, page 2; after registration
            // completes, the main menu; from any other form, such as the input error page, the
            // registration form again.
            if (page == 25) {
                gotoPage(2);
            } else if (page == 11) {
                gotoPage(1);
            } else {
                gotoPage(10);
            }
        } else if (c == cancelCommand) {
            gotoPage(1);
        } else if (c == quitCommand) {
            gotoPage(2);
        } else if (c == registerCommand) {
            // Registration needs a non-empty name and a date of birth of exactly six digits, since
            // the field is numeric with a maximum of 6. Otherwise the error page is shown.
            if ((((TextField) registerForm.get(2)).getString()).length() == 6 && (((TextField) registerForm.get(1)).getString()).length() > 0) {
                gotoPage(26);
            } else {
                gotoPage(12);
            }
        } else if (c == backCommand) {
            // Back follows a fixed parent for each page. In the category tree it climbs one level
            // at a time, and on the info page it follows returnPage.
            if (page == 4){
                gotoPage(9);
            } else if(page == 5 || page == 14 || page == 15 || page == 16 || page == 18 || page == 8 || page == 27 || page == 19 || page == 28 || page == 29|| page == 36|| page == 33|| page == 37 || page == 7 || page == 31){
                gotoPage(1);
            } else if(page == 39){
                gotoPage(13);
            } else if(page == 38){
                gotoPage(39);
            }else if(page == 13){
                gotoPage(4);
            }else if(page == 34){
                gotoPage(33);
            }else if(page == 35){
                gotoPage(36);
            }else if(page == 21){
                gotoPage(20);
            }else if(page == 20){
                gotoPage(5);
            } else if (page == 9) {
                // Popping a level removes the last chosen name, keeping categoryLevel equal to
                // selectedCategories.size(), and rebuilds the list for the parent level.
                if(categoryLevel != 0){
                    categoryLevel--;
                    selectedCategories.removeElementAt(selectedCategories.size()-1);
                    gotoPage(9);
                }else{
                    gotoPage(1);
                }
            } else if(page == 17){
                gotoPage(returnPage);
            } else if(page == 23){
                gotoPage(15);
            } else if(page == 24){
                gotoPage(16);
            } else if(page == 30){
                gotoPage(7);
            }else if(page == 32){
                gotoPage(31);
            }
        }else if (c == searchCommand) {
            // Everything below the search field is deleted first, so only one message from the
            // last search remains on the form.
            while (searchForm.size() > 1) {
                searchForm.delete(1);
            }
            if(((TextField) searchForm.get(0)).getString().toUpperCase().equals("")){
                searchForm.append("Please do not leave search field empty");
            }else{
                boolean matched = false;
                int counter = 0 ;
                searchResults.removeAllElements();
                while(counter<shops.size()){
                    // Case-insensitive substring match on the shop name or its product text,
                    // copying all five fields of each match. Searching 'cafe' matches a name such
                    // as 'Cafe One' as well as any product text that contains 'cafe'.
                    if(shops.elementAt(counter).toString().toUpperCase().indexOf(((TextField) searchForm.get(0)).getString().toUpperCase()) > -1 || shops.elementAt(counter+2).toString().toUpperCase().indexOf(((TextField) searchForm.get(0)).getString().toUpperCase()) > -1){
                        matched = true;
                        searchResults.addElement(shops.elementAt(counter).toString());
                        searchResults.addElement(shops.elementAt(counter+1).toString());
                        searchResults.addElement(shops.elementAt(counter+2).toString());
                        searchResults.addElement(shops.elementAt(counter+3).toString());
                        searchResults.addElement(shops.elementAt(counter+4).toString());
                    }
                    counter+=5;
                }
                // The previous page decides where results go: the plain search (5) leads to
                // descriptions (20), while the search opened by Take Me There (39) leads to route
                // selection (38).
                if(matched){
                    if(page == 5){
                        gotoPage(20);
                    }else{
                        gotoPage(38);
                    }
                }else{
                    searchForm.append("No Match Found");
                }
            }
        } else if(c == mapCommand){
            //map
            String floor = shopDetail.elementAt(1).toString();
            System.out.println(floor);
            if(floor.indexOf("LG-") > -1){
                targetFloor = 1;
                title = "Lower Ground Floor";
            }
            else if(floor.indexOf("G-") > -1){
                targetFloor = 2;
                title = "Ground Floor";
            }
            else if(floor.indexOf("L1-") > -1){
                targetFloor = 3;
                title = "First Floor";
            }
            else if(floor.indexOf("L2-") > -1){
                targetFloor = 4;
                title = "Second Floor";
            }

            if(shopDetail.elementAt(3).equals("")){
                hasTarget = false;
            }else{
                targetX = Integer.parseInt(shopDetail.elementAt(3).toString().substring(0,shopDetail.elementAt(3).toString().indexOf(",")));
                targetY = Integer.parseInt(shopDetail.elementAt(3).toString().substring(shopDetail.elementAt(3).toString().indexOf(",")+1,shopDetail.elementAt(3).toString().length()));
                hasTarget = true;
                offsetX = -targetX + 50;
                offsetY = -targetY + 50;
                shopName = shopDetail.elementAt(0).toString();
                title+=" : "+shopName;
                if(font.stringWidth(title)>screenWidth){
                    title += "      "+title;
                }
            }
            returnPage = page;
            gotoPage(6);
        }else if(c == searchCategoryCommand){
            gotoPage(5);
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 15)){
            if(eventList.size() > 0){
                System.out.println(events.elementAt(eventList.getSelectedIndex()).toString());
                bookmarkItem = events.elementAt(eventList.getSelectedIndex()).toString();
                selectedFields = split(events.elementAt(eventList.getSelectedIndex()).toString(), ":-:");
                gotoPage(23);
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 31)){
            if(inboxList.size() > 0){
                System.out.println(bookmarks.elementAt(inboxList.getSelectedIndex()).toString());
                bookmarkItem = bookmarks.elementAt(inboxList.getSelectedIndex()).toString();
                selectedFields = split(bookmarks.elementAt(inboxList.getSelectedIndex()).toString(), ":-:");
                gotoPage(32);
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 7)){
            if(couponList.size() > 0){
                // Opening a coupon sends an EDC request. Fields 1 and 2 are saved first, because
                // the response replaces selectedFields with the coupon details.
                selectedFields = split(coupons.elementAt(couponList.getSelectedIndex()).toString(), ":-:");
                returnPage = 7;
                couponId = selectedFields[1];
                couponCode = selectedFields[2];
                pendingRequest = "EDC:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6) + ":-:" + selectedFields[1] + ":-:" + selectedFields[2];
                gotoPage(22);
            }

        }else if(c == deleteCommand&&page==15){
            if(eventList.size() > 0){
                events.removeElementAt(eventList.getSelectedIndex());
                gotoPage(15);
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 19)){
            //floor: go straight to the map
            offsetY = 0;
            offsetX = 0;
            hasTarget = false;
            targetFloor = floorList.getSelectedIndex()+1;

            if(targetFloor == 1){
                title = "Lower Ground Floor";
            }else if(targetFloor == 2){
                title = "Ground Floor";
            }else if(targetFloor == 3){
                title = "First Floor";
            }else if(targetFloor == 4){
                title = "Second Floor";
            }
            returnPage = page;
            gotoPage(6);
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 16)){
            if(promoList.size() > 0){
                // Opening a promotion sends a PDU request with fields 1 and 2. The PDU response
                // then shows the details on page 24.
                selectedFields = split(promotions.elementAt(promoList.getSelectedIndex()).toString(), ":-:");
                returnPage = 16;
                pendingRequest = "PDU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6) + ":-:" + selectedFields[1] + ":-:" + selectedFields[2];
                gotoPage(22);
            }
        }else if(c == deleteCommand&&page==16){
            if(promoList.size() > 0){
                promotions.removeElementAt(promoList.getSelectedIndex());
                gotoPage(16);
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 18)){
            if(directoryList.getSelectedIndex() == 0){
                gotoPage(9);//based on category
            }else if(directoryList.getSelectedIndex() == 1){
                gotoPage(19);//based on floor
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 1)){
            // The menu index follows the append order in gotoPage(1).
            if(mainMenu.getSelectedIndex() == 0){
                //inbox
                gotoPage(31);
            }else if(mainMenu.getSelectedIndex() == 1){
                //directory
                gotoPage(9);
            }else if(mainMenu.getSelectedIndex() == 2){
                //floor plan
                gotoPage(19);
            } else if(mainMenu.getSelectedIndex() == 3){
                //events
                returnPage = 15;
                // Each fetch clears all three lists first, so the response fills only the
                // requested one and the check after handleResponse's loop opens that list.
                events.removeAllElements();
                promotions.removeAllElements();
                coupons.removeAllElements();
                pendingRequest = "EU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if(mainMenu.getSelectedIndex() == 4){
                //promotions
                returnPage = 16;
                events.removeAllElements();
                promotions.removeAllElements();
                coupons.removeAllElements();
                pendingRequest = "P2U:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if(mainMenu.getSelectedIndex() == 5){
                //coupons
                returnPage = 7;
                events.removeAllElements();
                promotions.removeAllElements();
                coupons.removeAllElements();
                pendingRequest = "E2C:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if(mainMenu.getSelectedIndex() == 6){
                //mall info
                gotoPage(29);
            } else if(mainMenu.getSelectedIndex() == 7){
                //find mall
                try {
                    // Opens a fixed map web page in the platform browser. On
                    // ConnectionNotFoundException it only logs, and the menu stays on screen.
                    midlet.platformRequest("http://maps.google.com.my/maps?ie=UTF8&ll=3.129953,101.629221&spn=0.012641,0.017381&z=16");
                } catch (ConnectionNotFoundException nfe) {
                    System.out.println("Unable to open google map " + nfe);
                }
            } else if(mainMenu.getSelectedIndex() == 8){
                //feedback
                gotoPage(28);
            } else if(mainMenu.getSelectedIndex() == 9){
                //invite
                if(inviteBox == null){
                    // The TextBox is created once and cleared on later visits. PHONENUMBER limits
                    // input to phone number characters, up to 20 of them.
                    inviteBox = new TextBox("Enter phone number to invite", "", 20, TextField.PHONENUMBER);
                    inviteBox.addCommand(sendCommand);
                    inviteBox.addCommand(cancelCommand);
                }else{
                    inviteBox.setString("");
                }
                inviteBox.setCommandListener(midlet);
                midlet.display.setCurrent(inviteBox);
            }else if(mainMenu.getSelectedIndex() == 10){
                //update check
                updateRequired = false;
                // Update check: the reply is a UM record (handled by showing page 8) or an NU
                // record with a message for page 17.
                pendingRequest = "UM:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + version;
                gotoPage(22);
            }else if(mainMenu.getSelectedIndex() == 11){
                //quit
                gotoPage(2);
            }else if(mainMenu.getSelectedIndex() == 12){
                gotoPage(27);
            }
        }else if(((c == List.SELECT_COMMAND) || (c == selectCommand))&&(page == 9)){
            //category chosen: show its shops or go one level deeper
            boolean found = false;
            String path = "";
            // Rebuilds the chosen path joined by ':-:' and looks for an exact category line. A
            // match is a leaf, so its shops are shown; otherwise the name becomes one more level.
            // With 'Food' chosen and 'Cafe' selected, 'Food:-:Cafe' is searched for.
            String selected = categoryList.getString(categoryList.getSelectedIndex());
            for (int i = 0; i < selectedCategories.size(); i++) {
                if (i == 0) {
                    path = selectedCategories.elementAt(0).toString();
                } else {
                    path = path + ":-:" + selectedCategories.elementAt(i).toString();
                }
            }
            String fullPath;
            if (path.equals("")) {
                fullPath = selected;
            } else {
                fullPath = path + ":-:" + selected;
            }
            for (int i = 0; i < categories.size(); i++) {
                if (categories.elementAt(i).toString().equals(fullPath)) {
                    categoryIndex = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                gotoPage(4);
            } else {
                selectedCategories.addElement(selected);
                categoryLevel++;
                gotoPage(9);
            }
        } else if (((c == descriptionCommand) || (c == List.SELECT_COMMAND)) && (page == 4 || page == 20)) {
            //shop details
            if(!shopList.getString(0).equals("No stores found")){
                int position = 0;
                while(position<shops.size()){
                    if(shopList.getString(shopList.getSelectedIndex()).toUpperCase().equals(shops.elementAt(position).toString().toUpperCase())){
                        shopDetail.removeAllElements();
                        shopDetail.addElement(shops.elementAt(position).toString());
                        shopDetail.addElement(shops.elementAt(position+1).toString());
                        shopDetail.addElement(shops.elementAt(position+2).toString());
                        shopDetail.addElement(shops.elementAt(position+3).toString());
                        shopDetail.addElement(shops.elementAt(position+4).toString());
                        break;
                    }
                    position += 5;
                }
                // Details go to page 13 from a category list or to page 21 from search results,
                // and Back returns each to its own list.
                if(page == 4){
                    gotoPage(13);
                }else{
                    gotoPage(21);
                }

            }
        } else {
            if (c == callCommand && page == 29) {
                //mall info call
                try {
                    midlet.platformRequest("tel:+60300000000");
                } catch (Exception e) {
                    returnPage = page;
                    infoMessage = "Unable to call the mall";
                    gotoPage(17);
                }

            } else if (c == moreInfoCommand) {
                //launch browser
                try {
                    midlet.platformRequest("http://www.mallapp.example/shops/" + stripNonAlphanumeric(shopDetail.elementAt(0).toString()));
                } catch (ConnectionNotFoundException nfe) {
                    System.out.println("Unable to open url " + nfe);
                }
            } else if (c == websiteCommand) {
                try {
                    midlet.platformRequest("http://www.riversideplaza.example");
                } catch (ConnectionNotFoundException nfe) {
                    System.out.println("Unable to open google map " + nfe);
                }
            } else if (c == mallLocationCommand) {
                try {
                    midlet.platformRequest("http://maps.google.com.my/maps?ie=UTF8&ll=3.129953,101.629221&spn=0.012641,0.017381&z=16");
                } catch (ConnectionNotFoundException nfe) {
                    System.out.println("Unable to open google map " + nfe);
                }
            } else if (c == callCommand) {
                String telephone = shopDetail.elementAt(4).toString();
                if (!telephone.equals("")) {
                    try {
                        // Only the number before the extension marker is dialled, so '123E45'
                        // calls tel:123. A failure shows the error text, with Back returning to
                        // this page.
                        if(telephone.indexOf("E")>-1){
                            telephone = telephone.substring(0,telephone.indexOf("E"));
                        }
                        midlet.platformRequest("tel:" + telephone);
                    } catch (Exception e) {
                        returnPage = page;
                        infoMessage = "Unable to call " + telephone;
                        gotoPage(17);
                    }
                } else {
                    infoMessage = "Contact number do not exist for this shop";
                    gotoPage(17);
                }
            } else if (c == checkUpdateCommand) {
                returnPage = page;
                pendingRequest = "CU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + getSetting(8) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if (c == downloadCommand) {
                try {
                    // The download URL is setting 7, which an SU response can replace.
                    midlet.platformRequest(getSetting(7));
                } catch (ConnectionNotFoundException nfe) {
                    System.out.println("Unable to issue update request " + nfe);
                }
            }
        }
    }

    /**
     * Lower-cases the name and keeps only a to z and 0 to 9, so 'Tea & Co 2' becomes 'teaco2'.
     * Accented and other non-ASCII letters are dropped as well.
     */
    private static String stripNonAlphanumeric(String toStrip) {
        String result = "";
        toStrip = toStrip.toLowerCase();
        for (int i = 0; i < toStrip.length(); i++) {
            switch (toStrip.charAt(i)) {
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                case 'h':
                case 'i':
                case 'j':
                case 'k':
                case 'l':
                case 'm':
                case 'n':
                case 'o':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 'u':
                case 'v':
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    result+= toStrip.charAt(i);
                    break;
            }
        }
        return result;
    }

    /**
     * Reads a resource into a vector of trimmed lines.
     */
    private static Vector readLines(String fileName) {
        // Reads the resource one byte at a time. Each byte becomes one char, so text is treated as
        // single-byte, not as UTF-8. Lines end at '\n' and are trimmed, which also strips a
        // trailing '\r'. Empty lines become empty entries. A missing resource gives an empty
        // vector, and an IOException returns whatever was read so far.
        Vector lines = new Vector();
        InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
        int charTemp = 0;
        StringBuffer string = new StringBuffer();
        try {
            if (inputStream != null) {
                while ((charTemp = inputStream.read()) != -1) {
                    if (charTemp == '\n') {
                        lines.addElement(string.toString().trim());
                        string.delete(0,string.length());
                    } else {
                        string.append((char) charTemp);
                    }
                }
                if(string.length()!=0){
                    lines.addElement(string.toString().trim());
                }
                inputStream.close();
            }
        } catch (IOException e) {
            System.out.println("Error " + e);
        }
        return lines;
    }

    /**
     * Reads a resource of pipe separated fields; the field count at each line end is stored in categoryOffsets.
     * @param fileName resource name.
     */
    private static Vector readPipeFields(String fileName) {
        // Each '|' ends a trimmed field and counts it in f. Each '\n' records the running field
        // count as the end of the current line's span, so with lines of 2 and 3 shops
        // categoryOffsets becomes {0,10,25}. Text after a line's last '|' stays in the buffer and
        // joins the next field, so every field must end with '|'.
        Vector items = new Vector();
        InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
        int charTemp = 0, c = 0, f = 0;
        // Slot 0 is always 0, the start of the first category's span.
        categoryOffsets[c++] = 0;
        StringBuffer string = new StringBuffer();
        try {
            if (inputStream != null) {
                while ((charTemp = inputStream.read()) != -1) {
                    if (charTemp == '|') {
                        items.addElement(string.toString().trim());
                        string.delete(0,string.length());
                        f++;
                    } else if (charTemp == '\n' && c < categoryOffsets.length - 1) {
                        categoryOffsets[c++] = f;
                    } else {
                        string.append((char) charTemp);
                    }
                }
                // The final count goes into the slot after the last recorded line, so a file
                // without a trailing newline still closes its last span. If the file does end with
                // a newline, this slot gets the same total.
                categoryOffsets[c] = f;
                inputStream.close();
            }
        } catch (IOException e) {
            System.out.println("Error " + e);
        }
        return items;
    }

    /**
     * Loads '/name.png' from the application resources. Any failure gives null instead of an
     * exception, so callers that draw the image need a null check.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sleeps for the given milliseconds. An interruption is swallowed and simply ends the sleep
     * early.
     */
    public static void sleep(int milli) {
        try {
            Thread.sleep(milli);
        } catch (Exception e) {
        }
    }

    /**
     * Forces a full paint as soon as the canvas becomes visible, rather than waiting for the next
     * timer tick.
     */
    protected final void showNotify() {
        // send Repaint
        repaint();
        serviceRepaints();
    }

    /**
     * Hide notify.
     */
    protected final void hideNotify() {
        // Send Repaint events
        repaint();
        // serviceRepaints blocks until the pending repaint has been processed.
        serviceRepaints();
    }

    /**
     * Replaces every occurrence by searching again from the start after each replacement, so the
     * replacer must not contain the needle or the loop never ends. Turning the two characters
     * backslash and n into a newline is the one use here.
     */
    private static String replaceAll(String sentence, String needle, String replacer) {
        while (sentence.indexOf(needle) > -1) {
            sentence =
                    sentence.substring(0, sentence.indexOf(needle)) + replacer + sentence.substring(sentence.indexOf(needle) + needle.length(), sentence.length());
        }
        return sentence;
    }

    /**
     * Parses a server reply. Records are separated by ':--:' and fields by ':-:', with the
     * record's tag in field 0. Each known tag updates state or opens a page as it is read. Records
     * that only add list entries mark dataUpdated, and the matching list is opened once every
     * record has been handled.
     */
    public final void handleResponse(String fullText) {
        System.out.println("RECEIVE INFO:"+fullText);
        // The server sends line breaks as the two characters backslash and n; they become real
        // newlines before the reply is split.
        fullText = replaceAll(fullText, "\\n", "\n");
        fullText = fullText.trim();
        System.out.println("RECEIVE REPLACE:"+fullText);
        boolean dataUpdated = false;
        // Records are split on ':--:' before fields are split on ':-:'. An empty reply gives no
        // records, and a record with no ':-:' gives a one-field array.
        String[] line = split(fullText, ":--:");
        for (int x = 0; x < line.length; x++) {
            String data[] = split(line[x], ":-:");
            if (data[0].equals("UM")) {
                //update available
                System.out.println("UPDATE MIDLET");
                if (data[1].equals("1")) {
                    updateRequired = true;
                }
                updateText = data[2];
                gotoPage(8);
            } else if (data[0].equals("EU")) {
                //event
                System.out.println("ADD EVENT");
                // The record is kept without its tag: 'EU:-:Sale:-:Body' is stored as
                // 'Sale:-:Body', whose text before the first ':-:' becomes the list label.
                events.addElement(line[x].substring(line[x].indexOf(":-:")+3));
                dataUpdated = true;
            } else if (data[0].equals("E2C")){
                //coupon
                System.out.println("ADD COUPON");
                coupons.addElement(line[x].substring(line[x].indexOf(":-:")+3));
                dataUpdated = true;
            } else if (data[0].equals("P2U")){
                //promotion
                System.out.println("ADD PROMOTION");
                promotions.addElement(line[x].substring(line[x].indexOf(":-:")+3));
                dataUpdated = true;
            } else if (data[0].equals("PDU")) {
                //promo details
                bookmarkItem = line[x].substring(line[x].indexOf(":-:")+3);
                selectedFields = split(bookmarkItem, ":-:");
                gotoPage(24);
            } else if (data[0].equals("EDC")){
                //coupon details
                bookmarkItem = line[x].substring(line[x].indexOf(":-:")+3);
                selectedFields = split(bookmarkItem, ":-:");
                gotoPage(30);
            } else if (data[0].equals("ERC")) {
                // redeem coupon
                if (data[1].equals("1")) {
                    //success bookmark
                    bookmarks.addElement(bookmarkItem);
                    inboxStore.save(bookmarks);
                    infoMessage = "Coupon Redeem!";
                    gotoPage(17);
                } else {
                    infoMessage = data[2];
                    gotoPage(17);
                }
            } else if(data[0].equals("NU")){
                //nothing update
                System.out.println("NO UPDATE");
                infoMessage = data[1];
                gotoPage(17);
            }else if(data[0].equals("Error")||data[0].equals("ERROR")){
                //error
                System.out.println("ERROR");
                infoMessage = data[1];
                gotoPage(17);
            } else if (data[0].equals("SU")) {
                //settings update
                System.out.println("CHANGE SETTING");
                // SU maps fields 1 to 6 onto setting slots 1, 2, 4, 7, 6 and 10. A '0' in field 3
                // leaves slot 4 as it was. Each call writes the whole settings vector to storage.
                setSetting(data[1], 1);
                setSetting(data[2], 2);
                if(!data[3].equals("0")){
                    setSetting(data[3], 4);
                }
                setSetting(data[4], 7);
                setSetting(data[5], 6);
                setSetting(data[6], 10);
            } else if(data[0].equals("PM")){
                //pending message
                bookmarks.addElement(line[x].substring(line[x].indexOf(":-:")+3) + ":-::-:");
                inboxStore.save(bookmarks);
            } else if(data[0].equals("LI")){
                //nothing to do
            } else if(data[0].equals("UD")){
                System.out.println("UD");
                if(data[1].equals("1")){
                    infoMessage = "SUCCESS";
                }else{
                    infoMessage = "FAIL";
                }
                gotoPage(17);
            } else if(data[0].equals("FB")){
                //Feedback
                infoMessage = "Your feedback have been submitted. Thank you.";
                gotoPage(17);
            }
        }
        // Runs after all records have been handled. The menu clears all three lists before each
        // fetch, so normally only one of these opens; if several were filled, the last gotoPage
        // decides the screen.
        if(events.size() > 0 && dataUpdated){
            gotoPage(15);
        }
        if(promotions.size() > 0 && dataUpdated){
            gotoPage(16);
        }
        if(coupons.size() > 0 && dataUpdated){
            gotoPage(7);
        }
    }

    /**
     * Splits on every occurrence of splitter. Empty pieces inside are kept, but an empty final
     * piece is dropped. 'a:-::-:b' gives 'a', '' and 'b', 'a:-:' gives just 'a', and an empty
     * string gives a zero-length array.
     */
    private static String[] split(String s, String splitter) {
        Vector v = new Vector();
        while (s.indexOf(splitter) > -1) {
            v.addElement(s.substring(0, s.indexOf(splitter)));
            s = s.substring(s.indexOf(splitter) + splitter.length(), s.length());
        }
        if (!s.equals("")) {
            v.addElement(s);
        }
        String[] parts = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            parts[i] = v.elementAt(i).toString();
        }

        return parts;
    }

    /**
     * Builds a string of the requested length from characters picked at random from the fixed
     * table, using the time-seeded generator.
     */
    public static String randomString(int length) {
        char[] chars = {'Q', 'i', 'z', 'o', 'W', '1', 'p', 'E', 'x', 'R', 'u', '2', 'T', 'y', 'c', 'Y','t', '3', 'U', 'r', '4','I' ,'q' , 'v' , 'O' , 'b' , 'P' ,'w' , '5' , 'L' ,  'n' , 'K' ,   'e' , '6' , 'J' ,  'm' , 'H' ,  '7' , 'G' ,  '7' , 'F' ,   '8' ,    'D'  ,   'l'  ,  'S' ,    'k' ,   'A' ,   '8' ,    'Z' ,  'j' , 'X'  ,   '0' , 'C' , 'h' , 'V' , 'g'  ,   'a' ,     'B' ,   'f' , 'N' , 'd' , 'M' , 's'};
        String out = "";
        try{
            for (int i = 0; i < length; i++) {
                // The index is Math.abs(nextInt()) modulo the table length.
                // Math.abs(Integer.MIN_VALUE) is still negative, so on that one value the index is
                // out of range and the catch below runs.
                out += chars[Math.abs(random.nextInt()) % chars.length];
            }
        }catch(Exception e){
            // On any exception the whole result becomes this fixed string, whatever length was
            // asked for.
            out = "JhIHsgB0Y9EV1HDjKeukC82GdJhNMEJ3k6W7dHAJ4au5esAiSKDaJA64fl3di71Ow";
        }

        return out;
    }

    /**
     * Replaces one slot in place (remove, then insert at the same index) and saves the full
     * vector. index must be below the current size. A vector with fewer than 20 entries is
     * reloaded and topped up with defaults first.
     */
    public final void setSetting(String value, int index) {
        if(settings == null || settings.size()<20){
            settings = settingStore.load();
            initDefaultSettings();
        }
        settings.removeElementAt(index);
        settings.insertElementAt(value, index);
        settingStore.save(settings);
    }

    /**
     * Lazily loads the settings and fills in the defaults on first use, then returns the slot as
     * text. index must be within the vector.
     */
    public final String getSetting(int index) {
        if(settings == null || settings.size()<20){
            settings = settingStore.load();
            initDefaultSettings();
        }
        return settings.elementAt(index).toString();
    }

    /**
     * The defaults are appended after whatever was loaded, so the slot numbers used here (1 server
     * address, 3 version, 7 update address, 9 site name) line up only when the store starts empty.
     * The 20 values are saved at once, so the next load skips this step.
     */
    private void initDefaultSettings(){
        if(settings.size()<20){
            settings.addElement("0");
            //server url
            settings.addElement("http://www.mallapp.example/mobile/index.php");
            settings.addElement("+60100000000");
            //version
            settings.addElement("1.0.0");
            settings.addElement("");
            settings.addElement("0");
            settings.addElement("0");
            //update url
            settings.addElement("http://www.mallapp.example/mymall/app.jad");
            settings.addElement("0");
            settings.addElement("tropicana");
            settings.addElement("http://www.mallapp.example/mymall/bb/app.jad");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settings.addElement("");
            settingStore.save(settings);
        }
    }
}
