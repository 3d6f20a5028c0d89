/*
 * Exercises expansion packs against a local HTTP server that PackServer runs over the stubs/packs
 * directory, partly by keys in the Expansion packs menu and partly by direct calls to GameCore.
 * Before each test every installed pack is removed and the empty list saved, so each test starts
 * with no pack and with serverUrl pointing at the local server. install fetches expansion1 and
 * saves it without going through the menu. The tests compare counts before and after a pack:
 * images grow from 1600 to 1601, item entries from 121 to 122 and text entries by 2. A second,
 * throwaway server built by reply feeds malformed pack lists to the parser.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 27: expansion packs from the stand-in pack server, by keys in the main menu. */
public class PackTest {

    private static String url;

    @BeforeClass
    public static void serverAndGame() throws Exception {
        url = serve(new File("stubs/packs"));
        Player.start();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so that the server
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts the stand-in on a free port for the directory and returns its URL. */
    private static String serve(File dir) throws Exception {
        int port = freePort();
        PackServer.start(port, dir);
        return "http://127.0.0.1:" + port + "/index.php";
    }

    @Before
    public void noPackInstalled() {
        // Clears serverPacks as well, so that a list read under another URL is not reused.
        GameCore.serverUrl = url;
        GameCore.serverPacks = null;
        while (GameCore.packKeys.length > 0) {
            // Removal shrinks packKeys, so always removing index 0 ends with an empty list.
            GameCore.removePack(0);
        }
        // Writes the empty list so that a later loadPack reads no pack.
        GameCore.savePack();
        Player.toMainMenu();
        Player.choose("Expansion packs");
    }

    private static void install() {
        // fetchDataFor returns false when the server has no such pack, so this fails the test
        // before savePack.
        assertTrue(GameCore.fetchDataFor("expansion1"));
        GameCore.savePack();
    }

    @Test
    public void downloadListsThePacksNotYetInstalled() {
        Player.choose("Download packs");
        // Back is always the last entry; only packs not yet installed come before it.
        assertEquals("expansion1|Back|", Player.labels(GameCanvas.menus[3]));
        Player.choose("Back");
        install();
        Player.choose("Download packs");
        assertEquals("Back|", Player.labels(GameCanvas.menus[3]));
    }

    @Test
    public void choosingAPackDownloadsInstallsAndSavesIt() {
        Player.choose("Download packs");
        Player.choose("expansion1");
        assertEquals(1, GameCore.packKeys.length);
        assertEquals("expansion1", GameCore.readPackName(0, 0));
        // The 1600 base images plus the pack's one image.
        assertEquals(1601, GameCore.imageCount);
        assertEquals(1, GameCanvas.activeMenu);
        // Reading the saved list back still gives one pack, which shows the download was saved,
        // not only held in memory.
        GameCore.loadPack();
        assertEquals(1, GameCore.packKeys.length);
    }

    @Test
    public void choosingAnInstalledPackRemovesIt() {
        install();
        Player.choose("Installed packs");
        assertEquals("expansion1|Back|", Player.labels(GameCanvas.menus[3]));
        Player.choose("expansion1");
        assertEquals(0, GameCore.packKeys.length);
        // Removing the pack drops its image, back to the 1600 base ones.
        assertEquals(1600, GameCore.imageCount);
        GameCore.loadPack();
        assertEquals(0, GameCore.packKeys.length);
    }

    @Test
    public void installedPackIsKeptAfterARestartAndGivesItsItem() {
        Player.choose("Download packs");
        Player.choose("expansion1");
        GameCore.removePack(0);                     // forgotten in memory, as after a restart
        GameCore.loadPack();                        // the start order: packs, then the image table
        GameCore.initImageTable();
        assertEquals("expansion1", GameCore.readPackName(0, 0));
        assertEquals(12, GameCore.loadImage(1600).getWidth());
        Player.choose("Back");
        Player.choose("New game");
        Player.waitForMap(136);
        boolean found = false;
        for (int i = 0; i < GameCore.inventoryIds.length; i++) {
            // Item 121 is the pack's item: the base items end below the limit 121, so the pack's
            // first item takes that id.
            found |= GameCore.inventoryIds[i] == 121 && GameCore.inventoryCounts[i] > 0;
        }
        assertTrue(found);
    }

    @Test
    public void packEntriesAndImagesExtendTheBaseOnes() throws Exception {
        int texts = GameCore.getBinEntryLimit(10);
        assertEquals(121, GameCore.getBinEntryLimit(5));
        // Before any pack, id 1600 lies past the base table and no image is loaded.
        assertNull(GameCore.loadImage(1600));
        install();
        assertEquals(122, GameCore.getBinEntryLimit(5));
        assertEquals(texts + 2, GameCore.getBinEntryLimit(10));
        // The pack's item record starts with its name text, which is the first text id past the
        // base limit, so old limit texts holds "Star Gem" while base text 60 stays as it was.
        assertEquals(texts, GameCore.openBinEntry(121, 5).readUnsignedShort());
        assertEquals("Star Gem", GameCore.getText(texts));
        assertEquals("New game", GameCore.getText(60));
        // image 1600 comes from the pack's table, sprite and palette; the base ids stay
        assertEquals(1601, GameCore.imageCount);
        assertEquals(12, GameCore.loadImage(1600).getHeight());
        int[] pixel = new int[1];
        GameCore.loadImage(1600).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // Masks off the alpha byte and compares only the colour.
        assertEquals(0x40ffe0, pixel[0] & 0xffffff);
        assertEquals(24, GameCore.loadImage(5).getWidth());
    }

    /** A server that answers every request with the given body (after the 4 dropped bytes). */
    private static String reply(final int... ints) throws Exception {
        // The body opens with a zero int, the 4 bytes the client drops, and then the given ints in
        // order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        for (int i : ints) {
            out.writeInt(i);
        }
        final byte[] body = bytes.toByteArray();
        int port = freePort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Answers every path with status 200 and the same body, whatever was asked.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + port + "/";
    }

    @Test
    public void packListIsParsedAndBadRepliesAreRefused() throws Exception {
        // The list from the local server comes as pairs: a pack's name, then its description.
        assertArrayEquals(new String[] {"expansion1", "Star Gem pack: a new item with its own icon, given in a new game."},
                GameCore.fetchServerPacks());
        // After the dropped int the status is 1; any status but 0 makes the fetch return null.
        GameCore.serverUrl = reply(1, 0);                      // status must be 0
        assertNull(GameCore.fetchServerPacks());
        // Status 0, then a count of 2 packs, but only one int follows, so the count exceeds the
        // data and the list is refused.
        GameCore.serverUrl = reply(0, 2, 0);                   // more packs than bytes
        assertNull(GameCore.fetchServerPacks());
        GameCore.serverUrl = url;
        assertFalse(GameCore.fetchDataFor("nosuchpack"));
        assertEquals(0, GameCore.packKeys.length);
    }

    @Test
    public void failedOrEmptyListShowsItsText() throws Exception {
        // A freshly freed port has nothing listening, so the fetch fails; the menu switches to
        // mode 3 and shows text 556.
        GameCore.serverUrl = "http://127.0.0.1:" + freePort() + "/index.php";
        Player.choose("Download packs");
        assertEquals(3, GameCanvas.menus[3].mode);
        assertEquals(GameCore.getText(556), GameCanvas.menus[3].captionText);
        Player.choose("Back");
        GameCore.serverPacks = null;
        File empty = new File("target/no-packs");
        empty.mkdirs();
        // A server over an empty directory answers with no packs, which shows text 557 instead of
        // 556.
        GameCore.serverUrl = serve(empty);
        Player.choose("Download packs");
        assertEquals(GameCore.getText(557), GameCanvas.menus[3].captionText);
    }
}
