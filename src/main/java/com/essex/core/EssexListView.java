/*
 * Wraps a ListView whose items list is filesListData, so the list and the view change together.
 * Each change calls the handler set by setOnFilesListChange. Drag-over and addFileToList both use
 * isFileDragable to check the extension. The list is saved to and loaded from the settings under
 * filesProp, so setFilesProp must come before loadListFromSettings or saveListInSettings.
 */
package com.essex.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.json.JSONArray;

/** A list of files that takes the allowed ones from the file chooser and from drags, and keeps them in the settings. */
public class EssexListView extends ListView<EssexListCellVal> {

    /**
     * This is the view's own items list, so changes to it show in the view at once.
     */
    public ObservableList<EssexListCellVal> filesListData = getItems();
    public String[] allowedExtensions = new String[0];
    public String defaultChooseProp = "defaultChoosePath";

    private String filesProp;
    private EssexListEvent onFilesListChange;

    public EssexListView(){
        filesListData.addListener(new ListChangeListener<EssexListCellVal>() {
            @Override public void onChanged(Change<? extends EssexListCellVal> change) {
                // The handler runs once per change batch: one addAll or removeAll gives one call.
                if(onFilesListChange != null){
                    onFilesListChange.handle();
                }
            }
        });
        setOnDragOver(new EventHandler<DragEvent>() {
            @Override public void handle(DragEvent dragEvent) {
                onDragOver(dragEvent);
            }
        });
    }

    public void setOnFilesListChange(EssexListEvent event){
        onFilesListChange = event;
    }

    public void setAllowedExtensions(String[] extensions){
        allowedExtensions = extensions;
    }

    public void setFilesProp(String prop){
        filesProp = prop;
    }

    public boolean isFileDragable(File file){
        String name = file.getName().toLowerCase();
        for (String extension : allowedExtensions) {
            // Only the name is lowercased, so extensions must be given in lowercase and without a
            // dot. "pdf" matches "A.PDF" but not "xpdf".
            if(name.endsWith("." + extension)){
                return true;
            }
        }
        return false;
    }

    public void onDragOver(DragEvent dragEvent){
        Dragboard db = dragEvent.getDragboard();
        if(db.hasFiles()){
            for (File file : db.getFiles()) {
                if(isFileDragable(file)){
                    // A single allowed file is enough to accept the drag, and the others are
                    // filtered out when added.
                    dragEvent.acceptTransferModes(TransferMode.COPY);
                    break;
                }
            }
        }
        dragEvent.consume();
    }

    public void onDragDropped(DragEvent dragEvent){
        Dragboard db = dragEvent.getDragboard();
        if(db.hasFiles()){
            for (File file : db.getFiles()) {
                addFileToList(file);
            }
        }
        // The drop counts as complete whenever files were dragged, even if none of them were
        // added.
        dragEvent.setDropCompleted(db.hasFiles());
        dragEvent.consume();
    }

    /** Adds the file when its extension is allowed; the file chooser then opens in its folder. */
    public void addFileToList(File file){
        if(isFileDragable(file)){
            // Duplicates aren't checked, so the same file added twice appears twice.
            filesListData.add(new EssexListCellVal(file));
            // Each added file writes the settings file, because set saves at once.
            EssexApp.settings.set(defaultChooseProp, file.getAbsoluteFile().getParent());
        }
    }

    public void removeSelected(){
        // The selection is copied first, since removing items changes the live selection list
        // while removeAll runs.
        filesListData.removeAll(new ArrayList<EssexListCellVal>(getSelectionModel().getSelectedItems()));
    }

    public void cleanUp(){
        filesListData.clear();
    }

    /** Loads the saved list as it was saved: the allowed extensions don't filter it. */
    public void loadListFromSettings(){
        // optJSONArray gives null when the key is missing or isn't an array, and the list is then
        // left unchanged.
        JSONArray saved = EssexApp.settings.settingsJson.optJSONArray(filesProp);
        if(saved == null){
            return;
        }
        List<EssexListCellVal> cells = new ArrayList<EssexListCellVal>();
        for (int i = 0; i < saved.length(); i++) {
            // getString throws if an entry isn't a string.
            cells.add(new EssexListCellVal(new File(saved.getString(i))));
        }
        filesListData.addAll(cells);
    }

    public void saveListInSettings(){
        JSONArray list = new JSONArray();
        for (EssexListCellVal cell : filesListData) {
            list.put(cell.getFullName());
        }
        // Replaces the whole saved list and writes the settings file.
        EssexApp.settings.set(filesProp, list);
    }
}
