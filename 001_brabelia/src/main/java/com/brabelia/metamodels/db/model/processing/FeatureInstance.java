package com.brabelia.metamodels.db.model.processing;

/**
 * The value of a feature written as an element: the element's text.
 */
class FeatureInstance {

    private final String featureURI;
    private final StringBuffer value = new StringBuffer();

    FeatureInstance(String featureURI) {
        this.featureURI = featureURI;
    }

    /**
     * A parser may split an element's text into several chunks, so each chunk is appended and none
     * replaces the text already read.
     */
    void addCharacterData(String text) {
        value.append(text);
    }

    String getFeatureURI() {
        return featureURI;
    }

    String getFeatureValue() {
        return value.toString();
    }
}
