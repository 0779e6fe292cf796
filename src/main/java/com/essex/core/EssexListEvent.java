package com.essex.core;

/** Called when the files of an EssexListView change. */
public interface EssexListEvent {
    void handle();
}
