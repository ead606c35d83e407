package com.daldara.sdk.core;

// Classe interne pour contenir la traduction
class Translation {
    /**
     * Gson maps the JSON key "translatedText" onto this field by its exact name.
     */
    public String translatedText;
}
