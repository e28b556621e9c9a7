// Stand-in for the business-card OCR SDK's recognizer (com.cardscan). No OCR engine runs on this
// host: recognizing an image runs and finds no fields, which the app reports as a failed scan.
package com.cardscan.recognition;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardRecognizer {

    /** One recognized field of a card, such as 姓名 (name) with its value. */
    public static class CardField {
        private final String label;
        private final String value;

        public CardField(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /** The fields found on a card image and the image's path. */
    public static class Result {
        private final List<CardField> contacts;
        private final String imagePath;

        public Result(List<CardField> contacts, String imagePath) {
            this.contacts = contacts;
            this.imagePath = imagePath;
        }

        public List<CardField> getContacts() {
            return contacts;
        }

        public String getImagePath() {
            return imagePath;
        }
    }

    /**
     * Recognizes the card in the image at {@code imagePath}; null when there is no such file.
     * The other arguments are the engine's key, options and output settings.
     */
    public static Result recognize(Context context, String appKey, String userId, String outputDir,
                                   String imagePath, int languages, boolean keepImage, boolean rotate) {
        if (imagePath == null || !new File(imagePath).isFile()) {
            return null;
        }
        return new Result(new ArrayList<CardField>(), imagePath);
    }
}
