package com.belsatro.sdk.db.realm.model.file;

import io.realm.RealmObject;

/**
 * A file the user uploaded to the file storage, e.g. as a survey answer.
 */
public class BelsatroFileData extends RealmObject {

    private String key;
    private String fileName;

    public BelsatroFileData() {
    }

    public BelsatroFileData(String fileName, String fileKey) {
        this.fileName = fileName;
        this.key = fileKey;
    }

    public String getKey() {
        return key;
    }

    public String getFileName() {
        return fileName;
    }
}
