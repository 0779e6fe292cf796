/*
 * Builds one overlay at construction and reuses it for every dialog. Each show method goes through
 * showInformationMessage, which resets the text, the buttons and their handlers and puts the
 * overlay on top. Callers then adjust the result: showLicenseInput adds the key field and shows
 * Cancel, and other callers can fill getCenterVbox or replace button handlers afterwards. clear
 * takes the overlay off the root pane.
 */
package com.essex.core;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** A dialog drawn inside the window, over its content: a title, a message, a center box and the OK and Cancel buttons. */
public class EssexDialogs {

    /**
     * Public so a caller can read the entered key once the licence dialog is shown.
     */
    public TextField licenseTextField = new TextField();

    private AnchorPane rootPane;
    private StackPane overlay = new StackPane();
    private Label title = new Label();
    private Label message = new Label();
    private VBox centerVbox = new VBox(5);
    private Button buttonOk = new Button();
    private Button buttonCancel = new Button(EssexLanguageBroker.getText("txt.cancel", "Cancel"));

    public EssexDialogs(AnchorPane rootPane){
        this.rootPane = rootPane;
        message.setWrapText(true);
        title.getStyleClass().add("dialog-title");
        VBox box = new VBox(10, title, message, centerVbox, new HBox(10, buttonOk, buttonCancel));
        box.getStyleClass().add("dialog");
        // The width is capped at 500 and the height kept to the preferred size, so the StackPane
        // doesn't stretch the box over the whole window.
        box.setMaxSize(500, Region.USE_PREF_SIZE);
        overlay.getStyleClass().add("dialog-overlay");
        overlay.getChildren().add(box);
        // Anchoring to all four edges makes the overlay cover the whole root pane, above the
        // content beneath it.
        AnchorPane.setTopAnchor(overlay, 0.0);
        AnchorPane.setBottomAnchor(overlay, 0.0);
        AnchorPane.setLeftAnchor(overlay, 0.0);
        AnchorPane.setRightAnchor(overlay, 0.0);
    }

    public VBox getCenterVbox(){
        return centerVbox;
    }

    public Button getButtonOk(){
        return buttonOk;
    }

    public Button getButtonCancel(){
        return buttonCancel;
    }

    public void showInformationMessage(String title){
        showInformationMessage(title, "");
    }

    /** Shows the dialog afresh: an empty center box, only the OK button, and both buttons closing it. */
    public void showInformationMessage(String title, String message){
        this.title.setText(title);
        this.message.setText(message);
        // An empty message is unmanaged, so it takes no space in the layout.
        this.message.setManaged(!message.isEmpty());
        centerVbox.getChildren().clear();
        buttonOk.setText(EssexLanguageBroker.getText("txt.ok", "OK"));
        buttonOk.setDisable(false);
        // Cancel is only made invisible. It stays managed and so keeps its place in the button
        // row.
        buttonCancel.setVisible(false);
        // Handlers set by an earlier caller are replaced here, so any custom handler must be set
        // after the show call.
        setDefaultEvents();
        // Removing before adding keeps the overlay last, so it draws on top, and prevents adding
        // it twice, which JavaFX rejects with an exception.
        rootPane.getChildren().remove(overlay);
        rootPane.getChildren().add(overlay);
    }

    public void showErrorDialog(String message){
        showInformationMessage(EssexLanguageBroker.getText("txt.error", "Error"), message);
    }

    public void showVersionIsOkDialog(){
        showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.versionIsOk", "You are using the latest version ({0}).", EssexApp.appVersion));
    }

    public void showLicenseInput(String key){
        showInformationMessage(EssexLanguageBroker.getText("txt.activate", "Activate {0}", EssexApp.appDetailName),
                EssexLanguageBroker.getText("txt.enterLicense", "Please enter your license key:"));
        licenseTextField.setText(key);
        // The field is added after showInformationMessage has emptied the center box. OK keeps the
        // default handler and only closes the dialog, unless the caller sets its own.
        centerVbox.getChildren().add(licenseTextField);
        buttonCancel.setVisible(true);
    }

    public void setDefaultEvents(){
        EventHandler<MouseEvent> close = new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                clear();
            }
        };
        buttonOk.setOnMouseClicked(close);
        buttonCancel.setOnMouseClicked(close);
    }

    public void clear(){
        // Does nothing if the overlay isn't shown.
        rootPane.getChildren().remove(overlay);
    }
}
