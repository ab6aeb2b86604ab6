package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

/**
 * One option of a choice input: the id sent as the answer and the label shown.
 */
public class BelsatroInputValueData extends RealmObject implements ImageIdentifierInterface {

    private String id;
    private String value;
    private BelsatroImageData image;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(image);
    }
}
