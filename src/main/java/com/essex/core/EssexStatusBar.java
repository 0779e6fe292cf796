/*
 * Adds a label bar pinned to the bottom, left and right of the root pane and fills it from the
 * EssexLicense singleton. The text isn't bound to the licence state, so refreshData must be called
 * again after activation changes.
 */
package com.essex.core;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/** The bar along the window's bottom that shows the licence state. */
public class EssexStatusBar {

    private Label label = new Label();

    public EssexStatusBar(AnchorPane rootPane){
        HBox bar = new HBox(label);
        bar.getStyleClass().add("status-bar");
        AnchorPane.setLeftAnchor(bar, 0.0);
        AnchorPane.setRightAnchor(bar, 0.0);
        AnchorPane.setBottomAnchor(bar, 0.0);
        rootPane.getChildren().add(bar);
        refreshData();
    }

    public void refreshData(){
        if(EssexLicense.getInstance().isActivated()){
            // For example: "Name 1.2: registered version".
            label.setText(EssexLanguageBroker.getText("txt.statusRegistered", "{0} {1}: registered version", EssexApp.appDetailName, EssexApp.appVersion));
        }
        else {
            label.setText(EssexLanguageBroker.getText("txt.statusUnregistered", "{0} {1}: unregistered demo version", EssexApp.appDetailName, EssexApp.appVersion));
        }
    }
}
