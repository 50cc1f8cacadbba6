/*
 * Robolectric tests for RequestHelper.buildUrl and RequestDispatcher.enqueue. The buildUrl test
 * checks the scheme, the ssl. host prefix and the version suffix after each change to Platform and
 * ServerConfig. The enqueue test writes rows straight into the SQLite requests table, and payloads
 * reads them back in id order.
 */
package com.ralnevan.android.network.request;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obtarel.android.http.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildUrlFollowsPlatformAndServerConfig() throws Exception {
        // Clears the private static ServerConfig instance by reflection, so the first two asserts
        // run with no server environment set, whatever an earlier test created; with none, the
        // host gets no ssl. prefix even when the second argument is true.
        Field instance = ServerConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Platform.initialize(context, Platform.Region.PRIMARY, true);
        assertEquals("https://h/social/api/jsonrpc/v2", RequestHelper.buildUrl("h", false));
        assertEquals("https://h/social/api/jsonrpc/v2", RequestHelper.buildUrl("h", true));

        ServerConfig.createInstance(ServerConfig.ServerEnv.Prod);
        assertEquals("https://ssl.h/social/api/jsonrpc/v2", RequestHelper.buildUrl("h", true));
        Platform.initialize(context, Platform.Region.SECONDARY, false);
        // The version suffix follows the last argument of Platform.initialize: v2 while it was
        // true, v2.03 once it is false, as the Sandbox case below also shows.
        assertEquals("https://ssl.h/social/api/jsonrpc/v2.03", RequestHelper.buildUrl("h", true));
        assertEquals("http://h/social/api/jsonrpc/v2.03", RequestHelper.buildUrl("h", false));
        // With a null region the ssl. prefix goes away under Prod too, yet a true second argument
        // still gives https.
        Platform.initialize(context, null, false);
        assertEquals("https://h/social/api/jsonrpc/v2.03", RequestHelper.buildUrl("h", true));

        ServerConfig.createInstance(ServerConfig.ServerEnv.Sandbox);
        Platform.initialize(context, Platform.Region.PRIMARY, false);
        assertEquals("https://h/social/api/jsonrpc/v2.03", RequestHelper.buildUrl("h", true));
    }

    private static List<String> payloads(SQLiteDatabase db, String type) {
        List<String> payloads = new ArrayList<String>();
        Cursor cursor = db.query("requests", new String[] {"payload"}, "type=?", new String[] {type}, null, null, "id");
        while (cursor.moveToNext()) {
            payloads.add(cursor.getString(0));
        }
        cursor.close();
        return payloads;
    }

    @Test
    public void enqueueMergesSmallRowsOfItsType() throws Exception {
        SQLiteDatabase db = new RequestDatabaseHelper(context).getWritableDatabase();
        // Rows a, c, a 32768-char payload and b go in with ids in that order; enqueue is expected
        // to join only the small type t rows, each ended by CRLF, into one row after the large
        // one, leaving the large row and type other alone.
        char[] large = new char[32768];
        Arrays.fill(large, 'x');
        String[][] rows = {{"t", "a"}, {"other", "c"}, {"t", new String(large)}, {"t", "b"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("priority", 1);
            values.put("type", row[0]);
            values.put("payload", row[1]);
            db.insert("requests", null, values);
        }

        new RequestDispatcher(context).enqueue("t");
        TestServer.await(() -> payloads(db, "t").contains("a\r\nb\r\n"));
        assertEquals(Arrays.asList(new String(large), "a\r\nb\r\n"), payloads(db, "t"));
        assertEquals(Arrays.asList("c"), payloads(db, "other"));
    }
}
