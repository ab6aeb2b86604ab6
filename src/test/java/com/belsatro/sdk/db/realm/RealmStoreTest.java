/*
 * Checks rules of the Realm-backed local store that the data API and screens depend on, using
 * contest, image and article models. The tests cover upserts by primary key that include nested
 * objects, detached copies, what a deleted row leaves behind in links and lists, contest state
 * derived from configured start and end times, and finding an article parsed from the server's
 * stub JSON by its key. Models are parsed with the SDK's Gson parser, written in transactions run
 * synchronously, and read back through BelsatroRealmHelper.read.
 */
package com.belsatro.sdk.db.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belsatro.TestHost;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData.ContestState;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The local store's rules the data API and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RealmStoreTest {

    @Before
    public void setUp() {
        TestHost.startServer();
    }

    private static BelsatroContestData contest(String json) {
        // Parses a contest, including its nested config and image, with the SDK's own Gson parser,
        // so the field names used here follow that parser's mapping.
        return BelsatroRealm.getGsonParser().fromJson(json, BelsatroContestData.class);
    }

    @Test
    public void copyToRealmOrUpdateReplacesByKeyWithNestedObjects() {
        BelsatroRealmHelper.transaction(realm -> {
            // Both writes use the same contest key and the same image key, so the second replaces
            // the first: one contest, one image, and every field, nested ones included, holds the
            // new value.
            realm.copyToRealmOrUpdate(contest("{key:'c',title:'Old',contest_config:{share_top_x:1},image:{key:'i',title:'Old'}}"));
            realm.copyToRealmOrUpdate(contest("{key:'c',title:'New',contest_config:{share_top_x:2},image:{key:'i',title:'New'}}"));
        }).runTransactionSync();
        BelsatroRealmHelper.read(realm -> {
            assertEquals(1, realm.where(BelsatroContestData.class).count());
            assertEquals(1, realm.where(BelsatroImageData.class).count());
            BelsatroContestData stored = BelsatroContestData.getContest(realm, "c");
            assertEquals("New", stored.getTitle());
            assertEquals(2, stored.getContestConfig().getShareTopX());
            assertEquals("New", BelsatroImageData.getImage(realm, "i").getTitle());
        }).runTransactionSync();
    }

    @Test
    public void copyFromRealmDetaches() {
        // copyFromRealm runs inside the transaction, and getData carries the detached graph out
        // once the transaction is done.
        BelsatroContestData copy = BelsatroRealmHelper.<BelsatroContestData>transaction(realm ->
                realm.copyFromRealm(realm.copyToRealmOrUpdate(contest("{key:'c',title:'Stored',image:{key:'i'}}")))).getData();
        assertFalse(copy.isManaged());
        // The nested image is detached too, not only the contest that holds it.
        assertFalse(copy.getImage().isManaged());
        // Changing the detached copy leaves the stored image's key as "i".
        copy.getImage().setKey("changed");
        assertEquals("i", BelsatroRealmHelper.<String>read(realm -> BelsatroContestData.getContest(realm, "c").getImage().getKey()).getData());
    }

    @Test
    public void deletedRowLeavesListsAndLinks() {
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroContestData contest = realm.copyToRealmOrUpdate(contest("{key:'c',image:{key:'i'}}"));
            BelsatroImageList list = new BelsatroImageList();
            list.setListID("mine");
            // The list links the same managed image that the contest points to.
            list.addImage(contest.getImage());
            realm.copyToRealmOrUpdate(list);
            // Deleting the image in the same transaction clears the contest's link to null and
            // drops the image from the list, leaving no dangling reference.
            contest.getImage().deleteFromRealm();
        }).runTransactionSync();
        BelsatroRealmHelper.read(realm -> {
            assertNull(BelsatroContestData.getContest(realm, "c").getImage());
            assertEquals(0, BelsatroImageList.getImageList(realm, "mine").getImages().size());
        }).runTransactionSync();
    }

    @Test
    public void contestStateFollowsStartAndEnd() {
        // With no start the contest is SETUP, a start in the far future makes it ANNOUNCED, a past
        // start with no end makes it RUNNING, and a past start with a past end makes it FINISHED.
        assertEquals(ContestState.SETUP, ContestState.getContestState(contest("{contest_config:{}}")));
        assertEquals(ContestState.ANNOUNCED, ContestState.getContestState(contest("{contest_config:{start:'2099-01-01T00:00:00Z'}}")));
        assertEquals(ContestState.RUNNING, ContestState.getContestState(contest("{contest_config:{start:'2020-01-01T00:00:00Z'}}")));
        assertEquals(ContestState.FINISHED, ContestState.getContestState(
                contest("{contest_config:{start:'2020-01-01T00:00:00Z',end:'2021-01-01T00:00:00Z'}}")));
    }

    @Test
    public void articleReadFromServerJsonIsFoundByItsFinder() throws Exception {
        // The stub file is read relative to the working directory, and its first article is
        // expected to have the key "welcome".
        JsonArray articles = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/article.json"))).getAsJsonArray();
        JsonElement welcome = articles.get(0);
        BelsatroRealmHelper.transaction(realm -> {
            // The article is parsed through the model's own streaming read from a JsonReader
            // rather than through the Gson parser.
            realm.copyToRealmOrUpdate(BelsatroArticleData.read(new JsonReader(new StringReader(welcome.toString()))));
        }).runTransactionSync();
        BelsatroArticleData found = BelsatroRealmHelper.<BelsatroArticleData>read(realm -> {
            BelsatroArticleData article = BelsatroArticleData.getArticle(realm, "welcome");
            // The copy is made inside the read so the result can be used after the read ends; a
            // missing article stays null.
            return article == null ? null : realm.copyFromRealm(article);
        }).getData();
        assertNotNull(found);
        assertEquals("Welcome", found.getTitle());
        // Every content block in the JSON array must survive parsing and storage, so the counts
        // match.
        assertEquals(welcome.getAsJsonObject().getAsJsonArray("content").size(), found.getContent().size());
        assertEquals("img-hero", found.getImage().getKey());
        assertNotNull(found.getInternalUpdateTime());
        // An unknown key gives null rather than throwing.
        assertNull(BelsatroRealmHelper.read(realm -> BelsatroArticleData.getArticle(realm, "missing")).getData());
    }
}
