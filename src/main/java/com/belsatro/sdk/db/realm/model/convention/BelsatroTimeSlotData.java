/*
 * Stores one programme item as a Realm record keyed by its key. It links to its convention, day
 * and venue through plain string keys, not object links. The text fields and dates describe the
 * item, while articleKey, navigation, image and style say what it opens and how it looks.
 * getImageChooser hands the stored image to the shared image utility, so a slot can be used
 * wherever ImageIdentifierInterface is expected.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One programme item of a convention, on a day (dayId) at a venue (venueID).
 */
public class BelsatroTimeSlotData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Primary key, so Realm keeps it unique among stored time slots.
     */
    @PrimaryKey
    private String key;
    /** set by the request, not in the time slot JSON */
    private String conventionKey;
    private String title;
    private String description;
    private Date start;
    private Date end;
    /** time as the server wants it shown; the view formats start - end when empty */
    private String timeText;
    private String articleKey;
    private BelsatroNavigationData navigation;
    private BelsatroImageData image;
    private BelsatroStyle style;
    /**
     * Plain string that matches BelsatroConventionDayData.id. It is not a Realm link, so removing
     * a day leaves this value unchanged.
     */
    private String dayId;
    /**
     * When Gson reads this class, the JSON name venue_id maps to this field. The value matches
     * BelsatroVenueData.id.
     */
    @SerializedName("venue_id")
    private String venueID;
    /**
     * Starts empty, so an unmanaged slot never holds a null list.
     */
    private RealmList<BelsatroSearchHelp> searchHelps = new RealmList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setConventionKey(String conventionKey) {
        this.conventionKey = conventionKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Passes the image field as it is, so a slot without an image hands null to the utility.
        return BelsatroUtil.image().getImageChooser(image);
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setDayId(String dayId) {
        this.dayId = dayId;
    }

    public void setVenueID(String venueID) {
        this.venueID = venueID;
    }

    public void setSearchHelps(RealmList<BelsatroSearchHelp> searchHelps) {
        this.searchHelps = searchHelps;
    }
}
