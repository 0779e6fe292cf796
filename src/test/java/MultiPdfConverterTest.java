/*
 * Tests the application as a user would, through its real window. JavaFX is started once for the
 * whole JVM, and each test points user.home at a new temp folder and builds a new stage, so
 * settings and the app folder start empty. Actions run on the JavaFX thread through fx, which
 * blocks until they finish. Controls are found by CSS id, clicks, key presses and file drops are
 * fired as synthetic events, and results are read back from the controls and the saved settings.
 * Calling start again within a test stands for the next launch and shows what the settings carried
 * over.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListView;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Starts the real window, as MultiPdfConverter does, in a new user.home for each test. */
public class MultiPdfConverterTest {

    /**
     * Lets the actions passed to fx throw checked exceptions.
     */
    interface FxAction { void run() throws Exception; }

    /**
     * Static because the toolkit and the current window outlive each test instance, and
     * EssexPDFConverterTest shares them.
     */
    static boolean started;
    static Stage stage;
    Path home;

    /** Starts JavaFX once; the update check at start finds no server there and stays quiet. */
    static void startToolkit() {
        // Platform.startup may run only once per JVM, so the flag guards it. Implicit exit is
        // turned off so that closing the last stage in start does not shut JavaFX down for the
        // tests that follow.
        if(!started){
            System.setProperty("essex.server", "http://127.0.0.1:1");
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /**
     * Runs the action on the JavaFX thread and waits at most 30 seconds. An exception thrown there
     * completes the future exceptionally, so get rethrows it on the test thread, wrapped in an
     * ExecutionException.
     */
    static void fx(FxAction action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Closes the previous window before opening a new one, so lookups only see the latest stage.
     */
    static void start() throws Exception {
        fx(() -> {
            if(stage != null){
                stage.close();
            }
            stage = new Stage();
            new MultiPdfConverter().start(stage);
        });
    }

    @BeforeEach void startInNewHome() throws Exception {
        home = Files.createTempDirectory("mpc-home");
        // user.home is set before the window starts because the app folder and its settings and
        // log files are made under it.
        System.setProperty("user.home", home.toString());
        startToolkit();
        start();
    }

    /**
     * Returns null when nothing matches, which tests use to check that a node has left the scene.
     */
    static Node lookup(String selector){
        return stage.getScene().lookup(selector);
    }

    @SuppressWarnings("unchecked")
    static ChoiceBox<Object> typeBox(){
        return (ChoiceBox<Object>) lookup("#convertTypeBox");
    }

    static EssexListView list(){
        return (EssexListView) lookup("#filesList");
    }

    static void choose(String label){
        // Matches items by toString, which for the box's entries is the label shown.
        for (Object item : new ArrayList<Object>(typeBox().getItems())) {
            if(item.toString().equals(label)){
                typeBox().getSelectionModel().select(item);
            }
        }
    }

    static List<String> names(){
        List<String> names = new ArrayList<String>();
        for (EssexListCellVal cell : list().getItems()) {
            names.add(cell.toString());
        }
        return names;
    }

    static void click(Node node){
        // A single primary-button click event fired straight at the node, so its handlers run
        // without a real mouse or screen position.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    static void drop(Node target, Path... paths){
        List<File> files = new ArrayList<File>();
        for (Path path : paths) {
            files.add(path.toFile());
        }
        ClipboardContent content = new ClipboardContent();
        content.putFiles(files);
        // Dragboard has no public constructor, so one is made over a local clipboard through
        // JavaFX's internal helpers. The drop then arrives with the files as content and COPY as
        // the mode.
        Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        board.setContent(content);
        target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
    }

    /**
     * Empty files in the home folder are used; these tests only check which names the list takes
     * and where the chooser folder points.
     */
    Path file(String name) throws Exception {
        return Files.createFile(home.resolve(name));
    }

    @Test void startOpensStepOneWithStatusBarAndMakesTheAppFolder() {
        assertEquals("Multi PDF Converter", stage.getTitle());
        assertTrue(stage.getMinWidth() >= 850 && stage.getMinHeight() >= 650);
        assertFalse(stage.getIcons().isEmpty());
        // With no type saved, the box shows its prompt item and adding files stays disabled.
        assertEquals("Choose File Type:", typeBox().getValue().toString());
        assertTrue(lookup("#stepFirstImg").isVisible());
        assertTrue(lookup("#addFileBtn").isDisabled());
        // The status text is the first child of the status bar and names the unregistered state,
        // since no licence is valid here.
        Label status = (Label) ((HBox) lookup(".status-bar")).getChildren().get(0);
        assertTrue(status.getText().contains("unregistered"));
        Path appFolder = home.resolve(".MultiPdfConverter");
        assertTrue(Files.exists(appFolder.resolve("settings.json")));
        assertTrue(Files.exists(appFolder.resolve("MultiPdfConverter.log")));
    }

    @Test void chosenTypeEnablesItsControlsAndComesBackAtTheNextStart() throws Exception {
        fx(() -> choose("Convert PDF to JPG"));
        assertTrue(lookup("#imageQuality").isVisible());
        assertFalse(lookup("#addFileBtn").isDisabled());
        // Choosing a type removes the step-one image from the scene rather than hiding it, so the
        // lookup finds nothing.
        assertNull(lookup("#stepFirstImg"));
        // The new window shows the type chosen before, so the choice is kept across starts.
        start();
        assertEquals("Convert PDF to JPG", typeBox().getValue().toString());
        fx(() -> choose("Convert JPG to PDF"));
        assertFalse(lookup("#imageQuality").isVisible());
        start();
        assertEquals("Convert JPG to PDF", typeBox().getValue().toString());

        ImageView sound = (ImageView) lookup("#soundToggleBtn");
        fx(() -> click(sound));
        assertTrue(sound.getImage().getUrl().endsWith("sound_off.png"));
    }

    @Test void eachTypeKeepsItsOwnListOfAllowedFilesAndClearGoesBackToStepOne() throws Exception {
        Path first = file("first.pdf"), second = file("second.PDF"), photo = file("photo.jpg");
        fx(() -> {
            choose("Convert PDF to JPG");
            list().addFileToList(first.toFile());
            list().addFileToList(photo.toFile());
            list().addFileToList(second.toFile());
        });
        // The PDF type keeps both PDFs in the order they were added, whatever the case of the
        // extension, and leaves out the JPG.
        assertEquals(List.of("first.pdf", "second.PDF"), names());
        // the file chooser opens where the files were taken from
        assertEquals(home.toString(), EssexApp.settings.get(list().defaultChooseProp));

        fx(() -> choose("Convert JPG to PDF"));
        // Each type has its own list. Switching shows the JPG list, which is empty so far, and
        // switching back restores the PDF list, which also survives a restart.
        assertEquals(List.of(), names());
        fx(() -> list().addFileToList(photo.toFile()));
        fx(() -> choose("Convert PDF to JPG"));
        assertEquals(List.of("first.pdf", "second.PDF"), names());
        start();
        assertEquals(List.of("first.pdf", "second.PDF"), names());

        fx(() -> {
            // Selecting all and clicking remove empties only the PDF list; the JPG list is
            // untouched, as the next step shows.
            list().getSelectionModel().selectAll();
            click(lookup("#removeItemBtn"));
        });
        assertEquals(List.of(), names());

        fx(() -> choose("Convert JPG to PDF"));
        assertEquals(List.of("photo.jpg"), names());
        // Clear resets the type to the prompt, deletes the saved type and saves the JPG list as an
        // empty JSON array.
        fx(() -> ((Button) lookup("#clearTableBtn")).fire());
        assertEquals("Choose File Type:", typeBox().getValue().toString());
        assertNull(EssexApp.settings.get("convertType"));
        assertEquals("[]", EssexApp.settings.get("jpgFiles"));
    }

    @Test void droppedFilesAreTakenByExtensionAndInStepOneChooseTheType() throws Exception {
        Path notes = file("notes.txt"), photo = file("photo.jpeg"), document = file("document.pdf");
        // In step one a drop both sets the type from the files and adds them: the JPG type is
        // picked and the text file is left out.
        fx(() -> drop(list(), notes, photo));
        assertEquals("Convert JPG to PDF", typeBox().getValue().toString());
        assertEquals(List.of("photo.jpeg"), names());

        // A later drop on the drop area adds nothing when no file fits the type already chosen.
        fx(() -> drop(lookup("#dragVbox"), document, notes));
        assertEquals(List.of("photo.jpeg"), names());
    }

    @Test void helpAndTheLogFileOpenThroughTheDesktop() throws Exception {
        // XDG_OPEN_LOG names the file this test reads back to see what the desktop was asked to
        // open.
        Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));
        Files.deleteIfExists(opened);
        fx(() -> {
            choose("Convert PDF to JPG");
            ((Button) lookup("#helpBtn")).fire();
            // Ctrl+D released on the root asks for the log file to be opened.
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, true, false, false));
        });
        List<String> expected = List.of("http://vendor.example/help?mac5.2", EssexApp.logPath);
        // Opening may finish after fx returns, so the file is polled every 100 ms for up to 100
        // tries, about 10 seconds, until both entries appear.
        for (int i = 0; i < 100 && !(Files.exists(opened) && Files.readAllLines(opened).containsAll(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readAllLines(opened).containsAll(expected));
    }
}
