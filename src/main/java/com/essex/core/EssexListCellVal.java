package com.essex.core;

import java.io.File;

/** A file in an EssexListView, shown by its name. */
public class EssexListCellVal {

    private File file;

    public EssexListCellVal(File file){
        this.file = file;
    }

    public String getFullName(){
        return file.getAbsolutePath();
    }

    @Override public String toString(){
        return file.getName();
    }
}
