/*
 * JavaFX entry point that publishes the app's name, version and working folder to EssexApp,
 * initialises it, loads the Mpc.fxml view, then shows a centred 850x650 window and hands the scene
 * and stage to the controller.
 */
import com.essex.core.EssexApp;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class MultiPdfConverter extends Application {

    public static String appName = "Multi PDF Converter";
    public static String appDetailName = "Multi PDF Converter";
    public static String appVersion = "5.2";

    @Override
    public void start(Stage stage) throws Exception {
        //set application info
        EssexApp.appName = MultiPdfConverter.appName;
        EssexApp.appDetailName = MultiPdfConverter.appDetailName;
        EssexApp.appVersion = MultiPdfConverter.appVersion;
        EssexApp.appSignature = "YOUR_APP_SIGNATURE";
        // Path of the jar or class folder the controller class was loaded from.
        EssexApp.appWorkingFolder = MpcController.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        //init the app
        EssexApp.init("MultiPdfConverter");
        //Load FXML
        FXMLLoader loader = new FXMLLoader(getClass().getResource("Mpc.fxml"));
        Parent root = loader.load();
        // The controller is read after load, because FXMLLoader creates it only while loading the
        // FXML.
        MpcController controller = loader.getController();
        //Calculate position and sizes and configure stage
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        Double width = 850.0;
        Double height = 650.0;
        // Centres on the primary screen's usable area, e.g. 1920x1040 gives x=(1920-850)/2=535,
        // y=(1040-650)/2=195.
        Double xPos = (screen.getWidth() - width) / 2.0;
        Double yPos = (screen.getHeight() - height) / 2.0;
        Scene scene = new Scene(root, width.intValue(), height.intValue());
        // The initial size is also the minimum, so the window cannot shrink below 850x650.
        stage.setMinWidth(width.intValue());
        stage.setMinHeight(height.intValue());
        stage.setX(xPos);
        stage.setY(yPos);
        stage.setTitle(appName);
        stage.getIcons().add(new Image("media/icon.png"));
        scene.getStylesheets().add("media/style.css");
        stage.setScene(scene);
        stage.show();
        //calls method after loaded
        controller.onLoaded(scene, stage);
    }

    public static void main(String[] args) { launch(args); }
}
