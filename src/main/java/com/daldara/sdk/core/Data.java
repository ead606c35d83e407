package com.daldara.sdk.core;

import java.util.List;

// Classe interne pour contenir les traductions
class Data {
    /**
     * Gson maps the JSON key "translations" onto this field by its exact name.
     */
    public List<Translation> translations;
}
