/*
 * Exercises the Firestore plug-in under Robolectric against the in-memory Firestore, talking to it
 * as Unity would: each test calls plug-in methods with text-encoded paths and fields, then
 * compares the callback messages captured from System.out. Before each test a new plug-in is
 * started on a fresh Activity and System.out is redirected into a buffer, and after it the console
 * is restored. sent() runs the main looper so that queued callbacks print, then drains the buffer;
 * data() and ids() build on it to read one document or the ids a query returns. Each test writes
 * under its own top-level collection, so its queries and listeners meet only its own documents.
 */
package com.zalmetec.heroblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirestoreAndroidPluginTest
{
    /**
     * Type name sent for a list field; its elements follow as type%value% pairs, so
     * "System.String%a%System.Int64%3%" is the list a, 3.
     */
    private static final String LIST = "System.Collections.Generic.List`1[System.Object]";

    /**
     * Receives everything printed once start() has redirected System.out; sent() reads it and then
     * empties it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so that restore() can put it back and later tests print to the
     * console again.
     */
    private PrintStream console;
    private Activity activity;
    private FirestoreAndroidPlugin plugin;

    @Before
    public void start()
    {
        // setup() drives the Activity through its start-up lifecycle, giving the plug-in a live
        // Activity whose system services Robolectric shadows, such as the ConnectivityManager the
        // offline test reaches through it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new FirestoreAndroidPlugin();
        plugin.start(activity);
        console = System.out;
        // Redirected only after plugin.start, so anything start prints goes to the console rather
        // than to sent(); autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore()
    {
        System.setOut(console);
    }

    /**
     * Runs the main looper as Unity's frame would, and returns the messages sent since the last
     * call, without the "FirestoreManager." prefix.
     */
    private List<String> sent()
    {
        // Without idling, callbacks the plug-in posts to the main thread would not have printed
        // yet and would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        String text = out.toString();
        out.reset();
        // An empty buffer gives an empty list, because "".split("\n") would give one empty string;
        // otherwise split drops the empty string after the final newline.
        return text.isEmpty() ? List.of() : Arrays.asList(text.replace("FirestoreManager.", "").split("\n"));
    }

    /**
     * The document ids, in order, of the getCollection message for the given call.
     */
    private List<String> ids(String path, long limit, String where, String sort)
    {
        plugin.getCollection(path, limit, where, sort);
        // Assumes getCollection's callback is the first message. The limit of 3 keeps any later
        // "|" inside the payload, which alternates id and fields with '#':
        // "p3#level...;#p4#level...;" gives p3, fields, p4, fields, and the even indexes yield p3
        // and p4.
        String[] parts = sent().get(0).split("\\|", 3)[2].split("#");
        List<String> ids = new ArrayList<String>();
        for(int i = 0; i < parts.length; i += 2)
        {
            ids.add(parts[i]);
        }
        return ids;
    }

    private String data(String path)
    {
        plugin.getData(path);
        return sent().get(0);
    }

    @Test
    public void setDataThenGetDataReturnsTypedFields()
    {
        // A field is its name, .NET type and value joined by backslash-commas and closed by ';';
        // the read answers with the Java type stored, here an Int64 kept as Long.
        plugin.setData("set;a", "score\\,System.Int64\\,5;");
        assertEquals(List.of("setDataCallback: true|set;a"), sent());
        assertEquals("getDataCallback: true|set;a|score\\,java.lang.Long\\,5;", data("set;a"));
        // The second element has an empty value, and the read shows only "a", so that element is
        // not stored.
        plugin.setData("set;b", "tags\\," + LIST + "\\,System.String%a%System.String%%;");
        assertEquals(List.of("setDataCallback: true|set;b"), sent());
        assertEquals("getDataCallback: true|set;b|tags\\,java.util.ArrayList\\,java.lang.String%a%;", data("set;b"));
        // Writing through FirebaseFirestore directly stores what the field encoding here does not
        // produce, a null list element; sent() then runs the looper and drops any output, so
        // data() sees getData's message first.
        FirebaseFirestore.getInstance().collection("set").document("c").set(Collections.singletonMap("tags", Arrays.asList("a", null)));
        sent();
        // A null element reads back as type null with an empty value, "null%%".
        assertEquals("getDataCallback: true|set;c|tags\\,java.util.ArrayList\\,java.lang.String%a%null%%;", data("set;c"));
        FirebaseFirestore.getInstance().collection("set").document("d").set(Collections.singletonMap("gone", null));
        sent();
        // A null field likewise reads back as type null with an empty value.
        assertEquals("getDataCallback: true|set;d|gone\\,null\\,;", data("set;d"));
    }

    @Test
    public void updateDataChangesOnlyGivenFieldsOfExistingDocument()
    {
        plugin.setData("update;a", "name\\,System.String\\,Ayla;level\\,System.Int64\\,1;");
        plugin.updateData("update;a", "level\\,System.Int64\\,2;");
        plugin.updateData("update;missing", "level\\,System.Int64\\,2;");
        // Messages are compared exactly, including the trailing '|' of the update callbacks;
        // updating a document that was never written reports false.
        assertEquals(List.of("setDataCallback: true|update;a", "updateDataCallback: true|update;a|", "updateDataCallback: false|update;missing|"), sent());
        String message = data("update;a");
        // Checked with contains, so the order in which the two fields come out does not matter;
        // name keeps Ayla because the update touched only level.
        assertTrue(message, message.contains("name\\,java.lang.String\\,Ayla;") && message.contains("level\\,java.lang.Long\\,2;"));
    }

    @Test
    public void incrementValueKeepsLongOrMakesDouble()
    {
        plugin.setData("increment;a", "n\\,System.Int64\\,5;");
        // The long overload adds to a Long and keeps it one: 5 + 2 gives Long 7.
        plugin.incrementValue("increment;a", "n", 2L);
        assertEquals(List.of("setDataCallback: true|increment;a", "incrementValueCallback: true|increment;a"), sent());
        assertEquals("getDataCallback: true|increment;a|n\\,java.lang.Long\\,7;", data("increment;a"));
        // The double overload turns the field into a Double: 7 + 0.5 gives 7.5.
        plugin.incrementValue("increment;a", "n", 0.5);
        sent();
        assertEquals("getDataCallback: true|increment;a|n\\,java.lang.Double\\,7.5;", data("increment;a"));
    }

    @Test
    public void arrayAddAppendsNewElementsAndArrayRemoveDropsThem()
    {
        plugin.setData("array;a", "tags\\," + LIST + "\\,System.String%a%System.Int64%3%;");
        // Each element is type, backslash, value and ';'. "a" is already in the list, so it is not
        // added again, and "b" goes at the end, giving a, 3, b.
        plugin.arrayAdd("array;a", "tags", "System.String\\b;System.String\\a;");
        assertEquals(List.of("setDataCallback: true|array;a", "arrayAddCallback: true|array;a"), sent());
        assertEquals("getDataCallback: true|array;a|tags\\,java.util.ArrayList\\,java.lang.String%a%java.lang.Long%3%java.lang.String%b%;", data("array;a"));
        // The Double 3 removes the stored Long 3, since numbers match by value across the two
        // types.
        plugin.arrayRemove("array;a", "tags", "System.Double\\3;");
        assertEquals(List.of("arrayRemoveCallback: true|array;a"), sent());
        assertEquals("getDataCallback: true|array;a|tags\\,java.util.ArrayList\\,java.lang.String%a%java.lang.String%b%;", data("array;a"));
    }

    @Test
    public void docDeleteLeavesNoFields()
    {
        plugin.setData("delete;a", "n\\,System.Int64\\,1;");
        plugin.docDelete("delete;a");
        assertEquals(List.of("setDataCallback: true|delete;a", "docDeleteCallback: true|delete;a"), sent());
        // After the delete, getData still answers true, but with no fields.
        assertEquals("getDataCallback: true|delete;a|", data("delete;a"));
    }

    @Test
    public void getCollectionAppliesFilterSortAndLimit()
    {
        plugin.setData("query;p1", "level\\,System.Int64\\,1;");
        plugin.setData("query;p2", "level\\,System.Int64\\,5;");
        plugin.setData("query;p3", "level\\,System.Int64\\,9;");
        plugin.setData("query;p4", "level\\,System.Int64\\,7;");
        sent();
        // A filter is field;condition;type;value and a sort field;direction. level > 1 keeps p2
        // (5), p3 (9) and p4 (7); descending gives p3, p4, p2, and the limit of 2 leaves p3 and
        // p4.
        plugin.getCollection("query", 2, "level;greater;System.Int64;1", "level;descending");
        assertEquals(List.of("getCollectionCallback: true|query|p3#level\\,java.lang.Long\\,9;#p4#level\\,java.lang.Long\\,7;"), sent());
    }

    @Test
    public void collectionListenerReportsUntilRemoved()
    {
        plugin.setData("watch;a", "n\\,System.Int64\\,1;");
        sent();
        plugin.addCollectionListener("watch");
        // A listener payload is id#index#fields; registering reports the existing document a at
        // index 0 at once, with false after the callback name.
        assertEquals(List.of("registerCollectionListenerCallback: false|watch|a#0#n\\,java.lang.Long\\,1;"), sent());
        plugin.setData("watch;b", "n\\,System.Int64\\,2;");
        // The listener's message for b, at index 1, prints before setData's own callback.
        assertEquals(List.of("registerCollectionListenerCallback: false|watch|b#1#n\\,java.lang.Long\\,2;", "setDataCallback: true|watch;b"), sent());
        plugin.docDelete("watch;a");
        // A document that leaves the collection is reported with index -1 and its last fields.
        assertEquals(List.of("registerCollectionListenerCallback: false|watch|a#-1#n\\,java.lang.Long\\,1;", "docDeleteCallback: true|watch;a"), sent());
        plugin.removeCollectionListener("watch");
        plugin.setData("watch;c", "n\\,System.Int64\\,3;");
        // Once the listener is removed, the write yields only its own callback.
        assertEquals(List.of("setDataCallback: true|watch;c"), sent());
    }

    @Test
    public void documentListenerReportsUntilRemoved()
    {
        plugin.addDocumentListener("docwatch;a");
        // Listening to a document that does not exist reports an empty payload at once.
        assertEquals(List.of("registerDocumentListenerCallback: false|docwatch;a|"), sent());
        plugin.setData("docwatch;a", "n\\,System.Int64\\,1;");
        assertEquals(List.of("registerDocumentListenerCallback: false|docwatch;a|n\\,java.lang.Long\\,1;", "setDataCallback: true|docwatch;a"), sent());
        plugin.removeDocumentListener("docwatch;a");
        plugin.setData("docwatch;a", "n\\,System.Int64\\,2;");
        assertEquals(List.of("setDataCallback: true|docwatch;a"), sent());
    }

    @Test
    public void getServerTimeAnswersTheWriteTime()
    {
        // before and after bracket both the call and the looper run, so the reported time, in
        // milliseconds, must fall between them.
        long before = System.currentTimeMillis();
        plugin.getServerTime("clock");
        List<String> messages = sent();
        long after = System.currentTimeMillis();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("serverTimeCallback: true|"));
        long time = Long.parseLong(messages.get(0).substring("serverTimeCallback: true|".length()));
        assertTrue(before + " <= " + time + " <= " + after, before <= time && time <= after);
    }

    @Test
    public void offlineCallsAnswerFalseOnTheirOwnCallbacksAndWriteNothing()
    {
        // Added while still online; the expected messages below hold no listener event, which
        // shows that none of the offline calls changed the document.
        plugin.addDocumentListener("offline;a");
        sent();
        // Dropping every network of the shadowed ConnectivityManager makes the device look
        // offline.
        shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        plugin.setData("offline;a", "n\\,System.Int64\\,1;");
        plugin.updateData("offline;a", "n\\,System.Int64\\,1;");
        plugin.arrayAdd("offline;a", "tags", "System.String\\a;");
        plugin.arrayRemove("offline;a", "tags", "System.String\\a;");
        plugin.docDelete("offline;a");
        plugin.getData("offline;a");
        plugin.getCollection("offline", 0, "", "");
        assertEquals(List.of("setDataCallback: false|offline;a|", "updateDataCallback: false|offline;a|", "arrayAddCallback: false|offline;a", "arrayRemoveCallback: false|offline;a", "docDeleteCallback: false|offline;a", "getDataCallback: false|offline;a|", "getCollectionCallback: false|offline|"), sent());
    }

    @Test
    public void everyValueTypeRoundTrips()
    {
        // DateTime is sent as milliseconds; an Int32 reads back as Long, both as a field and
        // inside the list.
        plugin.setData("types;a", "s\\,System.String\\,text;b\\,System.Boolean\\,true;i\\,System.Int32\\,7;l\\,System.Int64\\,8;d\\,System.Double\\,1.5;t\\,System.DateTime\\,1700000000123;"
            + "list\\," + LIST + "\\,System.String%x%System.Boolean%false%System.Int32%1%System.Int64%2%System.Double%2.5%System.DateTime%1000%;");
        sent();
        String message = data("types;a");
        for(String field : new String[] { "s\\,java.lang.String\\,text;", "b\\,java.lang.Boolean\\,true;", "i\\,java.lang.Long\\,7;", "l\\,java.lang.Long\\,8;", "d\\,java.lang.Double\\,1.5;", "t\\,com.google.firebase.Timestamp\\,1700000000123;",
            "list\\,java.util.ArrayList\\,java.lang.String%x%java.lang.Boolean%false%java.lang.Long%1%java.lang.Long%2%java.lang.Double%2.5%com.google.firebase.Timestamp%1000%;" })
        {
            assertTrue(message, message.contains(field));
        }
    }

    @Test
    public void eachFilterConditionAndTypeSelects()
    {
        plugin.setData("filter;a", "level\\,System.Int64\\,1;name\\,System.String\\,ann;alive\\,System.Boolean\\,true;power\\,System.Double\\,0.5;born\\,System.DateTime\\,1000;tags\\," + LIST + "\\,System.String%red%;");
        plugin.setData("filter;b", "level\\,System.Int64\\,2;name\\,System.String\\,bob;alive\\,System.Boolean\\,false;power\\,System.Double\\,1.5;born\\,System.DateTime\\,2000;tags\\," + LIST + "\\,System.String%blue%;");
        plugin.setData("filter;c", "level\\,System.Int64\\,3;name\\,System.String\\,cy;alive\\,System.Boolean\\,true;power\\,System.Double\\,2.5;born\\,System.DateTime\\,3000;");
        sent();
        // An Int32 2 matches the stored Long 2.
        assertEquals(List.of("b"), ids("filter", 0, "level;equal;System.Int32;2", ""));
        assertEquals(List.of("c"), ids("filter", 0, "level;greater;System.Int64;2", ""));
        // power >= 1.5 keeps b (1.5) and c (2.5).
        assertEquals(List.of("b", "c"), ids("filter", 0, "power;greaterOrEqual;System.Double;1.5", ""));
        // born < 2000 keeps only a (1000).
        assertEquals(List.of("a"), ids("filter", 0, "born;less;System.DateTime;2000", ""));
        // Strings compare in text order: "ann" and "bob" are <= "bob", but "cy" is not.
        assertEquals(List.of("a", "b"), ids("filter", 0, "name;lessOrEqual;System.String;bob", ""));
        // c has no tags field, and only b's list holds "blue".
        assertEquals(List.of("b"), ids("filter", 0, "tags;arrayContains;System.String;blue", ""));
        // Conditions joined by '#' must all hold: alive keeps a and c, and level > 1 then leaves
        // c.
        assertEquals(List.of("c"), ids("filter", 0, "alive;equal;System.Boolean;true#level;greater;System.Int64;1", ""));
        // A condition without a value, an unknown condition, an unhandled type, an unknown
        // direction and a sort without a direction: all three documents still come back, so none
        // of these parts narrows the result.
        assertEquals(List.of("a", "b", "c"), ids("filter", 0, "level;equal;System.Int64#level;near;System.Int64;1#level;equal;System.Decimal;1", "level;sideways#level"));
    }

    @Test
    public void severalSortsApplyInTheOrderGiven()
    {
        plugin.setData("sort;a", "team\\,System.Int64\\,1;level\\,System.Int64\\,5;");
        plugin.setData("sort;b", "team\\,System.Int64\\,2;level\\,System.Int64\\,9;");
        plugin.setData("sort;c", "team\\,System.Int64\\,1;level\\,System.Int64\\,1;");
        sent();
        // team ascending puts a (1) and c (1) before b (2); within team 1, level descending puts a
        // (5) before c (1).
        assertEquals(List.of("a", "c", "b"), ids("sort", 0, "", "team;ascending#level;descending"));
    }

    @Test
    public void nestedPathsReachTheirDocumentsAndCollections()
    {
        // Path segments are joined by ';', alternating collection and document ids, so the next
        // line writes document i1 in collection items under member m1.
        plugin.setData("guilds;g1;members;m1", "rank\\,System.Int64\\,1;");
        plugin.setData("guilds;g1;members;m1;items;i1", "n\\,System.Int64\\,2;");
        sent();
        // The members query lists only m1, not i1, which sits in a deeper collection.
        assertEquals(List.of("m1"), ids("guilds;g1;members", 0, "", ""));
        assertEquals(List.of("i1"), ids("guilds;g1;members;m1;items", 0, "", ""));
        plugin.addCollectionListener("guilds;g1;members;m1;items");
        assertEquals(List.of("registerCollectionListenerCallback: false|guilds;g1;members;m1;items|i1#0#n\\,java.lang.Long\\,2;"), sent());
    }
}
