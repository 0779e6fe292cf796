package com.essex.core;

/** User-facing text. No translations ship with the program, so the default text is used, with {0}, {1}... filled in. */
public class EssexLanguageBroker {

    public static String getText(String key, String defaultText, Object... args){
        String text = defaultText;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
