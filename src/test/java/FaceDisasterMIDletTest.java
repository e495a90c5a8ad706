/*
 * Drives the real MIDlet through MicroEmulator's display access and checks the results in screen
 * pixels and record stores. The setup writes a test picture and a text file into the emulator's
 * file system under a temporary home, then launches the MIDlet. Helpers act as the user: command
 * and select fire commands, key presses a game key and waits until its repaint has run, screen
 * reads the emulated display, and waitFor polls each condition for up to 10 s. The static screen
 * arrays carry frames captured by one test into later ones, so a test run alone finds them null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * The real FaceDisasterMIDlet in MicroEmulator, headless: one MIDlet a JVM, so the jobs run
 * in order as one user's session, each on what the one before left on the screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FaceDisasterMIDletTest {

    /**
     * differences skips pixels of this colour, so moving the cursor alone never counts as a
     * change.
     */
    private static final int CURSOR = 0xFF00FF64; // the canvas's cursor and line, green
    /**
     * Captured in test04 before the first warp and compared again in test06 and test08.
     */
    private static int[] pictureScreen;
    /**
     * The frame captured in test05 after the stamp is pasted.
     */
    private static int[] stampScreen;
    /**
     * Captured in test07 after stampAndWarp and matched again in test08.
     */
    private static int[] warpedScreen;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "home").toFile();
        System.setProperty("user.home", home.getPath());
        File photos = new File(home, ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        BufferedImage picture = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        // Red is x, green y/2 and blue 255 - x; at (0,0) that gives 0xFF0000FF, the top-left pixel
        // that test03 and test10 wait for.
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++)
                picture.setRGB(x, y, x << 16 | y / 2 << 8 | 255 - x);
        ImageIO.write(picture, "png", new File(photos, "face.png"));
        // A file with a picture's place in the listing but no picture inside, for test09.
        Files.write(new File(photos, "notes.txt").toPath(), "not a picture".getBytes());
        // The --impl argument loads MicroEmulator's file connection implementation, which the
        // browser's FileConnection needs.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "FaceDisasterMIDlet"});
        // startApp has run once the canvas is the current screen.
        waitFor(() -> current() instanceof ImageWarpCanvas);
    }

    @Test
    public void test01StartShowsCanvasAndMakesStores() throws Exception {
        assertTrue(current() instanceof ImageWarpCanvas);
        RecordStore settings = RecordStore.openRecordStore("omezeni", false);
        assertEquals(4, settings.getNumRecords());
        settings.closeRecordStore();
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("ReD"));
    }

    @Test
    public void test02NoFolderShowsBuiltInPicture() throws Exception {
        int[] builtIn = new int[1];
        Image.createImage("/img.jpg").getRGB(builtIn, 0, 1, 0, 0, 1, 1);
        // No fileconn.dir.photos is set yet; the test waits until the screen's top-left pixel
        // equals that of the bundled /img.jpg.
        waitFor(() -> screen()[0] == builtIn[0]);
    }

    @Test
    public void test03BrowserOpensPictureAndRemembersFolder() throws Exception {
        // Set before Open, so the first listing starts in the photos folder.
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        command("Открыть");
        waitFor(() -> entries().contains("face.png"));
        assertEquals("..", entries().get(0));
        select("face.png");
        waitFor(() -> current() instanceof ImageWarpCanvas && screen()[0] == 0xFF0000FF);
        RecordStore settings = RecordStore.openRecordStore("omezeni", false);
        // Record 1 holds the folder of the last opened picture; trim drops any padding around it.
        assertEquals("file:///c/photos/", new String(settings.getRecord(1)).trim());
        settings.closeRecordStore();

        System.clearProperty("fileconn.dir.photos"); // the next Open starts from the stored folder
        command("Открыть");
        waitFor(() -> entries().contains("face.png"));
        select("..");
        waitFor(() -> entries().contains("photos/"));
        select("photos/");
        waitFor(() -> entries().contains("face.png"));
        select("face.png");
        waitFor(() -> current() instanceof ImageWarpCanvas && screen()[0] == 0xFF0000FF);
    }

    /**
     * Both names start with test03; in name order "B" sorts before "Q", so this runs after the
     * browser test and before test04. It uses its own queue and leaves the MIDlet's screen alone.
     */
    @Test
    public void test03QueueRunsTaskEnqueuedBeforeWorkerWaits() throws Exception {
        TaskQueue queue = new TaskQueue();
        CountDownLatch finishing = new CountDownLatch(1), ran = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        // The first task records its worker thread and holds it inside execute until finishing
        // counts down.
        queue.enqueue(new PhotoTask(null, 0) {
            public void execute() {
                worker.set(Thread.currentThread());
                try {
                    finishing.await();
                } catch (InterruptedException e) {
                }
            }
        });
        waitFor(() -> worker.get() != null);
        synchronized (queue) { // the worker finds the queue empty but does not wait yet
            finishing.countDown();
            // BLOCKED means the worker, done with the first task, is stuck on this monitor, so the
            // second enqueue lands in that window; if its wakeup were lost, ran would never count
            // down and the await below would fail after 10 s.
            waitFor(() -> worker.get().getState() == Thread.State.BLOCKED);
            queue.enqueue(new PhotoTask(null, 0) {
                public void execute() {
                    ran.countDown();
                }
            });
        }
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // Stops this test's own worker so that it does not outlive the test.
        queue.stop();
    }

    @Test
    public void test04WarpMakesNewFrame() throws Exception {
        // The face picture as test03 left it.
        pictureScreen = screen();
        // FIRE, four RIGHT presses, FIRE: a warp from the cursor to 20 px right, 5 px a press.
        key(Canvas.FIRE);
        for (int i = 0; i < 4; i++)
            key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertTrue(differences(pictureScreen, screen()) > 0);
    }

    @Test
    public void test05StampPastesAndBlocksCommands() throws Exception {
        // With a stamp picked, Play must not run: it shows the "Заметка" note, which OK dismisses.
        command("Инструменты");
        waitFor(() -> entries().contains("Сигарета"));
        select("Сигарета");
        waitFor(() -> current() instanceof ImageWarpCanvas);
        command("Воспроизвести ролик");
        waitFor(() -> current() instanceof Alert && "Заметка".equals(current().getTitle()));
        command("OK");
        waitFor(() -> current() instanceof ImageWarpCanvas);
        // RIGHT then FIRE pastes the stamp, whose top-left pixel must appear at (12, 12), index 12
        // + 12 × the display's full width.
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        int[] stamp = new int[1];
        Image.createImage("/toolimg0.png").getRGB(stamp, 0, 1, 0, 0, 1, 1);
        stampScreen = screen();
        assertEquals(stamp[0], stampScreen[12 + 12 * DeviceFactory.getDevice().getDeviceDisplay().getFullWidth()]);
    }

    @Test
    public void test06PlayAndStop() throws Exception {
        command("Воспроизвести ролик");
        assertPlays(pictureScreen, stampScreen);
        command("Остан. ролик");
        // Once stopped, "Открыть" is back and the stop command gone, and the screen returns to the
        // last frame, the stamped one.
        waitFor(() -> find("Открыть") != null && find("Остан. ролик") == null);
        waitFor(() -> differences(stampScreen, screen()) == 0);
    }

    @Test
    public void test07SaveClipUnderName() throws Exception {
        command("Сохр. ролик");
        waitFor(() -> current() instanceof Form);
        command("OK");
        // ReD and omezeni already make two stores, so OK on the form as first shown must add none.
        assertEquals(2, RecordStore.listRecordStores().length);

        for (int i = 0; i < 2; i++) { // the second save under the same name replaces the clip
            command("Сохр. ролик");
            waitFor(() -> current() instanceof Form);
            ((TextField) ((Form) current()).get(2)).setString("clip");
            command("OK");
            // The warp's frame and the picture before it.
            assertEquals(2, clipFrames());
        }

        stampAndWarp(); // a third frame, that Cancel must not save
        warpedScreen = screen();
        command("Сохр. ролик");
        waitFor(() -> current() instanceof Form);
        command("Cancel");
        waitFor(() -> current() instanceof ImageWarpCanvas);
        // The third frame exists on screen but not in the store.
        assertEquals(2, clipFrames());
    }

    @Test
    public void test08OpenedClipPlaysAllFrames() throws Exception {
        command("Открыть ролик");
        waitFor(() -> entries().contains("clip"));
        select("clip");
        assertPlays(pictureScreen, stampScreen);
        command("Остан. ролик");
        stampAndWarp(); // on the reopened clip's last frame, as test07 did on the same frame
        // Zero differences show that the reopened clip's last frame equals the one test07 warped.
        assertEquals(0, differences(warpedScreen, screen()));
    }

    @Test
    public void test09NotAPictureShowsError() throws Exception {
        command("Открыть");
        waitFor(() -> entries().contains("notes.txt"));
        select("notes.txt");
        waitFor(() -> current() instanceof Alert && "Ошибка".equals(current().getTitle()));
    }

    @Test
    public void test10FramesWrapAroundAfterTen() throws Exception {
        // Dismisses the error alert that test09 left open.
        command("OK");
        command("Открыть");
        waitFor(() -> entries().contains("face.png"));
        select("face.png");
        waitFor(() -> current() instanceof ImageWarpCanvas && screen()[0] == 0xFF0000FF);
        for (int i = 0; i < 9; i++) { // frames 1 to 9: the next one would be the eleventh
            // Two FIREs without a move make a warp of zero length, which still adds a frame.
            key(Canvas.FIRE);
            key(Canvas.FIRE);
        }
        command("Инструменты");
        waitFor(() -> entries().contains("Сигарета"));
        select("Сигарета");
        waitFor(() -> current() instanceof ImageWarpCanvas);
        key(Canvas.FIRE);
        int[] stamped = screen();
        command("Воспроизвести ролик"); // acts: the stamp left stamp mode
        command("Остан. ролик");
        waitFor(() -> differences(stamped, screen()) == 0); // back on the last frame
        // UP and LEFT move the cursor off the stamp before the warp.
        key(Canvas.UP);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        key(Canvas.FIRE); // the eleventh frame takes the first one's place
        assertTrue(differences(stamped, screen()) > 0);
    }

    @Test
    public void test11ExitEndsMIDlet() throws Exception {
        command("Выход");
        // Exit is done once MicroEmulator no longer has this MIDlet as current.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FaceDisasterMIDlet));
    }

    /** The first stamp, where stamp mode puts it, then a warp from where it leaves the cursor to 20 px right. */
    private static void stampAndWarp() throws InterruptedException {
        command("Инструменты");
        waitFor(() -> entries().contains("Сигарета"));
        select("Сигарета");
        waitFor(() -> current() instanceof ImageWarpCanvas);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        for (int i = 0; i < 4; i++)
            key(Canvas.RIGHT);
        key(Canvas.FIRE);
    }

    private static int clipFrames() throws Exception {
        // Each record of the clip's store is one saved frame.
        RecordStore clip = RecordStore.openRecordStore("clip", false);
        int frames = clip.getNumRecords();
        clip.closeRecordStore();
        return frames;
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return access().getCurrent();
    }

    private static Command find(String label) {
        // Looks only at the commands on the current screen and returns null when none has the
        // label.
        for (Object ui : access().getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(label))
                return ((CommandUI) ui).getCommand();
        return null;
    }

    private static void command(String label) {
        // Screens change on other threads, so this waits for the command to appear, then calls the
        // listener as a key press would.
        waitFor(() -> find(label) != null);
        access().commandAction(find(label), current());
    }

    private static java.util.List<String> entries() {
        java.util.List<String> entries = new ArrayList<>();
        if (current() instanceof List)
            for (int i = 0; i < ((List) current()).size(); i++)
                entries.add(((List) current()).getString(i));
        return entries;
    }

    private static void select(String entry) {
        List list = (List) current();
        // Selecting and then firing SELECT_COMMAND is what a press on an IMPLICIT list does; an
        // entry not in the list gives index -1.
        list.setSelectedIndex(entries().indexOf(entry), true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    private static void key(int gameAction) throws InterruptedException {
        access().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        CountDownLatch done = new CountDownLatch(1);
        Display display = access().getDisplay();
        // The outer call runs after the events queued before it, the inner one after whatever
        // those queued in turn, so done counts down only once the key's repaint has run.
        display.callSerially(() -> display.callSerially(done::countDown)); // behind the key's repaint
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static int[] screen() {
        // The whole emulated screen in row order, so pixel (x, y) sits at x + y × width.
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    /** Pixels that differ, leaving out where either screen shows the cursor. */
    private static int differences(int[] a, int[] b) {
        int count = 0;
        // Both arrays come from screen(), so they have the same length.
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i] && a[i] != CURSOR && b[i] != CURSOR)
                count++;
        return count;
    }

    private static void assertPlays(int[]... frames) {
        // Each frame must show up in the given order, within 10 s of the one before.
        for (int[] frame : frames)
            waitFor(() -> differences(frame, screen()) == 0);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
