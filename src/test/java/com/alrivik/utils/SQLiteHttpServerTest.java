package com.alrivik.utils;

import static org.junit.Assert.assertEquals;

import com.alrivik.posRn.Http;
import com.alrivik.posRn.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHttpServerTest {

    @Test
    public void openRunAllPragmaClose() throws Exception {
        StartApp.launch();
        assertEquals("success", Http.post("/open", "{\"name\":\"http.db\"}"));
        assertEquals("success", Http.post("/run", "{\"name\":\"http.db\",\"sql\":\"CREATE TABLE item (id INTEGER, name TEXT, price REAL, note TEXT)\"}"));
        // Parameters are bound in order from the JSON array, including a JSON null.
        assertEquals("success", Http.post("/run", "{\"name\":\"http.db\",\"sql\":\"INSERT INTO item VALUES (?, ?, ?, ?)\",\"params\":[1,\"tea\",2.5,null]}"));
        assertEquals("success", Http.post("/run", "{\"name\":\"http.db\",\"sql\":\"INSERT INTO item VALUES (?, ?, ?, ?)\",\"params\":[2,\"cake\",4,\"x\"]}"));

        // Typed values, and NULL kept as null.
        assertEquals("[{\"id\":1,\"name\":\"tea\",\"price\":2.5,\"note\":null}]",
                Http.post("/all", "{\"name\":\"http.db\",\"sql\":\"SELECT * FROM item WHERE id = ? AND price > ?\",\"params\":[1,1.5]}"));

        assertEquals("success", Http.post("/setPragma", "{\"name\":\"http.db\",\"key\":\"user_version\",\"value\":\"7\"}"));
        assertEquals("[{\"user_version\":7}]", Http.post("/all", "{\"name\":\"http.db\",\"sql\":\"PRAGMA user_version\"}"));

        assertEquals("success", Http.post("/close", "{\"name\":\"http.db\"}"));
        // After close the name is unknown again, and /all reports that as a JSON object.
        assertEquals("{\"error\": \"database not found\"}", Http.post("/all", "{\"name\":\"http.db\",\"sql\":\"SELECT 1\"}"));
    }

    @Test
    public void routesAnswerTheirErrors() throws Exception {
        StartApp.launch();
        // /open and /run answer errors as plain text beginning with "error: ", while /all wraps
        // the message in a JSON object.
        assertEquals("error: missing 'name' parameter", Http.post("/open", "{}"));
        assertEquals("error: missing 'name' parameter", Http.post("/run", "{\"sql\":\"SELECT 1\"}"));
        assertEquals("{\"error\": \"missing 'name' parameter\"}", Http.post("/all", "{}"));
        assertEquals("error: database not found", Http.post("/run", "{\"name\":\"absent.db\",\"sql\":\"SELECT 1\"}"));
        assertEquals("error: database not found", Http.post("/setPragma", "{\"name\":\"absent.db\",\"key\":\"a\",\"value\":\"1\"}"));
        // A name that climbs out of the database folder is refused before anything is opened.
        assertEquals("error: Invalid database name: ../escape.db", Http.post("/open", "{\"name\":\"../escape.db\"}"));
        assertEquals("success", Http.post("/open", "{\"name\":\"errors.db\"}"));
        assertEquals("error: missing 'sql' parameter", Http.post("/run", "{\"name\":\"errors.db\"}"));
        assertEquals("error: missing 'key' or 'value' parameter", Http.post("/setPragma", "{\"name\":\"errors.db\",\"key\":\"a\"}"));
        // SQLite's own error message is passed through after the "error: " prefix.
        assertEquals(true, Http.post("/run", "{\"name\":\"errors.db\",\"sql\":\"INSERT INTO nowhere VALUES (1)\"}").startsWith("error: no such table: nowhere"));
        assertEquals("success", Http.post("/close", "{\"name\":\"errors.db\"}"));
    }
}
