/*
 * Drives a JavaFX window that converts PDF files to JPG images or JPG images to PDF. onLoaded
 * wires the handlers in baseEvents and opens a first step, where the user must pick a conversion
 * type from a choice box that starts with a placeholder entry; dropping a file at that step picks
 * the type from the file's extension. Choosing a type points filesList at that type's settings key
 * and allowed extensions, reloads the saved list and enables the controls. mergeFiles asks for an
 * output folder and runs EssexPDFConverter on a background Task whose success, failure and cancel
 * handlers update the window. License validation and update checks run on their own threads and
 * post UI work back through Platform.runLater.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexDialogs;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListEvent;
import com.essex.core.EssexListView;
import com.essex.core.EssexSettings;
import com.essex.core.EssexStatusBar;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * Controls are injected by FXML, but initialize does nothing, so onLoaded must be called once
 * after loading; the dialogs, the status bar and every handler are only set up there.
 */
public class MpcController implements Initializable {

    @FXML
    private Button addFileBtn;
    /**
     * Queued input files; which settings key it saves to and which extensions it accepts both
     * change with the selected conversion type.
     */
    @FXML
    public EssexListView filesList;
    @FXML
    private Button clearTableBtn;
    @FXML
    private Button convertBtn;
    @FXML
    private Button cancelMergeBtn;
    @FXML
    private Button removeItemBtn;
    @FXML
    private Button helpBtn;
    @FXML
    private AnchorPane rootPane;
    @FXML
    private MenuItem activateMenu;
    @FXML
    private MenuItem updatesMenu;
    @FXML
    private MenuItem closeMenu;
    @FXML
    private MenuItem helpPageMenu;
    @FXML
    private MenuItem purchaseMenu;
    @FXML
    private MenuItem aboutMenu;
    @FXML
    private MenuItem chooseFilesMenu;
    /**
     * Shown only while a conversion job runs, together with progressBarLabel and cancelMergeBtn.
     */
    @FXML
    public ProgressBar progressBar;
    @FXML
    public Label progressBarLabel;
    @FXML
    private CheckBox openCheckbox;
    @FXML
    private Label dragLabel;
    @FXML
    private Label dragOR;
    @FXML
    private Button dragBtn;
    @FXML
    private VBox dragVbox;
    @FXML
    private MenuBar menuBar;
    @FXML
    private HBox hboxPane;
    @FXML
    private Label imageQualityLabel;
    /**
     * Visible only when converting PDF to JPG; onConvertTypeChoose and loadStep1Screen switch it.
     */
    @FXML
    public Slider imageQuality;
    /**
     * Raw-typed box whose items are EssexChoiceBoxItem values, so every read of the selection
     * casts; during the first step its first item is the placeholder choiceFirstElem.
     */
    @FXML
    private ChoiceBox convertTypeBox;
    /**
     * Removed from choiceBoxContainer once a real type is chosen and put back at index 0 by
     * loadStep1Screen, so it sits before the choice box again.
     */
    @FXML
    private ImageView stepFirstImg;
    @FXML
    private HBox choiceBoxContainer;
    /**
     * An ImageView used as a button: each click flips soundOn and swaps the on/off icon.
     */
    @FXML
    public ImageView soundToggleBtn;

    public Logger logger = EssexApp.logger;
    public EssexSettings settings = EssexApp.settings;
    public EssexLicense licenseEngine = EssexLicense.getInstance();
    /**
     * Null until onLoaded creates it; the update check started in onLoaded runs after this
     * assignment, so its callbacks find it set.
     */
    public EssexDialogs dialogs;
    /**
     * Created near the end of onLoaded, after the license check thread has started, which is why
     * the refreshes elsewhere test it for null.
     */
    public EssexStatusBar statusBar;

    /**
     * While true, onFilesListChange skips saveListInSettings; filesSafeCleanUp sets it only around
     * filesList.cleanUp, so emptying the list on a type switch does not overwrite a saved list
     * through that path.
     */
    public boolean preventFilesPropSave = false;
    /**
     * True during the first step, when no type is chosen; the list's drop handler then picks the
     * type from the dropped files. loadStep1Screen sets it and onConvertTypeChoose clears it.
     */
    public boolean isDragAutoGuess = false;

    /**
     * Settings keys: the saved file list for PDF-to-JPG lives under pdfFilesProp and the one for
     * JPG-to-PDF under jpgFilesProp, so switching type restores the other list.
     */
    public String neverCheckUpdatesOnStartProp = "neverCheckUpdateOnStart";
    public String pdfFilesProp = "pdfFiles";
    public String jpgFilesProp = "jpgFiles";
    public String convertTypeProp = "convertType";

    /**
     * Placeholder entry; its type -1 matches neither converter constant, so isToPDF and isToJPG
     * both return false while it is selected.
     */
    EssexChoiceBoxItem choiceFirstElem = new EssexChoiceBoxItem("Choose File Type:", -1);
    EssexChoiceBoxItem choiceToJpg = new EssexChoiceBoxItem("Convert PDF to JPG", EssexPDFConverter.TO_JPG);
    EssexChoiceBoxItem choiceToPdf = new EssexChoiceBoxItem("Convert JPG to PDF", EssexPDFConverter.TO_PDF);

    public boolean soundOn = true;

    /**
     * The current conversion task, set by mergeFiles and cancelled by cancelMergeBtn; it stays
     * null until the first conversion. isLicenseValid and updatesCheck use local variables of the
     * same name and do not touch it.
     */
    public Task job;

    /**
     * Returns this controller; mergeFiles hands it to EssexPDFConverter.
     */
    public MpcController getMpcController(){
        return this;
    }

    /**
     * Left empty because setup needs the scene and stage, which onLoaded receives.
     */
    @Override public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Order matters: handlers are attached first so the selections made further down reach the
     * choice box listener. The license check starts on its own thread before the initial
     * visibility is set.
     */
    public void onLoaded(Scene scene, Stage stage){
        baseEvents();
        isLicenseValid();

        // Start state: no files yet, so removing, clearing and converting are off and the drag
        // hints are shown; progress, cancel and quality controls stay hidden until needed.
        progressBar.setVisible(false);
        removeItemBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        convertBtn.setDisable(true);
        dragLabel.setVisible(true);
        dragOR.setVisible(true);
        dragBtn.setVisible(true);
        dragVbox.setVisible(true);
        progressBarLabel.setVisible(false);
        cancelMergeBtn.setVisible(false);
        imageQuality.setVisible(false);
        imageQualityLabel.setVisible(false);
        chooseFilesMenu.setVisible(false);

        soundToggleBtn.setCursor(Cursor.HAND);

        // Native libraries are looked up in the "lib" folder next to the jar and in the jar folder itself
        String libPath = EssexApp.getJarWorkingFolder() + File.separator + "lib" + File.pathSeparator + EssexApp.getJarWorkingFolder();
        // Set before any conversion can start, because JNA reads this property when it loads a
        // native library.
        System.setProperty("jna.library.path", libPath);
        logger.debug("Setting jna.library.path to: " + libPath);

        // Selects the placeholder first; restoring a saved type below then fires the choice box
        // listener, which drops the placeholder and calls onConvertTypeChoose to load that type's
        // saved list.
        loadStep1Screen();

        String convertType = settings.get(convertTypeProp);
        if(convertType != null){
            // Any stored value other than "pdf" restores PDF-to-JPG; with nothing stored the
            // window stays at the first step.
            if(convertType.equals("pdf")){
                convertTypeBox.getSelectionModel().select(choiceToPdf);
            }
            else {
                convertTypeBox.getSelectionModel().select(choiceToJpg);
            }
        }

        filesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        dialogs = new EssexDialogs(rootPane);

        // Ctrl+D, checked on key release anywhere in the scene, opens the log file with the
        // system's default program.
        final KeyCombination debug = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);

        scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent keyEvent) {
                if (debug.match(keyEvent)) {
                    EssexApp.systemOpenFile(new File(EssexApp.logPath));
                }
            }
        });

        // Null means the user never set the option, so a silent check runs; only a stored true
        // skips it.
        Boolean neverCheckUpdate = settings.getBoolean(neverCheckUpdatesOnStartProp);
        if(neverCheckUpdate == null || neverCheckUpdate.equals(false)){
            updatesCheck(true);
        }

        statusBar = new EssexStatusBar(rootPane);

        // Every change to the list runs onFilesListChange, which refreshes the buttons and hints
        // and saves the list.
        filesList.setOnFilesListChange(new EssexListEvent() {
            public void handle() {
                onFilesListChange();
            }
        });

    }

    public void baseEvents(){

        // Drops on this overlay go straight to filesList.onDragDropped, without the type-guessing
        // step of the list's own drop handler.
        dragVbox.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent dragEvent) {
                filesList.onDragDropped(dragEvent);
            }
        });
        dragVbox.setOnDragOver(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent dragEvent) {
                filesList.onDragOver(dragEvent);
            }
        });

        // Any change of the selected item enables the remove button; enableBasicControls leaves it
        // alone, so after a conversion it waits for the next selection change.
        filesList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
            @Override public void changed(ObservableValue<?> observableValue, Object oldValue, Object newValue) {
                removeItemBtn.setDisable(false);
            }
        });

        filesList.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent dragEvent) {

                // Files are checked in drop order and the first PDF or JPEG decides the type.
                // Example: dropping notes.txt then scan.jpeg fails both checks for notes.txt,
                // passes the jpg check for scan.jpeg, selects choiceToPdf and then forwards the
                // drop.
                if(isDragAutoGuess){
                    // No conversion type chosen yet: pick it from the first dropped file that is a PDF or a JPEG
                    Dragboard db = dragEvent.getDragboard();
                    if (db.hasFiles()) {
                        // Kept so the wider extension set can be restored when no dropped file
                        // matches.
                        String[] exts = filesList.allowedExtensions;
                        for (File file:db.getFiles()) {
                            // Decodes percent-escapes in the path before the extension check.
                            File decodedFile = new File(URLDecoder.decode(file.getAbsolutePath()));
                            filesList.setAllowedExtensions(new String[]{"pdf"});
                            if(filesList.isFileDragable(decodedFile)){
                                // Selecting runs the choice box listener first, which switches the
                                // list to the PDF settings key and extensions, so the forwarded
                                // drop is added to the right list.
                                convertTypeBox.getSelectionModel().select(choiceToJpg);
                                filesList.onDragDropped(dragEvent);
                                return;
                            }
                            else {
                                filesList.setAllowedExtensions(new String[]{"jpg", "jpeg"});
                                if(filesList.isFileDragable(decodedFile)){
                                    convertTypeBox.getSelectionModel().select(choiceToPdf);
                                    filesList.onDragDropped(dragEvent);
                                    return;
                                }
                            }
                        }

                        // No file matched, so the original extensions come back and the drop is
                        // not forwarded.
                        filesList.setAllowedExtensions(exts);
                    }
                }
                else {
                    filesList.onDragDropped(dragEvent);
                }

            }
        });

        removeItemBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                filesList.removeSelected();
            }
        });
        activateMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                showLicenseEnter();
            }
        });
        closeMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                Platform.exit();
            }
        });
        updatesMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                updatesCheck(false);
            }
        });
        helpBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                EssexApp.openWebpage(getHelpUrl());
            }
        });
        helpPageMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                EssexApp.openWebpage(getHelpUrl());
            }
        });
        purchaseMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                // Query tag is a platform prefix followed by the app version, e.g. "?win" plus the
                // version on Windows and "?mac" plus the version elsewhere.
                String arg = "?mac" + EssexApp.appVersion;
                if(EssexApp.isWindows()){
                    arg = "?win" + EssexApp.appVersion;
                }
                EssexApp.openWebpage("http://vendor.example/buy" + arg);
            }
        });
        aboutMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                showAboutDialog();
            }
        });
        cancelMergeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                // No job exists before the first conversion, so a click then does nothing.
                if(job != null){
                    job.cancel();
                }
            }
        });
        soundToggleBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                if(soundOn){
                    soundToggleBtn.setImage(new Image("media/sound_off.png"));
                    soundOn = false;
                }
                else {
                    soundToggleBtn.setImage(new Image("media/sound_on.png"));
                    soundOn = true;
                }
            }
        });
        // Reacts to a real type being picked; a null value and the placeholder are both ignored.
        convertTypeBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override public void changed(ObservableValue observableValue, Object oldItem, Object newItem) {
                if(newItem == null){
                    return;
                }

                EssexChoiceBoxItem selected = (EssexChoiceBoxItem)newItem;

                // On the first real pick the placeholder is still listed: the items are emptied,
                // the two real choices are re-added without it, and the step image is removed.
                if(selected.type != choiceFirstElem.type){
                    if(convertTypeBox.getItems().contains(choiceFirstElem)){
                        ObservableList<String> observableList = FXCollections.observableList(convertTypeBox.getItems());
                        observableList.clear();
                        convertTypeBox.setItems(observableList);
                        populateConvertType(false);
                        choiceBoxContainer.getChildren().remove(stepFirstImg);
                    }
                    // Reselects the picked item, since the items were just rebuilt, then applies
                    // the type.
                    convertTypeBox.getSelectionModel().select(newItem);
                    onConvertTypeChoose();
                }
            }
        });
    }

    /**
     * Items are added in the order placeholder, to-JPG, to-PDF; getConversionType returns indexes
     * that depend on this order.
     */
    public void populateConvertType(boolean first){
        if(first){
            convertTypeBox.getItems().add(choiceFirstElem);
        }
        convertTypeBox.getItems().add(choiceToJpg);
        convertTypeBox.getItems().add(choiceToPdf);
    }

    /**
     * Empties the visible list without saving it, then reloads the chosen type's list from its own
     * settings key and stores the type, so the next start reopens it. With nothing or the
     * placeholder selected, neither branch runs after the controls are enabled.
     */
    public void onConvertTypeChoose(){
        filesSafeCleanUp();
        filesList.setDisable(false);
        enableBasicControls();
        filesList.setDisable(false);
        chooseFilesMenu.setVisible(true);
        isDragAutoGuess = false;

        if(isToPDF()){
            filesList.setFilesProp(jpgFilesProp);
            filesList.loadListFromSettings();
            // Refreshes buttons and drag hints for the reloaded list and saves it back under the
            // new key.
            onFilesListChange();

            String[] allowedExts = new String[]{"jpg", "jpeg"};
            filesList.setAllowedExtensions(allowedExts);

            imageQuality.setVisible(false);
            imageQualityLabel.setVisible(false);
            // Stored as "pdf" or "jpg"; onLoaded reads this value back to restore the type.
            settings.set(convertTypeProp, "pdf");
        }
        else if(isToJPG()){
            filesList.setFilesProp(pdfFilesProp);
            filesList.loadListFromSettings();
            onFilesListChange();

            String[] allowedExts = new String[]{"pdf"};
            filesList.setAllowedExtensions(allowedExts);

            imageQuality.setVisible(true);
            imageQualityLabel.setVisible(true);
            settings.set(convertTypeProp, "jpg");
        }
    }

    /**
     * Pairs the flag with cleanUp so onFilesListChange does not save the empty list.
     */
    public void filesSafeCleanUp(){
        preventFilesPropSave = true;
        filesList.cleanUp();
        preventFilesPropSave = false;
    }

    /**
     * Returns to the first step: the placeholder and step image are restored if missing, every
     * file type is accepted and auto-guessing is on, so a drop can choose the type.
     */
    public void loadStep1Screen(){
        // An empty box is filled with the placeholder; a box that has lost it is emptied and
        // refilled, so the placeholder ends up first.
        if(convertTypeBox.getItems().size() == 0){
            populateConvertType(true);
        }
        if(!convertTypeBox.getItems().contains(choiceFirstElem)){
            ObservableList<String> observableList = FXCollections.observableList(convertTypeBox.getItems());
            observableList.clear();
            convertTypeBox.setItems(observableList);
            populateConvertType(true);
        }
        if(!choiceBoxContainer.getChildren().contains(stepFirstImg)){
            choiceBoxContainer.getChildren().add(0, stepFirstImg);
        }

        // Selecting the placeholder is ignored by the choice box listener, so no type is applied
        // here.
        convertTypeBox.getSelectionModel().select(choiceFirstElem);
        disableBasicControls();
        stepFirstImg.setVisible(true);
        dragVbox.setVisible(false);
        imageQuality.setVisible(false);
        chooseFilesMenu.setVisible(false);
        imageQualityLabel.setVisible(false);
        // disableBasicControls turned the list off; it is switched back on so it can still take
        // dropped files at this step.
        filesList.setDisable(false);
        filesList.setAllowedExtensions(new String[]{"pdf", "jpg", "jpeg"});
        isDragAutoGuess = true;
    }

    /**
     * Clears both saved lists, saves the now empty current list under its current key, and returns
     * to the first step.
     */
    @FXML
    public void clearTable(Event e){
        filesList.cleanUp();

        settings.set(jpgFilesProp, new JSONArray());
        settings.set(pdfFilesProp, new JSONArray());
        filesList.saveListInSettings();

        loadStep1Screen();

        // Removing the stored type makes the next start open at the first step; settings are saved
        // only when a type was stored.
        if(settings.get(convertTypeProp) != null){
            settings.settingsJson.remove(convertTypeProp);
            settings.save();
            if(statusBar != null){
                statusBar.refreshData();
            }
        }

    }

    /**
     * Runs checkValidate off the FX thread; the status bar refresh is posted back with
     * Platform.runLater because UI nodes may only be touched on the FX thread.
     */
    public void isLicenseValid(){
        final Task job = new Task<Integer>(){
            @Override protected Integer call() throws Exception {
                licenseEngine.checkValidate();
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        if(statusBar != null){
                            statusBar.refreshData();
                        }
                    }
                });
                return 1;
            }
        };

        final Thread worker = new Thread(job);
        worker.start();
    }

    /**
     * False when nothing is selected or when the placeholder is selected.
     */
    public boolean isToPDF(){
        EssexChoiceBoxItem val = ((EssexChoiceBoxItem)convertTypeBox.getSelectionModel().getSelectedItem());

        if(val == null){
            return false;
        }

        return val.type == EssexPDFConverter.TO_PDF;
    }
    public boolean isToJPG(){
        EssexChoiceBoxItem val = ((EssexChoiceBoxItem)convertTypeBox.getSelectionModel().getSelectedItem());

        if(val == null){
            return false;
        }

        return val.type == EssexPDFConverter.TO_JPG;
    }

    /**
     * A start-up check (true) only speaks up when a newer version is found; a manual check also
     * reports an up-to-date version and a failure. If getLatestVersion returns null, nothing is
     * shown either way.
     */
    public void updatesCheck(Boolean isOnStart){

        // Copied into a local so the anonymous task and handler can read it.
        Boolean showAfterwards = !isOnStart;

        final Task job = new Task<Void>(){
            @Override public Void call() throws Exception {
                String version = licenseEngine.getLatestVersion();
                if(version != null){
                    // A positive result is taken to mean the server version is newer, which opens
                    // the update dialog on the FX thread.
                    if(EssexApp.compareVersions(version, EssexApp.appVersion) > 0){
                        logger.debug("New version is available: " + version + "; Current: " + EssexApp.appVersion + ";");
                        Platform.runLater(new Runnable() {
                            @Override public void run() {
                                showUpdateDialog(version);
                            }
                        });
                    }
                    else if(showAfterwards) {
                        Platform.runLater(new Runnable() {
                            @Override public void run() {
                                dialogs.showVersionIsOkDialog();
                            }
                        });
                    }
                }
                return null;
            }
        };
        // Task event handlers run on the FX thread, so the dialog can be shown directly here.
        job.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override public void handle(WorkerStateEvent workerStateEvent) {
                if(showAfterwards){
                    dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.updateFail", "There was an error while checking application version. Please, contact administrator."));
                }
            }
        });
        Thread worker = new Thread(job);
        worker.start();

    }

    public void showAboutDialog(){
        dialogs.showInformationMessage(EssexApp.appDetailName);

        Label version = new Label(EssexLanguageBroker.getText("txt.version", "Version {0}", EssexApp.appVersion));
        Hyperlink web = new Hyperlink(EssexLanguageBroker.getText("txt.aboutWebsite", "Website: {0}", "http://vendor.example"));
        web.fire();
        web.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage("http://vendor.example/");
            }
        });
        Hyperlink email = new Hyperlink(EssexLanguageBroker.getText("txt.aboutEmail", "Email: {0}", "support@vendor.example"));
        email.fire();
        email.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                EssexApp.openEmailClient("support@vendor.example");
            }
        });
        Label copyright = new Label(EssexLanguageBroker.getText("txt.aboutCopyright", "{0}. All rights reserved.", "\u00a9 Acme Tools Inc."));

        dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);
    }

    /**
     * The checkbox reflects the stored never-check setting and writes each change straight back to
     * settings.
     */
    public void showUpdateDialog(String newVersion){
        dialogs.showInformationMessage(EssexApp.appDetailName + " " + EssexApp.appVersion);

        VBox box = new VBox();
        box.setSpacing(3);

        Label label = new Label(EssexLanguageBroker.getText("txt.newVersionAbl", "New application version {0} is available.", newVersion));
        Hyperlink hyperlink = new Hyperlink("http://vendor.example/download");
        hyperlink.fire();

        CheckBox checkbox = new CheckBox();
        checkbox.setText(EssexLanguageBroker.getText("txt.neverCheckForUpdates", "Never check for updates during start-up"));
        Boolean checkboxSelected = settings.getBoolean(neverCheckUpdatesOnStartProp);
        if(checkboxSelected != null){
            checkbox.setSelected(checkboxSelected);
        }
        checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                settings.set(neverCheckUpdatesOnStartProp, observableValue.getValue());
            }
        });

        // Opens the download page and then quits the application.
        hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage("http://vendor.example/download");
                Platform.exit();
            }
        });

        box.getChildren().addAll(label, hyperlink, checkbox);

        dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);
    }

    /**
     * Returns the index, not the type, so it depends on the item list: with the placeholder
     * present PDF-to-JPG is 1 and JPG-to-PDF is 2; once the placeholder is removed they are 0 and
     * 1.
     */
    public int getConversionType(){
        return convertTypeBox.getSelectionModel().getSelectedIndex();
    }

    /**
     * Prefills the input with the working key, or with an empty string when there is none, and
     * replaces the OK handler with the activation logic.
     */
    public void showLicenseEnter(){

        String defaultKey = licenseEngine.getWorkingKey();
        if(defaultKey == null){ defaultKey = ""; }

        dialogs.showLicenseInput(defaultKey);
        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                String license = dialogs.licenseTextField.getText().trim();
                // Blank input after trimming leaves the dialog as it is and only re-enables OK.
                if(license.length() > 0){
                    dialogs.getButtonOk().setDisable(true);
                    dialogs.setDefaultEvents();
                    // Activation runs within this click handler, with OK disabled meanwhile.
                    if(licenseEngine.doActivation(license)){
                        dialogs.showInformationMessage(EssexApp.appDetailName,
                                EssexLanguageBroker.getText("txt.licenseThanks", "Thank you for registering the software!"));
                        if(statusBar != null){
                            statusBar.refreshData();
                        }
                    }
                    else {
                        dialogs.showInformationMessage(EssexApp.appDetailName,
                                EssexLanguageBroker.getText("txt.licenseWrong", "Sorry, you have entered an invalid license key."));

                        // On failure OK becomes Try Again; its handler clears the dialog and
                        // reopens the input through runLater, so the rebuild happens after the
                        // current click has been handled.
                        dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.licenseTryAgain", "Try Again"));
                        dialogs.getButtonCancel().setVisible(true);
                        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override public void handle(MouseEvent event) {
                                dialogs.setDefaultEvents();
                                dialogs.clear();

                                Platform.runLater(new Runnable() {
                                    @Override public void run() {
                                        showLicenseEnter();
                                    }
                                });
                            }
                        });
                    }

                }
                // Reached on every path through the handler, so OK is usable again whatever the
                // outcome.
                dialogs.getButtonOk().setDisable(false);
            }
        });

    }

    /**
     * Reuses the shared OK button as a purchase link; its original text is saved so Cancel can
     * restore it before clearing the dialog.
     */
    public void showMergeCompletedNoLicense(String filesPath, int numFiles){
        dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.convertComplete", "Your file conversion is complete!"));
        dialogs.getButtonCancel().setVisible(true);

        String okText = dialogs.getButtonOk().getText();
        dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.purchaseLicense", "Purchase license..."));

        VBox box = new VBox();
        box.setSpacing(5);

        // Only 2 or more gives "files"; both 0 and 1 give "file".
        String fileWord = numFiles < 2 ? "file" : "files";
        Label filePath = new Label("The converted " + fileWord + " can be found here: " + filesPath);
        filePath.setWrapText(true);
        filePath.setAlignment(Pos.CENTER);
        filePath.setTextAlignment(TextAlignment.CENTER);

        Label label = new Label(EssexLanguageBroker.getText("txt.demoLimit", " The demo version of Multi PDF Converter will convert a maximum of 2 files. To remove the \"sample\" mark and begin converting unlimited files, please purchase a license key from our web store."));
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        box.getChildren().addAll(filePath, label);

        dialogs.getCenterVbox().getChildren().addAll(box);

        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                String arg = "?mac" + EssexApp.appVersion;
                if(EssexApp.isWindows()){
                    arg = "?win" + EssexApp.appVersion;
                }
                EssexApp.openWebpage("http://vendor.example/buy" + arg);
            }
        });

        dialogs.getButtonCancel().setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                dialogs.getButtonOk().setText(okText);
                dialogs.clear();
            }
        });
    }

    /**
     * File filters follow the selected type; with no type chosen, PDF, JPG and JPEG filters are
     * all offered.
     */
    @FXML
    public void handleAddFile(Event e){
        FileChooser fileChooser = new FileChooser();

        if (isToJPG()) {
            FileChooser.ExtensionFilter extFilterPdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
            fileChooser.getExtensionFilters().add(extFilterPdf);
            fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select PDF Files"));
        }
        else if(isToPDF()){
            FileChooser.ExtensionFilter extFilterJpg = new FileChooser.ExtensionFilter("JPG File (*.jpg)", "*.jpg");
            fileChooser.getExtensionFilters().add(extFilterJpg);
            FileChooser.ExtensionFilter extFilterJpeg = new FileChooser.ExtensionFilter("JPEG File (*.jpeg)", "*.jpeg");
            fileChooser.getExtensionFilters().add(extFilterJpeg);
            fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select JPEG Files"));
        }
        else {
            FileChooser.ExtensionFilter extFilterPdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
            fileChooser.getExtensionFilters().add(extFilterPdf);
            FileChooser.ExtensionFilter extFilterJpg = new FileChooser.ExtensionFilter("JPG File (*.jpg)", "*.jpg");
            fileChooser.getExtensionFilters().add(extFilterJpg);
            FileChooser.ExtensionFilter extFilterJpeg = new FileChooser.ExtensionFilter("JPEG File (*.jpeg)", "*.jpeg");
            fileChooser.getExtensionFilters().add(extFilterJpeg);
            fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select Files"));
        }

        // Starts in the last used directory, but only while it still exists as a directory.
        String currentDir = settings.get(filesList.defaultChooseProp);
        if(currentDir != null){
            File path = new File(currentDir);
            if(path.exists() && path.isDirectory()){
                fileChooser.setInitialDirectory(path);
            }
        }

        List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

        // Null when the user cancels the chooser; each chosen file goes through
        // filesList.addFileToList.
        if(files != null){
            for(File toAdd : files){
                this.filesList.addFileToList(toAdd);
            }
        }
    }

    /**
     * Same platform and version tag as the purchase link, e.g. "?mac" followed by the version on
     * non-Windows systems.
     */
    public String getHelpUrl(){
        String arg = "?mac" + EssexApp.appVersion;
        if(EssexApp.isWindows()){
            arg = "?win" + EssexApp.appVersion;
        }
        return "http://vendor.example/help" + arg;
    }

    /**
     * Also turns off the help and sound buttons.
     */
    public void disableBasicControls(){
        filesList.setDisable(true);
        addFileBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        removeItemBtn.setDisable(true);
        convertBtn.setDisable(true);
        openCheckbox.setDisable(true);
        helpBtn.setDisable(true);
        soundToggleBtn.setDisable(true);
    }

    /**
     * Does nothing when sound is off. The wav file is looked up next to this class, and any
     * failure to load or play it is only logged.
     */
    public void playSuccessSound(){
        if(!soundOn){
            return;
        }

        try {
            Clip clip = AudioSystem.getClip();
            AudioInputStream stream = AudioSystem.getAudioInputStream(getClass().getResource("media/completeSound.wav"));
            clip.open(stream);
            clip.start();
        } catch(Exception e) {
            logger.error(EssexApp.getStackTrace(e));
        }
    }

    /**
     * The remove button is left out; it is re-enabled by the next selection change in the list.
     */
    public void enableBasicControls(){
        filesList.setDisable(false);
        addFileBtn.setDisable(false);
        clearTableBtn.setDisable(false);
        convertBtn.setDisable(false);
        openCheckbox.setDisable(false);
        soundToggleBtn.setDisable(false);
        helpBtn.setDisable(false);
    }

    /**
     * Clear and convert are enabled exactly when the list has at least one item, and the drag
     * hints are shown only while it is empty.
     */
    public void onFilesListChange(){
        ObservableList items = filesList.getItems();

        if(items.size() == 0){
            clearTableBtn.setDisable(true);
        }
        else {
            clearTableBtn.setDisable(false);
        }

        if(items.size() >= 1){
            convertBtn.setDisable(false);
        }
        else {
            convertBtn.setDisable(true);
        }

        if(items.size() == 0){
            dragLabel.setVisible(true);
            dragOR.setVisible(true);
            dragBtn.setVisible(true);
            dragVbox.setVisible(true);
        }
        else {
            dragLabel.setVisible(false);
            dragOR.setVisible(false);
            dragBtn.setVisible(false);
            dragVbox.setVisible(false);
        }

        // Skipped only while filesSafeCleanUp is emptying the list.
        if(!preventFilesPropSave){
            filesList.saveListInSettings();
        }
    }

    /**
     * Full names of the queued cells, in list order, as passed to the converter.
     */
    public List<String> filesListToStringList(){
        List<String> files = new ArrayList<String>();

        for (EssexListCellVal cell: this.filesList.filesListData){
            files.add(cell.getFullName());
        }

        return files;

    }

    /**
     * The file list is snapshotted before the folder dialog opens. The output folder is derived
     * from the chosen folder by MpcUtils.getConvertedPath, and the conversion runs on a background
     * Task whose handlers restore the controls.
     */
    @FXML
    public void mergeFiles(Event e){
        List<String> files = filesListToStringList();

        DirectoryChooser savePathDialog = new DirectoryChooser();
        savePathDialog.setTitle(EssexLanguageBroker.getText("txt.saveAs", "Save Converted Files To..."));

        // Reopens the last output folder, but only while it still exists as a directory.
        String savePath = settings.get("resultSavePath");
        if(savePath != null){
            File saveDir = new File(savePath);
            if(saveDir.exists() && saveDir.isDirectory()){
                savePathDialog.setInitialDirectory(saveDir);
            }
        }

        File selectedFolder = savePathDialog.showDialog(rootPane.getScene().getWindow());
        // Null means the user cancelled the folder dialog, so nothing starts.
        if(selectedFolder != null){
            final File resultFolder = MpcUtils.getConvertedPath(selectedFolder);

            logger.debug("Convert result folder: " + resultFolder.getPath());
            logger.debug("Path is writable: " + resultFolder.canWrite() + "; Path exists: " + resultFolder.exists());

            if(!resultFolder.canWrite() || (resultFolder.exists() && !resultFolder.canWrite())){
                logger.error("Can't write to folder: " + resultFolder.getPath());
                dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.fileWriteProtected", "File \"{0}\" is write protected or already opened! Can't save.", resultFolder.getPath()));
                return;
            }

            progressBar.setVisible(true);
            cancelMergeBtn.setVisible(true);
            progressBarLabel.setVisible(true);
            disableBasicControls();

            // The activation state is read once here, so the converter gets it at the start of the
            // job.
            final EssexPDFConverter converter = new EssexPDFConverter(resultFolder.getPath(), files, getMpcController(), EssexLicense.getInstance().isActivated());
            // Whole seconds; a run of under one second gives a difference of 0.
            final long mergeStartTime = System.currentTimeMillis() / 1000L;

            try {

                job = new Task<Integer>() {
                    @Override protected Integer call() throws Exception {
                        // Reads the selected type when the task runs on the worker thread; the
                        // choice box is disabled by then, so it cannot change mid-job.
                        converter.convert(isToPDF());
                        return 0;
                    }
                };
                job.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override public void handle(WorkerStateEvent workerStateEvent) {
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);
                        dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were critical errors while converting. Converted file could be broken. Please, contact administrator."));

                        Throwable exception = workerStateEvent.getSource().getException();
                        logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));
                    }
                });
                job.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override public void handle(WorkerStateEvent workerStateEvent) {
                        playSuccessSound();
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);

                        // When any file could not be converted, the report lists those files and
                        // returns early, so the output folder is neither opened nor saved as
                        // resultSavePath.
                        if(converter.broken.size() > 0){
                            dialogs.showInformationMessage(EssexApp.appDetailName,
                                    EssexLanguageBroker.getText("txt.mergeComplete", "Your file conversion is complete!"));

                            String errorMessage = EssexLanguageBroker.getText("txt.mergerError", " Multi PDF Converter has detected a problem with one of your files. Please refer to our help page and try again");
                            errorMessage += " :";

                            List<String> broken = converter.broken;
                            // Names are joined with commas after the first, e.g. broken a.pdf and
                            // b.pdf add " a.pdf, b.pdf".
                            for (int k = 0; k < broken.size(); k++){
                                File file = new File(broken.get(k));
                                if(k == 0){
                                    errorMessage += " " + file.getName();
                                }
                                else{
                                    errorMessage += ", " + file.getName();
                                }
                            }

                            Label label = new Label();
                            label.setText(errorMessage);
                            label.setWrapText(true);
                            dialogs.getCenterVbox().getChildren().add(label);
                            return;
                        }

                        if(licenseEngine.isActivated()){
                            dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.mergeComplete", "Your file conversion is complete!"));
                            // Clamped so the message never reports zero seconds; a 0-second run
                            // shows as 1.
                            long secDiff = (System.currentTimeMillis() / 1000L) - mergeStartTime;
                            if(secDiff < 1){
                                secDiff = 1;
                            }

                            String fileWord = files.size() < 2 ? "file" : "files";
                            String timeMessage = EssexLanguageBroker.getText("txt.mergedInSeconds", "({0} {1} converted in {2} seconds!)", files.size(), fileWord, secDiff);
                            String timeMessageSecondLessThan2 = EssexLanguageBroker.getText("txt.mergedInSecond", "({0} {1} converted in {2} second!)", files.size(), fileWord, secDiff);

                            Label filePath = new Label("The converted " + fileWord + " can be found here: " + resultFolder.getPath());
                            filePath.setWrapText(true);
                            filePath.setAlignment(Pos.CENTER);
                            filePath.setTextAlignment(TextAlignment.CENTER);

                            Label label = new Label();
                            label.setAlignment(Pos.CENTER);
                            // After the clamp, below 2 means exactly 1, which takes the singular
                            // "second" text.
                            if(secDiff < 2){
                                label.setText(timeMessageSecondLessThan2);
                            }
                            else{
                                label.setText(timeMessage);
                            }

                            dialogs.getCenterVbox().getChildren().addAll(filePath, label);
                        }
                        else {
                            showMergeCompletedNoLicense(resultFolder.getPath(), files.size());
                        }

                        if(openCheckbox.isSelected()){
                            logger.debug("Running external command to open file, thread: " + Thread.currentThread().getName());
                            EssexApp.systemOpenFile(resultFolder);
                        }

                        // Remembered so the next folder dialog starts in this output folder.
                        settings.set("resultSavePath", resultFolder.getAbsolutePath());

                    }
                });
                // Runs when the Cancel button calls job.cancel; the message warns that clean-up
                // may take several seconds.
                job.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                    @Override public void handle(WorkerStateEvent workerStateEvent) {
                        logger.debug("Converting job has been canceled");
                        dialogs.showInformationMessage(EssexApp.appDetailName, "Job has been canceled. It can take several seconds to clean-up.");
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);
                    }
                });
                Thread executor = new Thread(job);
                executor.start();

            }
            catch (Exception exc){
                logger.error(EssexApp.getStackTrace(exc));
                dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were errors while converting."));
            }

        }

    }

}
