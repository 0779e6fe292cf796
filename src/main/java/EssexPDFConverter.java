/*
 * Runs the conversion over the shared controller: convert picks how many files to process, then
 * sends each file to convertToJpg or convertToPdf and reports progress after each step. The count
 * field is set at the start of convert, and showProgress reads it to scale the progress bar, so
 * convert must run before any progress is shown. The controller's job is polled before each file
 * and each page, so a cancel stops at the next boundary and keeps the output already written.
 * Failures reported as MpcException only mark the file in broken, and any other exception ends
 * convert.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Converts every page of each PDF to a JPG, or each JPG to a one-page PDF, into the result folder.
 * Without a licence only the first DEMO_LIMIT files are converted, each output marked "sample".
 * A file that can't be read is added to broken and the others still convert.
 */
public class EssexPDFConverter {

    public static final int TO_JPG = 0;
    public static final int TO_PDF = 1;
    /**
     * Number of files converted without a licence. With 5 files chosen and no licence, only the
     * first 2 are converted.
     */
    public static final int DEMO_LIMIT = 2;
    public static final String SAMPLE_MARK = "sample";
    /**
     * Render resolution for PDF pages. A letter page (8.5 × 11 in) at 150 DPI becomes a 1275 ×
     * 1650 pixel image.
     */
    public static final float DPI = 150;

    public List<String> broken = new ArrayList<String>();

    private String resultPath;
    private List<String> files;
    private MpcController controller;
    private boolean isActivated;
    private int count;

    public EssexPDFConverter(String resultPath, List<String> files, MpcController controller, boolean isActivated){
        this.resultPath = resultPath;
        this.files = files;
        this.controller = controller;
        this.isActivated = isActivated;
    }

    public void convert(boolean toPdf) throws Exception {
        // A count of zero means the loop never runs, so showProgress never divides by it.
        count = isActivated ? files.size() : Math.min(DEMO_LIMIT, files.size());
        for (int i = 0; i < count && !controller.job.isCancelled(); i++) {
            File file = new File(files.get(i));
            // The progress calls at 0 and 1 frame each file, so the bar still moves on when a file
            // lands in broken.
            showProgress(file, i, 0);
            try {
                if(toPdf){
                    convertToPdf(file);
                }
                else {
                    convertToJpg(file, i);
                }
            }
            catch (MpcException e) {
                EssexApp.logger.error(e.getMessage());
                broken.add(file.getPath());
            }
            showProgress(file, i, 1);
        }
    }

    private void convertToJpg(File file, int index) throws Exception {
        // Maps the quality control to the 0–1 range the JPEG writer expects. A value of 80 with a
        // maximum of 100 gives 0.8.
        float quality = (float) (controller.imageQuality.getValue() / controller.imageQuality.getMax());
        PDDocument document;
        try {
            // The document is loaded outside the try-with-resources, so a load failure becomes an
            // MpcException. A document that did load is still closed after rendering.
            document = Loader.loadPDF(file);
        } catch (IOException e) {
            throw new MpcException("Can't read PDF " + file.getPath() + ": " + e.getMessage());
        }
        try (document) {
            PDFRenderer renderer = new PDFRenderer(document);
            int pages = document.getNumberOfPages();
            for (int page = 0; page < pages && !controller.job.isCancelled(); page++) {
                BufferedImage image;
                try {
                    // JPEG has no alpha channel, so pages are rendered as plain RGB.
                    image = renderer.renderImageWithDPI(page, DPI, ImageType.RGB);
                } catch (IOException | RuntimeException e) {
                    throw new MpcException("Can't render page " + (page + 1) + " of " + file.getPath() + ": " + e.getMessage());
                }
                if(!isActivated){
                    Graphics2D graphics = image.createGraphics();
                    graphics.setColor(new Color(255, 0, 0, 128));
                    // The mark's font size is a fifth of the image width. A 1275 px page gets a
                    // 255 px font, drawn half-transparent because alpha is 128.
                    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, image.getWidth() / 5));
                    int width = graphics.getFontMetrics().stringWidth(SAMPLE_MARK);
                    // drawString takes the baseline as its y value, so the text sits just above
                    // the vertical centre.
                    graphics.drawString(SAMPLE_MARK, (image.getWidth() - width) / 2, image.getHeight() / 2);
                    graphics.dispose();
                }
                // The page number is 1-based. Page 3 of "report.v2.pdf" becomes "report.v2_3.jpg".
                writeJpg(image, quality, new File(resultPath, baseName(file) + "_" + (page + 1) + ".jpg"));
                // Progress within the file: after page 2 of 4, fileDone is 0.5.
                showProgress(file, index, (page + 1.0) / pages);
            }
        }
    }

    private void writeJpg(BufferedImage image, float quality, File result) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        // MODE_EXPLICIT is needed for the quality setting to take effect. The writer is disposed
        // in finally even when the write fails, and both streams are closed by the try.
        try (OutputStream out = new FileOutputStream(result); ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    private void convertToPdf(File file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDImageXObject image;
            try {
                // The image type is detected from the file's content, not its extension.
                image = PDImageXObject.createFromFileByContent(file, document);
            } catch (IOException | RuntimeException e) {
                throw new MpcException("Can't read image " + file.getPath() + ": " + e.getMessage());
            }
            // The page is sized in points to the image's pixel size, so drawing at 0,0 at natural
            // size fills it exactly.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(image, 0, 0);
                if(!isActivated){
                    PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
                    float size = image.getWidth() / 5f;
                    content.beginText();
                    content.setNonStrokingColor(Color.RED);
                    content.setFont(font, size);
                    // getStringWidth is in thousandths of an em, so dividing by 1000 and
                    // multiplying by size gives the width in points. That width centres the mark
                    // horizontally, and y is the baseline at half the height.
                    content.newLineAtOffset((image.getWidth() - font.getStringWidth(SAMPLE_MARK) / 1000 * size) / 2, image.getHeight() / 2f);
                    content.showText(SAMPLE_MARK);
                    content.endText();
                }
            }
            document.save(new File(resultPath, baseName(file) + ".pdf"));
        }
    }

    private static String baseName(File file){
        // Only the last extension is removed: "a.b.jpg" gives "a.b", and a name with no dot is
        // unchanged.
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    /** Moves the progress bar to the part done of the file at index, and names that file in its label. */
    private void showProgress(File file, int index, double fileDone){
        // JavaFX controls may only be changed on the application thread, so the update is posted
        // there.
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // With 2 files, index 1 and fileDone 0.5 give (1 + 0.5) / 2 = 0.75.
                controller.progressBar.setProgress((index + fileDone) / count);
                controller.progressBarLabel.setText(EssexLanguageBroker.getText("txt.converting", "Converting {0} ({1} of {2})", file.getName(), index + 1, count));
            }
        });
    }
}
