/*
 * Checks storage and API helpers directly, without screens. It covers the wind alert parser,
 * MyCalnolixESBAPI.toMap's recursive JSON conversion, and one form request sent to the test's esb
 * server. It ends with write, read, update and delete round trips through the user data source and
 * the current-work helpers of Utils.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.WindAlertType;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Rules under every job: wind alert parsing, the API's JSON conversion and form encoding, and the
 * user and work tables.
 */
public class StorageAndApiTest extends JobTest {

    @Test
    public void windAlertTypeIgnoresCaseAndFallsBackToError() {
        assertEquals(WindAlertType.RED, WindAlertType.getWindAlertType("red"));
        assertEquals(WindAlertType.AMBER, WindAlertType.getWindAlertType("AMBER"));
        assertEquals(WindAlertType.NONE, WindAlertType.getWindAlertType("None"));
        // GREEN has no constant, so it falls back to ERROR, as null does below; neither input may
        // throw.
        assertEquals(WindAlertType.ERROR, WindAlertType.getWindAlertType("GREEN"));
        assertEquals(WindAlertType.ERROR, WindAlertType.getWindAlertType(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void toMapConvertsNestedObjectsAndArraysAndKeepsNull() throws Exception {
        // A nested object, an array that mixes a string, an object and an array, and an explicit
        // null.
        JSONObject json = new JSONObject("{\"site\": {\"id\": 3, \"tags\": [\"roof\", {\"h\": 18}, [1, 2]]}, \"note\": null}");
        Map<String, Object> map = MyCalnolixESBAPI.toMap(json);
        // A JSON null comes back as JSONObject.NULL, not as Java null, so callers must compare
        // against that sentinel.
        assertEquals(JSONObject.NULL, map.get("note"));
        Map<String, Object> site = (Map<String, Object>) map.get("site");
        // The number comes back as an Integer, since assertEquals(3, ...) boxes 3 to Integer and
        // would fail on a Long.
        assertEquals(3, site.get("id"));
        List<Object> tags = (List<Object>) site.get("tags");
        assertEquals("roof", tags.get(0));
        assertEquals(18, ((Map<String, Object>) tags.get(1)).get("h"));
        // Arrays nested in arrays also become Lists, so the converted [1, 2] equals
        // Arrays.asList(1, 2).
        assertEquals(Arrays.asList(1, 2), tags.get(2));
    }

    @Test
    public void formEncodingDeliversSpecialCharactersIntact() throws Exception {
        // Space, &, =, +, %, / and a non-ASCII letter would each break unencoded form data.
        String token = "a b&c=d+e%f/é";
        MyCalnolixESBAPI api = new MyCalnolixESBAPI();
        api.initParams();
        api.addParam("cmd", "APP_TOKEN_REGISTER");
        api.addParam("phone", CONTRACTOR);
        api.addParam("fb_token", token);
        // The reply must be JSON with responseCode 1, and the server must then hold exactly the
        // token that was sent.
        assertEquals(1, new JSONObject(api.getInfoFromServer(api.getBaseURL())).getInt("responseCode"));
        assertEquals(token, esb.tokenFor(CONTRACTOR));
    }

    @Test
    public void userTableRoundTrip() {
        // The data source is opened before any call and closed at the end.
        UserDataSource users = new UserDataSource(app);
        users.open();
        users.createUser(CONTRACTOR, 0, 0);
        assertTrue(users.updateUser(CONTRACTOR, 1, 2));
        // updateUser gives false for a phone without a row; INTERNAL was never created.
        assertFalse(users.updateUser(INTERNAL, 1, 2));
        User user = users.getUser(CONTRACTOR);
        assertEquals(CONTRACTOR, user.getPhone());
        assertEquals(1, user.getLogged());
        assertEquals(2, user.getProfile());
        // A missing user still yields a User object, with an empty phone rather than null.
        assertEquals("", users.getUser(INTERNAL).getPhone());
        users.close();
    }

    @Test
    public void workTableRoundTrip() {
        Work work = new Work(7);
        work.setMission("24100001");
        work.setPtw("PT000101");
        work.setName("New site build");
        work.setLoneWorker(true);
        work.setType(1);
        work.setTypeS("1");
        work.setSite("DUB0101");
        work.setPre(true);
        // createWork stores this as the current work, which getCurrentWork reads back with id 7 as
        // both identifier and table id.
        Utils.createWork(app, work);

        Work stored = Utils.getCurrentWork(app);
        assertEquals(7, stored.getIdentifier());
        assertEquals(7, stored.getTableID());
        assertEquals("24100001", stored.getMission());
        assertEquals("PT000101", stored.getPtw());
        assertEquals("New site build", stored.getName());
        assertEquals(1, stored.getType());
        assertEquals("1", stored.getTypeS());
        assertEquals("DUB0101", stored.getSite());
        assertTrue(stored.isLoneWorker());
        assertTrue(stored.isPre());
        // post was never set, so it must read back false.
        assertFalse(stored.isPost());

        stored.setLoneWorker(false);
        stored.setPost(true);
        // Both changed flags must be saved, which is checked by reading the work again.
        Utils.updateCurrentWork(app, stored);
        stored = Utils.getCurrentWork(app);
        assertFalse(stored.isLoneWorker());
        assertTrue(stored.isPost());

        Utils.deleteCurrentWork(app);
        // After deletion getCurrentWork still returns a Work, now with identifier 0.
        assertEquals(0, Utils.getCurrentWork(app).getIdentifier());
    }
}
