/*
 * Tests the converter the way the main window runs it. Each test loads the controller from its
 * FXML on the JavaFX thread, writes input PDFs or JPGs into a fresh temp folder and converts them
 * into that folder's out subfolder. The convert helper wraps the work in a Task stored as the
 * controller's job, runs it on the test thread and returns the paths the converter could not read.
 * Results are checked by counting files in out, reading page counts and sizes, and sampling output
 * pixels for the red sample mark.
 */
import com.essex.core.EssexLicense;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the converter as MpcController, loaded from Mpc.fxml, does; the licence is never valid here. */
public class EssexPDFConverterTest {

    MpcController controller;
    Path dir;
    Path out;

    /**
     * Each test gets a new input folder with out inside it, so file counts in out see only that
     * test's results. The FXML is loaded through fx so its controls are built on the JavaFX
     * thread.
     */
    @BeforeEach void loadController() throws Exception {
        MultiPdfConverterTest.startToolkit();
        dir = Files.createTempDirectory("mpc-files");
        out = Files.createDirectory(dir.resolve("out"));
        MultiPdfConverterTest.fx(() -> {
            FXMLLoader loader = new FXMLLoader(MultiPdfConverter.class.getResource("Mpc.fxml"));
            loader.load();
            controller = loader.getController();
        });
    }

    EssexPDFConverter converter(Path... files){
        List<String> paths = new ArrayList<String>();
        for (Path file : files) {
            paths.add(file.toString());
        }
        // The licence flag comes from the shared singleton, which is never activated in these
        // tests, so every conversion runs unregistered.
        return new EssexPDFConverter(out.toString(), paths, controller, EssexLicense.getInstance().isActivated());
    }

    List<String> convert(boolean toPdf, Path... files) throws Exception {
        EssexPDFConverter converter = converter(files);
        // The job is set before converting because the converter is handed the controller, and the
        // cancelled-job test shows that conversion stops when this job is cancelled.
        controller.job = new Task<Integer>() {
            @Override protected Integer call() throws Exception {
                converter.convert(toPdf);
                return 0;
            }
        };
        // run executes call on this thread and returns when it ends. get then rethrows any
        // exception from call, wrapped in an ExecutionException, so a failing conversion fails the
        // test.
        controller.job.run();
        controller.job.get();
        // broken holds the full paths of inputs that could not be converted; the tests expect an
        // empty list when all of them succeed.
        return converter.broken;
    }

    Path pdf(String name, int pages) throws Exception {
        Path path = dir.resolve(name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(path.toFile());
        }
        return path;
    }

    Path jpg(String name) throws Exception {
        Path path = dir.resolve(name);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", path.toFile());
        return path;
    }

    /**
     * Samples every second pixel in both directions and counts the strongly red ones, with red
     * above 200 and green below 180. For a 200 by 100 image that is 100 times 50, or 5000 samples,
     * and more than 500 of them must be red.
     */
    static boolean hasRedMark(Path jpg) throws Exception {
        BufferedImage image = ImageIO.read(jpg.toFile());
        int red = 0;
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                int rgb = image.getRGB(x, y);
                if(((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 180){
                    red++;
                }
            }
        }
        return red > 500;
    }

    @Test void everyPageOfEachPdfBecomesAMarkedJpgAtTheSliderQuality() throws Exception {
        Path two = pdf("two.pdf", 2), one = pdf("one.pdf", 1);
        controller.imageQuality.setValue(100);
        assertEquals(List.of(), convert(false, two, one));
        for (String name : List.of("two_1.jpg", "two_2.jpg", "one_1.jpg")) {
            assertTrue(hasRedMark(out.resolve(name)), name);
        }
        assertEquals(3, out.toFile().list().length);
        assertEquals(1.0, controller.progressBar.getProgress(), 0.001);

        // The same page is converted again under the same name at the slider's minimum, so a
        // smaller file than at 100 shows the slider's value reaches the encoder.
        long best = Files.size(out.resolve("one_1.jpg"));
        controller.imageQuality.setValue(controller.imageQuality.getMin());
        convert(false, one);
        assertTrue(Files.size(out.resolve("one_1.jpg")) < best);
    }

    @Test void theDemoConvertsTwoJpgsToMarkedOnePagePdfs() throws Exception {
        // Three images go in but only two PDFs come out, named after the first two inputs with the
        // extension swapped, .jpeg included. The page is as wide as the 200-pixel image.
        assertEquals(List.of(), convert(true, jpg("a.jpg"), jpg("b.jpeg"), jpg("c.jpg")));
        assertEquals(List.of("a.pdf", "b.pdf"), List.of(out.toFile().list()).stream().sorted().toList());
        try (PDDocument document = Loader.loadPDF(out.resolve("a.pdf").toFile())) {
            assertEquals(1, document.getNumberOfPages());
            assertEquals(200, document.getPage(0).getMediaBox().getWidth(), 0.001);
            assertTrue(new PDFTextStripper().getText(document).contains(EssexPDFConverter.SAMPLE_MARK));
        }
    }

    @Test void aFileThatCannotBeReadIsNamedAndTheOthersStillConvert() throws Exception {
        Path corrupt = Files.writeString(dir.resolve("corrupt.pdf"), "not a pdf");
        Path notImage = Files.writeString(dir.resolve("bad.jpg"), "not an image");
        // Each unreadable input is returned by its full path, and the readable file after it is
        // still converted, in both directions.
        assertEquals(List.of(corrupt.toString()), convert(false, corrupt, pdf("good.pdf", 1)));
        assertTrue(Files.exists(out.resolve("good_1.jpg")));
        assertEquals(List.of(notImage.toString()), convert(true, notImage, jpg("fine.jpg")));
        assertTrue(Files.exists(out.resolve("fine.pdf")));
    }

    @Test void aCancelledJobConvertsNothingMore() throws Exception {
        EssexPDFConverter converter = converter(pdf("one.pdf", 1));
        controller.job = new Task<Integer>() {
            @Override protected Integer call() {
                return 0;
            }
        };
        // The job is cancelled before convert runs on this thread, so out must stay empty.
        controller.job.cancel();
        converter.convert(false);
        assertEquals(0, out.toFile().list().length);
    }

    @Test void theDesktopItselfBecomesItsConvertedFilesFolder() throws Exception {
        // user.home points at the temp folder, so the Desktop folder made under it is taken as the
        // desktop. Only the desktop gets a Converted Files subfolder, created by the call, while
        // any other folder comes back unchanged.
        System.setProperty("user.home", dir.toString());
        File desktop = Files.createDirectory(dir.resolve("Desktop")).toFile();
        assertEquals(new File(desktop, "Converted Files"), MpcUtils.getConvertedPath(desktop));
        assertTrue(new File(desktop, "Converted Files").isDirectory());
        assertEquals(out.toFile(), MpcUtils.getConvertedPath(out.toFile()));
    }
}
