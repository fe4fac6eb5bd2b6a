/*
 * Drives the MiuiTester window end to end through Swing. @Order fixes the sequence, and every test
 * uses the one static app made in the first. Setup clears saved settings from the working
 * directory, copies two databases from the project root, and builds a theme of sized images,
 * manifest and config in a shared temp directory. A press that opens a modal dialog is posted with
 * press or invokeLater so the test thread stays free. answer then finds the dialog, fills it on
 * the event thread and clicks its button. Later tests rely on earlier ones: the font chosen and
 * the screenshot taken both end up in the packed mtz.
 */
package tornerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs, driven as a user does: menu items and buttons are pressed, and each dialog
 * the program opens is answered by {@link #answer}. The working directory is target/work.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MiuiTesterTest {

    /**
     * The databases and INSTRUCTIONS.txt are read from this root, while bare relative paths
     * resolve against the working directory.
     */
    static final Path ROOT = Paths.get(System.getProperty("basedir"));

    /**
     * The sms binder names a title column, which the third test expects to stay unset, and an mms
     * binder with no data behind it.
     */
    static final String MANIFEST = """
            <Lockscreen version="1">
              <VariableBinders>
                <ContentProviderBinder uri="content://mms/inbox" countName="mms_count"/>
                <ContentProviderBinder uri="content://sms/inbox" columns="body" where="read=0"
                    order="date DESC" countName="sms_count">
                  <Variable name="sms_body" type="string" column="body"/>
                  <Variable name="sms_title" type="string" column="title"/>
                </ContentProviderBinder>
              </VariableBinders>
              <VarArray type="string"><Vars><Var name="greeting" index="#battery_state"/></Vars>
                <Items><Item value="Morning"/><Item value="Evening"/></Items></VarArray>
              <Image name="pic" x="10" y="100" src="pic.png" srcid="#battery_level/50"/>
              <Image name="hiddenpic" x="60" y="100" src="pic.png" visibility="false"/>
              <Text name="unread" x="#screen_width/2" y="200" align="center" color="#ffffffff"
                  size="20" format="Unread: %d, %s" paras="sms_count,sms_body"/>
              <Text name="hello" x="10" y="240" color="#ffffffff" textExp="'Good '+@greeting"/>
              <Text name="low" x="10" y="280" color="#ffffffff" category="BatteryLow" text="Low"/>
              <DateTime name="clock" x="10" y="320" color="#ffffcc00" format="HH:mm"/>
              <Time name="digits" x="10" y="400" src="time.png"/>
              <ElementGroup name="grp" visibility="false">
                <Text name="secret" x="10" y="500" color="#ff00ff00" text="hidden"/>
              </ElementGroup>
              <Button name="btn" x="300" y="600" w="100" h="50"><Triggers>
                <Trigger action="up" target="grp" property="visibility" value="toggle"/>
              </Triggers></Button>
              <MusicControl name="music" x="10" y="650"><Image src="pause.png"/>
                <Button name="music_pause" w="30" h="30"><Normal><Image src="pause.png"/></Normal>
                  <Pressed><Image src="pause_p.png"/></Pressed></Button>
              </MusicControl>
            </Lockscreen>
            """;

    /**
     * The defaults matter: the fourth test reads seconds as "1" and expects the Vibrate box,
     * default 0, to open unchecked.
     */
    static final String CONFIG = """
            <Config><Group text="Look">
              <StringChoice id="style" text="Style" default="a">
                <Item value="a" text="Plain"/><Item value="b" text="Bold"/></StringChoice>
              <NumberInput id="offset" text="Offset" default="5"/>
              <CheckBox id="seconds" text="Show seconds" default="1"/>
              <CheckBox id="vibrate" text="Vibrate" default="0"/>
            </Group></Config>
            """;

    /**
     * Static, so JUnit makes one directory shared by all tests in the class.
     */
    @TempDir
    static Path theme;
    static File manifest;
    static MiuiTester app;

    @BeforeAll
    static void workingDirectoryAndTheme() throws Exception {
        // Removes a saved size and description left by an earlier run.
        Files.deleteIfExists(Paths.get(".config"));
        Files.deleteIfExists(Paths.get("description.xml"));
        for (String db : new String[] {"systemCPs.db", "bgtWeather.db"}) {
            Files.copy(ROOT.resolve(db), Paths.get(db), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(theme.resolve("advance"));
        Files.createDirectories(theme.resolve("wallpaper"));
        // pic.png and pic_2.png differ in width (20 and 40), so the drawn width shows which file
        // srcid chose.
        image("advance/pic.png", 20);
        image("advance/pic_2.png", 40);
        image("advance/pause.png", 30);
        image("advance/pause_p.png", 30);
        for (String c : "0 1 2 3 4 5 6 7 8 9 dot".split(" ")) {
            image("advance/time_" + c + ".png", 10);
        }
        image("wallpaper/default_lock_wallpaper.jpg", 400);
        manifest = theme.resolve("advance/manifest.xml").toFile();
        Files.writeString(manifest.toPath(), MANIFEST);
        Files.writeString(theme.resolve("advance/config.xml"), CONFIG);
    }

    static void image(String name, int size) throws Exception {
        // The last three letters of the name, png or jpg, select the ImageIO writer.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB),
                name.substring(name.length() - 3), theme.resolve(name).toFile());
    }

    /** Every component of the type below root, depth first. */
    static <T> List<T> all(Container root, Class<T> type) {
        // Pre-order: a match is listed before the components inside it, and every Swing component
        // is a Container, so the walk goes all the way down.
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        // The first button whose text matches exactly; with none, orElseThrow fails the test with
        // NoSuchElementException.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow();
    }

    static AbstractButton menuItem(JFrame frame, String text) {
        // Items are searched in the popup of the first menu, where they stay even while that menu
        // is closed.
        return button(frame.getJMenuBar().getMenu(0).getPopupMenu(), text);
    }

    /** The drawn element whose tool tip starts so, or null. */
    @SuppressWarnings("unchecked")
    static <T extends JComponent> T drawn(Container root, String tip) {
        // String.valueOf turns a missing tool tip into "null" instead of throwing; the unchecked
        // cast fails only where the caller uses T.
        return (T) all(root, JComponent.class).stream()
                .filter(c -> String.valueOf(c.getToolTipText()).startsWith(tip)).findFirst()
                .orElse(null);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about ten seconds; null and Boolean.FALSE both count as
     * not yet, so a boolean probe works.
     */
    static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T t = probe.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Blocks until r has run on the event thread.
     */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Presses without waiting, for a press that opens a modal dialog. */
    static void press(AbstractButton b) {
        // A direct doClick would block in the dialog's modal loop until someone closed it.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for the open dialog of this title, fills it in, presses its button. */
    static void answer(String title, Consumer<Container> fill, String buttonText)
            throws Exception {
        // Only a showing dialog with the exact title counts, so a hidden dialog left from an
        // earlier step is skipped.
        Dialog dialog = waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Dialog && w.isShowing()
                        && title.equals(((Dialog) w).getTitle()))
                .map(w -> (Dialog) w).findFirst().orElse(null));
        // A JOptionPane resets its value on each COMPONENT_SHOWN, posted by show() under the
        // tree lock and again when X maps the window; pressing before both are handled is lost.
        synchronized (dialog.getTreeLock()) { }
        // Waits until the event queue has drained, which lets both shown events reach the option
        // pane.
        new Robot().waitForIdle();
        // Filling and clicking happen in one event-thread task, so nothing can run between them.
        onEdt(() -> {
            fill.accept(dialog);
            button(dialog, buttonText).doClick();
        });
        // Waiting for the close keeps a following answer from finding this same dialog.
        waitFor(() -> !dialog.isShowing());
    }

    static void openManifest(JFrame frame) throws Exception {
        press(menuItem(frame, "Open XML"));
        // Picks the manifest in the file chooser without typing a path.
        answer("Open", d -> all(d, JFileChooser.class).get(0).setSelectedFile(manifest), "Open");
    }

    @Test
    @Order(1)
    void settingsDialogSizesTheDisplay() throws Exception {
        // Built on its own thread so the test thread can answer the Settings dialog the start
        // opens; start.get then takes the finished window.
        FutureTask<MiuiTester> start = new FutureTask<MiuiTester>(MiuiTester::new);
        new Thread(start).start();
        answer("Settings", d -> {
            JTextField width = all(d, JTextField.class).get(0);
            width.setText("400");
            // A letter typed into the width field must be refused, leaving 400.
            width.replaceSelection("a");
            assertEquals("400", width.getText());
            all(d, JTextField.class).get(1).setText("700");
        }, "OK");
        app = start.get(30, TimeUnit.SECONDS);

        String config = Files.readString(Paths.get(".config"));
        // The entered size is saved in .config in the working directory.
        assertTrue(config.contains("<width>400</width>") && config.contains("<height>700</height>"));
        // The display sits at 10,10 in the entered 400 by 700.
        assertEquals(new Rectangle(10, 10, 400, 700), app.jlpDisplay.getBounds());
    }

    @Test
    @Order(2)
    void previewWithoutManifestShowsAnError() throws Exception {
        press(button(app.jpControlPanel, "Preview"));
        answer("File Error", d -> { }, "OK");

        // After the failed preview, the display holds nothing but the mouse readout.
        assertEquals(List.of(app.mousePosition), Arrays.asList(app.jlpDisplay.getComponents()));
    }

    @Test
    @Order(3)
    void openXmlAndPreviewDrawTheManifest() throws Exception {
        openManifest(app.jfWindow);
        onEdt(() -> {
            // The values are set in the same event-thread task as the Preview click, so the
            // preview reads them.
            app.jtfMissed_calls.setText("3");
            app.jtfUnread_texts.setText("2");
            app.slLevel.setValue(100);
            app.cCategory.setSelectedItem("Charging");
            button(app.jpControlPanel, "Preview").doClick();
        });
        JLayeredPane display = app.jlpDisplay;

        // srcid #battery_level/50 picks pic_2.png
        assertEquals(40, drawn(display, "[Image]: pic (").getWidth());
        assertFalse(drawn(display, "[Image]: hiddenpic").isVisible());

        JLabel unread = drawn(display, "[Text]: unread");
        // The format fills %d with sms_count and %s with the newest unread body from the copied
        // database.
        assertEquals("Unread: 2, See you at eight", unread.getText());
        assertEquals("2", app.cpbVars.get("sms_count").getVal());
        // no database for mms, no column title
        assertNull(app.cpbVars.get("mms_count"));
        assertNull(app.cpbVars.get("sms_title"));
        // Centred on #screen_width/2 = 400/2 = 200, within one pixel of rounding.
        assertEquals(200, unread.getX() + unread.getWidth() / 2, 1);
        // the VarArray item at #battery_state
        assertEquals("Good Evening", ((JLabel) drawn(display, "[Text]: hello")).getText());
        // The BatteryLow element is not drawn while the category is Charging.
        assertNull(drawn(display, "[Text]: low"));
        assertTrue(((JLabel) drawn(display, "[DateTime]: clock")).getText().matches("\\d\\d:\\d\\d"));
        // The Time element is drawn as several labels that share one tool tip prefix; five are
        // expected.
        assertEquals(5, all(display, JLabel.class).stream()
                .filter(l -> String.valueOf(l.getToolTipText()).startsWith("[Time]: digits"))
                .count());

        JLayeredPane group = app.jlpElementGroup.get("grp");
        assertFalse(group.isVisible());
        assertNotNull(drawn(group, "[Text]: secret"));
        JComponent b = drawn(display, "[Button]: btn");
        onEdt(() -> b.dispatchEvent(
                new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
        assertTrue(group.isVisible());

        JLayeredPane music = app.jlpElementGroup.get("music");
        // The MusicControl group is placed straight on the display, sized by its 30 by 30 button
        // at the control's 10,650.
        assertSame(display, music.getParent());
        assertEquals(new Rectangle(10, 650, 30, 30), music.getBounds());
        assertNotNull(drawn(music, "[MCButton]: music_pause"));

        // The wallpaper is the last child, and Swing paints a container's last child beneath the
        // rest.
        JLabel background = (JLabel) display.getComponent(display.getComponentCount() - 1);
        assertTrue(((ImageIcon) background.getIcon()).getDescription()
                .endsWith("default_lock_wallpaper.jpg"));

        // The control panel echoes the entered values; the level is shown with a percent sign.
        assertEquals(List.of("3", "2", "100%", "Charging (1)"), List.of(app.lMissed_calls.getText(),
                app.lUnread_texts.getText(), app.lLevel.getText(), app.lCategory.getText()));
    }

    @Test
    @Order(4)
    void configTabListsItemsAndStoresTheChoice() throws Exception {
        // The config tab shows the group's and the items' text as labels.
        List<String> texts = all(app.jpConfigPanel, JLabel.class).stream().map(JLabel::getText)
                .toList();
        assertTrue(texts.containsAll(List.of("Look", "Style", "Offset", "Show seconds")));
        // A CheckBox default is stored under its id before the user changes anything.
        assertEquals("1", app.cpbVars.get("seconds").getVal());

        JLabel style = all(app.jpConfigPanel, JLabel.class).get(texts.indexOf("Style"));
        // Posted, not waited for, because the click opens the modal Choose dialog.
        SwingUtilities.invokeLater(() -> style.dispatchEvent(
                new MouseEvent(style, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        answer("Choose", d -> button(d, "Bold").doClick(), "OK");
        // An empty task on the event thread runs only after the handler's queued work, so the
        // stored choice is in place.
        onEdt(() -> { });

        assertEquals("b", app.cpbVars.get("style").getVal());

        // each check box keeps its own state
        JLabel vibrate = all(app.jpConfigPanel, JLabel.class).get(texts.indexOf("Vibrate"));
        SwingUtilities.invokeLater(() -> vibrate.dispatchEvent(
                new MouseEvent(vibrate, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        // Vibrate's box must start unchecked from its own default, whatever was chosen for other
        // items.
        answer("Choose", d -> assertFalse(all(d, JCheckBox.class).get(0).isSelected()), "OK");
        onEdt(() -> { });
        assertEquals("0", app.cpbVars.get("vibrate").getVal());
    }

    @Test
    @Order(5)
    void selectFontUsesAndSavesIt() throws Exception {
        press(menuItem(app.jfWindow, "Select Font"));
        // Selecting the family in the list is what the OK press confirms.
        answer("Select Font", d -> all(d, JList.class).get(0).setSelectedValue("DejaVu Sans", true),
                "OK");
        onEdt(() -> button(app.jpControlPanel, "Preview").doClick());

        // The chosen font is saved to .config and applied to drawn text at the next preview.
        assertTrue(Files.readString(Paths.get(".config")).contains("<font>DejaVu Sans</font>"));
        assertEquals("DejaVu Sans", drawn(app.jlpDisplay, "[Text]: hello").getFont().getFamily());
    }

    @Test
    @Order(6)
    void screenshotWritesTheDisplay() throws Exception {
        // The screenshot goes into the theme's preview folder at the display size set in the first
        // test.
        onEdt(() -> button(app.jpControlPanel, "Screenshot").doClick());

        BufferedImage shot = ImageIO.read(theme.resolve("preview/preview_lockscreen_0.jpg").toFile());
        assertEquals(List.of(400, 700), List.of(shot.getWidth(), shot.getHeight()));
    }

    @Test
    @Order(7)
    void createMtzPacksTheTheme() throws Exception {
        // Packing asks three dialogs in turn: output file, what to include, and the description.
        press(button(app.jpControlPanel, "Create mtz"));
        answer("Output file", d -> { }, "OK");
        // Clicks every check box once, flipping each.
        answer("Includes", d -> all(d, JCheckBox.class).forEach(JCheckBox::doClick), "OK");
        answer("Define description.xml", d -> all(d, JTextField.class).get(0).setText("My Lock"),
                "OK");
        // Packing counts as finished once no lockscreen file is left in the theme folder.
        waitFor(() -> !Files.exists(theme.resolve("lockscreen")));

        // The archive must hold the wallpaper, the screenshot, a description with the entered
        // title, and the font chosen earlier.
        try (ZipFile mtz = new ZipFile(theme.resolve("my_theme.mtz").toFile())) {
            assertNotNull(mtz.getEntry("wallpaper/default_lock_wallpaper.jpg"));
            assertNotNull(mtz.getEntry("preview/preview_lockscreen_0.jpg"));
            assertTrue(new String(mtz.getInputStream(mtz.getEntry("description.xml"))
                    .readAllBytes()).contains("<title>My Lock</title>"));
            Font font = Font.createFont(Font.TRUETYPE_FONT,
                    mtz.getInputStream(mtz.getEntry("fonts/Arial.ttf")));
            assertEquals("DejaVu Sans", font.getFamily());

            List<String> lockscreen = new ArrayList<String>();
            // The lockscreen entry is itself a zip, read here from inside the archive.
            try (ZipInputStream in = new ZipInputStream(
                    mtz.getInputStream(mtz.getEntry("lockscreen")))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    lockscreen.add(e.getName());
                }
            }
            assertTrue(lockscreen.containsAll(List.of("advance/manifest.xml", "advance/pic_2.png")));
        }
    }

    @Test
    @Order(8)
    void toggleButtonsShowsThemHalfVisible() throws Exception {
        MiuiTester.TransparentButton b = drawn(app.jlpDisplay, "[Button]: btn");
        onEdt(() -> button(app.jpControlPanel, "Toggle Buttons").doClick());
        // Each press flips every button between half visible and fully transparent.
        assertEquals(0.5f, b.alpha);
        onEdt(() -> button(app.jpControlPanel, "Toggle Buttons").doClick());
        assertEquals(0f, b.alpha);
    }

    @Test
    @Order(9)
    void mouseReadoutFollowsThePointer() throws Exception {
        // A daemon thread, so the second window's start can never keep the JVM alive after the
        // tests.
        Thread main = new Thread(() -> MiuiTester.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // an emptied field keeps the saved size
        answer("Settings", d -> {
            Document width = all(d, JTextField.class).get(0).getDocument();
            try {
                width.remove(0, width.getLength());
            } catch (BadLocationException e) {
                throw new AssertionError(e);
            }
        }, "OK");
        // The second window is whichever showing frame is not the app's.
        JFrame frame = waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f != app.jfWindow && f.isShowing()).map(f -> (JFrame) f).findFirst()
                .orElse(null));
        JLayeredPane display = (JLayeredPane) frame.getContentPane().getComponent(0);
        // With the field emptied, the width 400 saved in .config is used.
        assertEquals(400, display.getWidth());
        Robot robot = new Robot();

        assertReadout(robot, display, 30, 40);
        openManifest(frame);
        onEdt(() -> button(frame.getContentPane(), "Preview").doClick());
        // The readout must still follow the pointer after a preview rebuilds the display.
        assertReadout(robot, display, 50, 60);
    }

    static void assertReadout(Robot robot, JLayeredPane display, int x, int y) throws Exception {
        // Moves the real pointer relative to the display's place on screen; the readout is the red
        // label and shows "x, y".
        Point p = display.getLocationOnScreen();
        robot.mouseMove(p.x + x, p.y + y);
        JLabel readout = all(display, JLabel.class).stream()
                .filter(l -> Color.red.equals(l.getForeground())).findFirst().orElseThrow();
        waitFor(() -> readout.getText().equals(x + ", " + y));
    }

    @Test
    void helpPrintsTheInstructions() throws Exception {
        // Runs a fresh JVM on the same class path from the project root; its output must match
        // INSTRUCTIONS.txt exactly and exit with 0.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "tornerix.MiuiTester",
                "--help").directory(ROOT.toFile()).start();
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        String out = new String(p.getInputStream().readAllBytes());

        assertEquals(0, p.waitFor());
        assertEquals(Files.readString(ROOT.resolve("INSTRUCTIONS.txt")), out);
    }
}
