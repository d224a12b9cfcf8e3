/*
 * Connects a Unity game to Cloud Firestore. Each public method takes a semicolon-separated path
 * plus text-encoded data, runs a Firestore write, read, query or snapshot listener, and reports
 * back by sending a "|"-separated string to the FirestoreManager object through UnitySendMessage.
 * start must run first, because it creates the Firestore instance, the connectivity manager and
 * the listener maps that every other method reads. Incoming values are decoded from .NET type
 * names by createMap and createObjArray, and outgoing documents are encoded with Java class names
 * by createStringFromMap. Most calls check connectivity first and report failure at once without
 * touching Firestore.
 */
package com.zalmetec.heroblast;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public  class FirestoreAndroidPlugin
{
    /**
     * Starting value for createStringFromMap's result, so a document with no fields encodes as an
     * empty string.
     */
    private final static String value_empty = "";

    /**
     * Java class names compared against value.getClass().getName() in createStringFromMap, for
     * example "java.lang.Long". A value whose class matches none of these still gets its key and
     * type written, but with an empty value.
     */
    private final static String class_name_string = String.class.getName();
    private final static String class_name_boolean = Boolean.class.getName();
    private final static String class_name_long = Long.class.getName();
    private final static String class_name_double = Double.class.getName();
    private final static String class_name_timestamp = Timestamp.class.getName();
    private final static String class_name_arrayList = ArrayList.class.getName();

    /**
     * .NET full type names that tag each incoming value in createMap, createObjArray and
     * getCollection's filters. The list name is the one .NET gives List<object>, including the
     * backtick and the generic argument. A tag that matches none of these leaves the value
     * unconverted.
     */
    private final static String type_string = "System.String";
    private final static String type_boolean = "System.Boolean";
    private final static String type_long = "System.Int64";
    private final static String type_int = "System.Int32";
    private final static String type_double = "System.Double";
    private final static String type_date_time = "System.DateTime";
    private final static String type_list = "System.Collections.Generic.List`1[System.Object]";

    /**
     * Condition tokens accepted in getCollection's filter parts. An unknown token adds no filter
     * and does not fail the call.
     */
    private final static String condition_equal = "equal";
    private final static String condition_greater = "greater";
    private final static String condition_greater_or_equal = "greaterOrEqual";
    private final static String condition_less = "less";
    private final static String condition_less_or_equal = "lessOrEqual";
    private final static String condition_array_contains = "arrayContains";

    /**
     * Direction tokens for getCollection's sort parts. Any other token adds no ordering.
     */
    private final static String sort_ascending = "ascending";
    private final static String sort_descending = "descending";

    /**
     * Assigned only in start. Until then these fields are null, and any public method, including
     * the listener removers that read the maps, throws NullPointerException.
     */
    private FirebaseFirestore firestore;
    /**
     * Active snapshot listeners, keyed by the exact idPath string passed to the add methods. The
     * same path written differently, for example with a trailing ";", is a separate key.
     */
    private Map<String, ListenerRegistration> documentListeners;
    private Map<String, ListenerRegistration> collectionListeners;
    /**
     * Connectivity service read by isOnline and isConnectedToInternet to decide whether to try
     * Firestore at all.
     */
    private ConnectivityManager cm;

    /**
     * Must be called before any other method. It fetches the default Firestore instance, applies
     * settings, looks up the connectivity service through the application context, and creates
     * empty listener maps.
     */
    public void start(Activity activity)
    {
        firestore = FirebaseFirestore.getInstance();

        // Settings must be applied before the instance is used for anything else, or the Firestore
        // SDK throws IllegalStateException. That is why they are set right after getInstance.
        // Turning persistence off means there is no on-disk cache, so writes still pending are not
        // kept across an app restart.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().setHost("firestore.googleapis.com:443").setPersistenceEnabled(false).build();
        firestore.setFirestoreSettings(settings);

        cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        documentListeners = new HashMap<String, ListenerRegistration>();
        collectionListeners = new HashMap<String, ListenerRegistration>();
    }

    ///////////////////////////////////////////////////////////////////
    /////////////////////////////UNITY INTERFACE CALLS/////////////////
    ///////////////////////////////////////////////////////////////////
    //write calls
    public void setData(final String idPath, String data) //setData (overwrite)
    {
        // The offline check runs before any Firestore work. Unity gets "false|path|" straight
        // away, and nothing is written.
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "setDataCallback", false + "|" + idPath  + "|");
            Log.d("Unity", "Not connected to internet, breaking setData");
            return;
        }

        // idPath alternates collection and document ids separated by ";", for example "users;abc"
        // or "users;abc;items;x"; getDocumentReference walks these pairs.
        DocumentReference doc = getDocumentReference(idPath);

        // data is a list of key\,type\,value entries decoded by createMap. set replaces the whole
        // document with exactly these fields and creates it if absent, so any field left out is
        // removed.
        Map<String, Object> userData = createMap(data);

        //update doc
        doc.set(userData).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // Replies "true|path" when the server accepted the write and "false|path" on any
                // failure. This listener runs only once the task has finished.
                if (task.isComplete() && task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "setDataCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "setDataCallback", false + "|" + idPath);
                }
            }
        });
    }

    //get calls
    public void getData(final String idPath)
    {
        // Offline replies "false|path|" and skips the read.
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "getDataCallback", false + "|" + idPath + "|");
            Log.d("Unity", "Not connected to internet, breaking getData");
            return;
        }

        DocumentReference doc = getDocumentReference(idPath);

        // Reads the document once. The reply is sent from the completion listener, not from this
        // method.
        doc.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    // A missing document still counts as a successful read. The reply is
                    // "true|path|" with an empty data part, which is also what an existing
                    // document with no fields produces.
                    if (task != null && task.getResult().exists())
                    {
                        Map<String, Object> userData = task.getResult().getData();

                        //parse data back into what sends to client
                        String user_data_string = createStringFromMap(userData);
                        // The reply is "true|path|" followed by createStringFromMap's encoding,
                        // for example "true|users;abc|score\,java.lang.Long\,5;".
                        UnityPlayer.UnitySendMessage("FirestoreManager", "getDataCallback", true + "|" + idPath + "|" + user_data_string);
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage("FirestoreManager", "getDataCallback", true + "|" + idPath + "|");
                    }
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "getDataCallback", false + "|" + idPath + "|");
                }
            }
        });
    }

    /**
     * Unlike setData, update changes only the given fields and leaves the rest of the document
     * intact. Firestore fails an update on a document that does not exist, and that comes back as
     * "false|path|".
     */
    public void updateData(final String idPath, String data)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "updateDataCallback", false + "|" + idPath + "|");
            Log.d("Unity", "Not connected to internet, breaking updateData");
            return;
        }

        DocumentReference doc = getDocumentReference(idPath);

        // Uses the same key\,type\,value encoding as setData.
        Map<String, Object> userData = createMap(data);

        //update doc
        doc.update(userData).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    // The success and failure replies both keep the trailing "|", matching the
                    // offline reply.
                    UnityPlayer.UnitySendMessage("FirestoreManager", "updateDataCallback", true + "|" + idPath + "|");
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "updateDataCallback", false + "|" + idPath + "|");
                }
            }
        });
    }

    /**
     * Adds value to the field on the server through FieldValue.increment, so concurrent increments
     * from several clients are all applied. If the field is missing or not numeric, it is set to
     * value. fieldPath may use dots to reach a nested field. The document itself must exist,
     * because this is an update, or the reply is "false|path".
     */
    public void incrementValue(final String idPath, String fieldPath, double value)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", false + "|" + idPath);
            Log.d("Unity", "Not connected to internet, breaking incrementValue");
            return;
        }

        DocumentReference doc = getDocumentReference(idPath);

        //update doc
        doc.update(fieldPath, FieldValue.increment(value)).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    // Replies carry no trailing "|", unlike the getData and updateData replies.
                    UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", false + "|" + idPath);
                }
            }
        });
    }

    /**
     * Same as the double overload but with a whole-number operand. If either the operand or the
     * stored field is a double, Firestore keeps the result as a double.
     */
    public void incrementValue(final String idPath, String fieldPath, long value)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", false + "|" + idPath);
            Log.d("Unity", "Not connected to internet, breaking incrementValue");
            return;
        }

        DocumentReference doc = getDocumentReference(idPath);

        //update doc
        doc.update(fieldPath, FieldValue.increment(value)).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "incrementValueCallback", false + "|" + idPath);
                }
            }
        });
    }

    /**
     * Attaches a collection snapshot listener without any connectivity check. Firestore calls it
     * once with the current documents and again after each change, until removeCollectionListener
     * stops it.
     */
    public void addCollectionListener(final String idPath)
    {
        ListenerRegistration colListener = getCollectionReference(idPath).addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException exception)
            {
                // An error is dropped without any reply to Unity, and Firestore sends no further
                // events to a listener after an error.
                if (exception != null)
                {
                    return;
                }

                if (snapshots != null)
                {
                    // The first field is hasPendingWrites, not a success flag: it is true when the
                    // snapshot includes local writes the server has not confirmed yet.
                    String message = snapshots.getMetadata().hasPendingWrites() + "|" + idPath + "|";

                    //iterate through each change and append to message
                    for (int i = 0; i < snapshots.getDocumentChanges().size(); i++)
                    {
                        int oldIndex = snapshots.getDocumentChanges().get(i).getOldIndex();
                        // newIndex is the document's position in the new result, or -1 for a
                        // removed document. On the first event every document arrives as an added
                        // change, with indexes 0 to n-1.
                        int newIndex = snapshots.getDocumentChanges().get(i).getNewIndex();
                        DocumentSnapshot docSnapshot = snapshots.getDocumentChanges().get(i).getDocument();

                        // Each change adds "id#newIndex#data#". For example, a change to document
                        // "a" at index 0 holding a Long score of 5 gives
                        // "a#0#score\,java.lang.Long\,5;#".
                        message += docSnapshot.getId() + "#";
                        message += newIndex + "#";

                        //parse document data
                        Map<String, Object> userData = docSnapshot.getData();

                        // For a removed document, getDocument still returns its last known
                        // contents, so its data is sent as well.
                        String user_data_string = createStringFromMap(userData);

                        message += user_data_string + "#";
                    }

                    //remove last char "#"
                    if(message.lastIndexOf('#') == message.length() - 1)
                    {
                        message = message.substring(0, message.length() - 1);
                    }

                    // A full reply looks like "false|rooms|a#0#...;#b#1#...;", with one triple per
                    // changed document and the last "#" removed.
                    UnityPlayer.UnitySendMessage("FirestoreManager", "registerCollectionListenerCallback", message);
                }
            }
        });

        // Listeners are keyed by idPath, so removeCollectionListener must be given the exact same
        // string. A new registration for a path replaces and removes the earlier one.
        removeCollectionListener(idPath);
        // From here on, events for this path reach Unity until the registration is removed or
        // replaced.
        collectionListeners.put(idPath, colListener);
    }

    public void addDocumentListener(final String idPath)
    {
        // Document listener with the same registration lifecycle as the collection listener. It
        // sends no reply on errors and does no connectivity check.
        ListenerRegistration docListener = getDocumentReference(idPath).addSnapshotListener(new EventListener<DocumentSnapshot>()
        {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException exception)
            {
                if (exception != null)
                {
                    return;
                }

                if (documentSnapshot != null)
                {
                    // A deleted or never-created document gives "pendingWrites|path|" with an
                    // empty data part; otherwise the encoded fields follow the second "|".
                    if (documentSnapshot.exists())
                    {
                        //create and send message back to Unity
                        UnityPlayer.UnitySendMessage("FirestoreManager", "registerDocumentListenerCallback", documentSnapshot.getMetadata().hasPendingWrites() + "|" + idPath + "|" + createStringFromMap(documentSnapshot.getData()));
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage("FirestoreManager", "registerDocumentListenerCallback", documentSnapshot.getMetadata().hasPendingWrites() + "|" + idPath + "|");
                    }
                }
            }
        });

        // Stops any earlier registration for this path before storing the new one. Overwriting the
        // map entry alone would leave the old listener firing with no handle left to remove it.
        removeDocumentListener(idPath);
        documentListeners.put(idPath, docListener);
    }

    public void removeCollectionListener(String idPath)
    {
        // Does nothing for a path that has no listener, so it can be called for a path that was
        // never added.
        if(collectionListeners.containsKey(idPath))
        {
            ListenerRegistration listener = collectionListeners.get(idPath);
            listener.remove();

            collectionListeners.remove(idPath);
        }
    }

    public void removeDocumentListener(String idPath)
    {
        // Mirrors removeCollectionListener for document listeners: it stops Firestore's
        // registration first, then forgets the key.
        if(documentListeners.containsKey(idPath))
        {
            ListenerRegistration listener = documentListeners.get(idPath);
            listener.remove();

            documentListeners.remove(idPath);
        }
    }
    //get call
    public void getCollection(final String idPath, long limit, String whereData, String sortData)
    {
        // Builds a query from a collection path, a limit and two "#"-separated option strings,
        // then replies once with every matching document.
        Query query;

        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "getCollectionCallback", false + "|" + idPath + "|");
            Log.d("Unity", "Not connected to internet, breaking getCollection");
            return;
        }

        // The collection path must have an odd number of segments; see getCollectionReference.
        query = getCollectionReference(idPath);

        //set limit if needed
        if(limit > 0)
        {
            // A limit of 0 or less means no limit. Firestore applies the limit to the final result
            // after filters and ordering, whatever order the builder calls are made in.
            query = query.limit(limit);
        }

        //filter if needed
        if(whereData != null && whereData.equals("") == false)
        {
            // whereData holds "field;condition;type;value" parts joined by "#". For example,
            // "level;greaterOrEqual;System.Int32;5" becomes whereGreaterThanOrEqualTo("level", 5).
            String[] queries = whereData.split("#");

            // The length check matters for input such as "#", which split turns into an empty
            // array because trailing empty strings are dropped.
            if(queries.length > 0)
            {
                for(int i=0; i<queries.length; i++)
                {
                    //split query data
                    String[] queryData = queries[i].split(";");

                    //create query
                    if(queryData.length == 4)
                    {
                        // A part without exactly four ";"-separated fields is ignored, and the
                        // loop moves on to the next part.
                        String field = queryData[0];
                        String xamarinCondition = queryData[1];

                        //check correct type and convert value
                        String xamarinType = queryData[2];
                        // value stays null for an unrecognised type, which skips the whole clause.
                        // A malformed number throws NumberFormatException out of getCollection
                        // before the query runs, so no callback is sent.
                        Object value = null;

                        if(xamarinType.equals(type_string))
                        {
                            value = queryData[3];
                        }
                        else if(xamarinType.equals(type_boolean))
                        {
                            // parseBoolean returns true only for "true" in any letter case; any
                            // other text becomes false.
                            value = Boolean.parseBoolean(queryData[3]);
                        }
                        else if(xamarinType.equals(type_int))
                        {
                            // Int32 values arrive as Integer. Firestore compares numbers by value,
                            // so an Integer 5 matches a stored Long 5.
                            value = Integer.parseInt(queryData[3]);
                        }
                        else if(xamarinType.equals(type_long))
                        {
                            value = Long.parseLong(queryData[3]);
                        }
                        else if(xamarinType.equals(type_double))
                        {
                            value = Double.parseDouble(queryData[3]);
                        }
                        else if(xamarinType.equals(type_date_time))
                        {
                            // DateTime values are milliseconds since the Unix epoch, compared
                            // against stored timestamps.
                            long time = Long.parseLong(queryData[3]);
                            value = new Date(time);
                        }

                        //add condition to query
                        if(value != null)
                        {
                            // Each recognised clause is added to the query in turn. An unknown
                            // condition adds nothing.
                            if(xamarinCondition.equals(condition_array_contains))
                            {
                                query = query.whereArrayContains(field, value);
                            }
                            else if(xamarinCondition.equals(condition_equal))
                            {
                                query = query.whereEqualTo(field, value);
                            }
                            else if(xamarinCondition.equals(condition_greater))
                            {
                                query = query.whereGreaterThan(field, value);
                            }
                            else if(xamarinCondition.equals(condition_greater_or_equal))
                            {
                                query = query.whereGreaterThanOrEqualTo(field, value);
                            }
                            else if(xamarinCondition.equals(condition_less))
                            {
                                query = query.whereLessThan(field, value);
                            }
                            else if(xamarinCondition.equals(condition_less_or_equal))
                            {
                                query = query.whereLessThanOrEqualTo(field, value);
                            }
                        }
                    }
                }
            }
        }

        //sort if needed
        if(sortData != null && sortData.equals("") == false)
        {
            // sortData holds "field;direction" parts joined by "#". For example,
            // "score;descending#name;ascending" orders by score first, then by name among equal
            // scores.
            String[] sortQueries = sortData.split("#");

            if(sortQueries.length > 0)
            {
                for(int i=0; i<sortQueries.length; i++)
                {
                    //split data
                    String[] data = sortQueries[i].split(";");

                    //create constraint
                    if(data.length == 2)
                    {
                        // A part without exactly two fields is ignored.
                        String field = data[0];
                        String direction = data[1];

                        if(direction.equals(sort_ascending))
                        {
                            query = query.orderBy(field, Query.Direction.ASCENDING);
                        }
                        else if(direction.equals(sort_descending))
                        {
                            query = query.orderBy(field, Query.Direction.DESCENDING);
                        }
                    }
                }
            }
        }

        Log.d("Unity", "getCollection starting, id " + idPath);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    // The success reply is "true|path|" followed by "id#data#" for each document
                    // in query order, with the last "#" then removed. Unlike the collection
                    // listener, there is no index field. An empty result gives just "true|path|".
                    String message =  true + "|" + idPath + "|";

                    //iterate through each doc snapshot and add to message
                    for(int i=0; i<task.getResult().getDocuments().size(); i++)
                    {
                        DocumentSnapshot docSnapshot = task.getResult().getDocuments().get(i);

                        message += docSnapshot.getId()+ "#";

                        //parse document data
                        Map<String, Object> userData = docSnapshot.getData();

                        String user_data_string = createStringFromMap(userData);

                        message += user_data_string + "#";
                    }

                    //remove last char "#"
                    if(message.lastIndexOf('#') == message.length() - 1)
                    {
                        message = message.substring(0, message.length() - 1);
                    }

                    UnityPlayer.UnitySendMessage("FirestoreManager", "getCollectionCallback", message);
                }
                else
                {
                    // Any failure, including a query the server rejects, gets "false|path|" with
                    // no data. The exception itself is only logged.
                    String message = false + "|" + idPath + "|";
                    UnityPlayer.UnitySendMessage("FirestoreManager", "getCollectionCallback", message);

                    Log.d("Unity", "getCollection exception found, returning " + message);
                    Log.d("Unity", "getCollection exception: " + task.getException());
                }
            }
        });
    }

    //write call
    public void arrayAdd(final String idPath, String fieldPath, String data)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "arrayAddCallback", false + "|" + idPath);
            Log.d("Unity", "Not connected to internet, breaking arrayAdd");
            return;
        }

        // data holds "type\value" entries separated by ";" (see createObjArray). arrayUnion
        // appends only elements not already in the array, and creates the field if it is missing.
        DocumentReference doc = getDocumentReference(idPath);

        Object[] arrayData = createObjArray(data);

        //update doc
        doc.update(fieldPath, FieldValue.arrayUnion(arrayData)).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "arrayAddCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "arrayAddCallback", false + "|" + idPath);
                }
            }
        });
    }

    //write call
    public void arrayRemove(final String idPath, String fieldPath, String data)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "arrayRemoveCallback", false + "|" + idPath);
            Log.d("Unity", "Not connected to internet, breaking arrayRemove");
            return;
        }

        // arrayRemove deletes every instance of each given element from the stored array. Elements
        // that are not present are ignored.
        DocumentReference doc = getDocumentReference(idPath);

        Object[] arrayData = createObjArray(data);

        //update doc
        doc.update(fieldPath, FieldValue.arrayRemove(arrayData)).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "arrayRemoveCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "arrayRemoveCallback", false + "|" + idPath);
                }
            }
        });
    }

    public void docDelete(final String idPath)
    {
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager", "docDeleteCallback", false + "|" + idPath);
            Log.d("Unity", "Not connected to internet, breaking docDelete");
            return;
        }

        // Firestore reports success even if the document did not exist. Documents in its
        // subcollections are not deleted.
        DocumentReference doc = getDocumentReference(idPath);

        //delete doc
        doc.delete().addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "docDeleteCallback", true + "|" + idPath);
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager", "docDeleteCallback", false + "|" + idPath);
                }
            }
        });
    }

    public void getServerTime(String docId)
    {
        // Estimates the server clock: it writes a server timestamp into server_time/<docId>, reads
        // it back, and adds the time the read took. Replies are "true|millis" or "false|", with no
        // path field.
        if(!isConnectedToInternet())
        {
            UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",false+"|");
            return;
        }

        //gets server time from server

        final DocumentReference doc = getCollectionReference("server_time").document(docId);

        Map<String, Object> data = new HashMap();
        // The server fills in this placeholder when it commits the write, so the value read back
        // is the server's clock at commit time.
        data.put("servertime", FieldValue.serverTimestamp());

        //send the data to the cloud
        doc.set(data).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (task.isComplete() && task.isSuccessful())
                {
                    // Timing starts only after the write is confirmed, so only the read's duration
                    // is added to the server time.
                    final long prevTime = System.currentTimeMillis(); //get the time right before the call

                    //get the data we sent to cloud
                    doc.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task)
                        {
                            if (task.isComplete() && task.isSuccessful())
                            {
                                long afterTime = System.currentTimeMillis();

                                Map<String, Object> userData = task.getResult().getData();

                                if(userData.containsKey("servertime"))
                                {
                                    // Firestore returns timestamp fields as Timestamp objects, so
                                    // this cast matches what the set call stored.
                                    Timestamp time = (Timestamp)userData.get("servertime");

                                    // A stored null is reported as a failure.
                                    if(time == null)
                                    {
                                        UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",false+"|");
                                        return;
                                    }

                                    long t = time.toDate().getTime(); //time from server

                                    // For example, a server time of 1,000,000 ms and a read that
                                    // took 40 ms gives 1,000,040.
                                    long elapsed = afterTime-prevTime; //elapsed time

                                    //add the time the read took
                                    t += elapsed;

                                    UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",true+"|"+t);
                                }
                                else
                                {
                                    UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",false+"|");
                                }
                            }
                            else
                            {
                                UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",false+"|");
                            }
                        }
                    });
                }
                else
                {
                    UnityPlayer.UnitySendMessage("FirestoreManager","serverTimeCallback",false+"|");
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////
    /////////////////////////////HELPER METHODS////////////////////////
    ///////////////////////////////////////////////////////////////////
    private CollectionReference getCollectionReference(String idPath)
    {
        // Resolves a path with an odd number of segments. One segment is a top-level collection,
        // three are collection, document and subcollection, and longer paths walk
        // collection/document pairs before the final collection. For example, "a;b;c;d;e" resolves
        // to a/b/c/d/e.
        String[] refs = idPath.split(";");

        if(refs.length == 1)
        {
            return firestore.collection(refs[0]);
        }
        else
        {
            DocumentReference docReference = firestore.collection(refs[0]).document(refs[1]);

            if(refs.length == 3)
            {
                return docReference.collection(refs[2]);
            }
            else
            {
                //set whole path
                for(int i=2; i<refs.length - 1; i+=2)
                {
                    docReference = docReference.collection(refs[i]).document(refs[i+1]);
                }

                return docReference.collection(refs[refs.length - 1]);
            }
        }
    }

    private DocumentReference getDocumentReference(String idPath)
    {
        // Resolves a path with an even number of segments into collection/document pairs, for
        // example "users;abc;items;x" to users/abc/items/x. Fewer than two segments, or an odd
        // count, makes refs[1] or refs[i+1] throw ArrayIndexOutOfBoundsException. A trailing ";"
        // is dropped by split, so "users;abc;" still has two segments.
        String[] refs = idPath.split(";");

        DocumentReference docReference = firestore.collection(refs[0]).document(refs[1]);

        for(int i=2; i<refs.length; i+=2)
        {
            docReference = docReference.collection(refs[i]).document(refs[i+1]);
        }

        return docReference;
    }

    /**
     * Turns a document into "key\,type\,value;" for each field, where type is the Java class name
     * of the value Firestore returned, or "null" for a null value. For example, a Long 5 under
     * "score" becomes "score\,java.lang.Long\,5;". The "\\," literal is a backslash followed by a
     * comma. A field of any other class, such as a nested map, still writes its key and type but an
     * empty value.
     */
    private String createStringFromMap(Map<String, Object> map)
    {
        // The fields are appended in whatever order the map's keySet returns them; they are not
        // sorted.
        String message = value_empty;

        for(String key : map.keySet())
        {
            Object value = map.get(key);

            // A null field value writes the type "null" and an empty value.
            String type = value == null ? "null" : value.getClass().getName();

            message += key + "\\,";
            message += type + "\\,";

            //parse object into string
            if(type.equals(class_name_arrayList))
            {
                //parse each element into string
                ArrayList list = (ArrayList)value;

                // Lists are matched by exact class name, so only an ArrayList is expanded. Each
                // element becomes "type%value%"; for example, [3, "a"] gives
                // "java.lang.Long%3%java.lang.String%a%". An element of any other class still
                // writes its type, followed by "%%".
                for(int i=0; i<list.size(); i++)
                {
                    Object element = list.get(i);

                    String elementType = element == null ? "null" : element.getClass().getName();

                    //append to message
                    //start array property ---format: type%value%
                    message += elementType + "%";

                    if(elementType.equals(class_name_boolean))
                    {
                        // The cast unboxes the Boolean; the same pattern unboxes Double and Long
                        // below.
                        boolean parsedValue = (boolean)element;

                        message += parsedValue ? "true" : "false";
                    }
                    else if(elementType.equals(class_name_double))
                    {
                        double parsedValue = (double)element;
                        message += parsedValue;
                    }
                    else if(elementType.equals(class_name_long))
                    {
                        long parsedValue = (long)element;
                        message += parsedValue;
                    }
                    else if(elementType.equals(class_name_string))
                    {
                        String parsedValue = (String)element;
                        message += parsedValue;
                    }
                    else if(elementType.equals(class_name_timestamp))
                    {
                        Timestamp parsedValue = (Timestamp)element;
                        // Timestamps become milliseconds since the epoch, so any precision finer
                        // than a millisecond is lost.
                        message += parsedValue.toDate().getTime();
                    }

                    //end array property
                    message += "%";
                }
            }
            else if(type.equals(class_name_boolean))
            {
                boolean parsedValue = (boolean)value;

                message += parsedValue ? "true" : "false";
            }
            else if(type.equals(class_name_double))
            {
                double parsedValue = (double)value;
                message += parsedValue;
            }
            else if(type.equals(class_name_long))
            {
                long parsedValue = (long)value;
                message += parsedValue;
            }
            else if(type.equals(class_name_string))
            {
                String parsedValue = (String)value;
                message += parsedValue;
            }
            else if(type.equals(class_name_timestamp))
            {
                Timestamp parsedTimestamp = (Timestamp)value;
                message += parsedTimestamp.toDate().getTime();
            }

            // Every field, even one with an empty value, ends with ";", so a non-empty result
            // always ends with ";".
            message += ";";
        }

        return message;
    }

    private Object[] createObjArray(String objArrayString)
    {
        //protect against ending ";"
        if(objArrayString.lastIndexOf(';') == objArrayString.length() - 1)
        {
            objArrayString = objArrayString.substring(0, objArrayString.length() - 1);
        }

        // Input is "type\value" entries separated by ";". For example,
        // "System.Int64\5;System.String\a" gives [5L, "a"].
        String[] objElements = objArrayString.split(";");

        // The array is sized to the entry count. An entry that is skipped or has an unknown type
        // leaves a null slot, and that slot is still passed on to arrayUnion or arrayRemove.
        Object[] obj_array = new Object[objElements.length];

        for(int i=0; i<objElements.length; i++)
        {
            // The Java literal is the regex for a single backslash, so "System.Int64\5" splits
            // into a type and a value. An entry with no backslash, or with an empty value such as
            // "System.Int64\", yields fewer than two parts and is skipped.
            String[] objData = objElements[i].split("\\\\");

            if(objData == null || objData.length < 2)
            {
                continue;
            }

            //grab parsed xamarin type and value
            String objType = objData[0];
            String objValue = objData[1];

            if(objType.equals(type_string))
            {
                obj_array[i] = objValue;
            }
            else if(objType.equals(type_boolean))
            {
                boolean value = Boolean.parseBoolean(objValue);
                obj_array[i] = value;
            }
            else if(objType.equals(type_long))
            {
                long value = Long.parseLong(objValue);
                obj_array[i] = value;
            }
            else if(objType.equals(type_int))
            {
                // Int32 is kept as an Integer. Firestore stores it as a 64-bit integer and reads
                // it back as a Long.
                int value = Integer.parseInt(objValue);
                obj_array[i] = value;
            }
            else if(objType.equals(type_double))
            {
                double value = Double.parseDouble(objValue);
                obj_array[i] = value;
            }
            else if(objType.equals(type_date_time))
            {
                // DateTime values are milliseconds since the epoch, turned into a Date that
                // Firestore stores as a timestamp.
                long time = Long.parseLong(objValue);
                Date date = new Date(time);
                obj_array[i] = date;
            }
        }

        return obj_array;
    }

    private Map<String, Object> createMap(String dataString)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        // Input is "key\,type\,value" entries separated by ";". For example,
        // "score\,System.Int64\,5;name\,System.String\,Bo" gives {score=5L, name="Bo"}. Empty
        // entries, such as those from ";;", are skipped.
        String[] elements = dataString.split(";");

        for(int i=0; i<elements.length; i++)
        {
            String element = elements[i];

            if(element == null || element.length() <= 0)
            {
                continue;
            }

            //split by key and value
            String[] parsedData = element.split("\\\\,");

            // The regex matches a backslash followed by a comma. An empty value, as in
            // "name\,System.String\,", leaves only two parts because split drops the trailing
            // empty string, so that field is skipped rather than set to "".
            if(parsedData == null || parsedData.length < 3)
            {
                continue;
            }

            // A repeated key overwrites the earlier entry. An unrecognised type adds no entry at
            // all.
            String key = parsedData[0];
            String type = parsedData[1];
            String value = parsedData[2];

            //put converted type into map based on raw xamarin value and xamarin type
            if(type.equals(type_string))
            {
                map.put(key, value);
            }
            else if(type.equals(type_boolean))
            {
                boolean objValue = Boolean.parseBoolean(value);
                map.put(key, objValue);
            }
            else if(type.equals(type_long))
            {
                long objValue = Long.parseLong(value);
                map.put(key, objValue);
            }
            else if(type.equals(type_int))
            {
                // Int32 values go in as Integer; Firestore stores them as 64-bit integers and
                // returns them as Long.
                int objValue = Integer.parseInt(value);
                map.put(key, objValue);
            }
            else if(type.equals(type_double))
            {
                double objValue = Double.parseDouble(value);
                map.put(key, objValue);
            }
            else if(type.equals(type_list))
            {
                ArrayList array = new ArrayList();

                //parse each element
                String[] arrayElements = value.split("%", -1);

                for(int j=0; j<arrayElements.length; j+=2)
                {
                    // A pair with an empty type or an empty value is skipped.
                    if(arrayElements[j].length() > 0 && arrayElements[j + 1].length() > 0)
                    {
                        String arrayObjType = arrayElements[j];
                        String arrayObjValue = arrayElements[j + 1];

                        if(arrayObjType.equals(type_string))
                        {
                            array.add(arrayObjValue);
                        }
                        else if(arrayObjType.equals(type_boolean))
                        {
                            boolean objValue = Boolean.parseBoolean(arrayObjValue);
                            array.add(objValue);
                        }
                        else if(arrayObjType.equals(type_long))
                        {
                            long objValue = Long.parseLong(arrayObjValue);
                            array.add(objValue);
                        }
                        else if(arrayObjType.equals(type_int))
                        {
                            int objValue = Integer.parseInt(arrayObjValue);
                            array.add(objValue);
                        }
                        else if(arrayObjType.equals(type_double))
                        {
                            double objValue = Double.parseDouble(arrayObjValue);
                            array.add(objValue);
                        }
                        else if(arrayObjType.equals(type_date_time))
                        {
                            long time = Long.parseLong(arrayObjValue);
                            Date date = new Date(time);
                            array.add(date);
                        }
                    }
                }

                // The list is stored even if every element was skipped, which gives an empty array
                // field.
                map.put(key, array);
            }
            else if(type.equals(type_date_time))
            {
                //store integer elapsed from UTC
                long time = Long.parseLong(value);
                // The Date is written as a Firestore timestamp, and createStringFromMap later
                // turns it back into milliseconds.
                Date date = new Date(time);
                map.put(key, date);
            }
        }

        return map;
    }

    /**
     * Reports whether the current default network is in the CONNECTED state; it returns false when
     * no network is active.
     */
    private boolean isOnline()
    {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if(netInfo == null)
        {
            return false;
        }

        return netInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    private boolean isConnectedToInternet()
    {
        // On API 21 and above, returns true as soon as any network known to the system is
        // CONNECTED. This reflects link state only and does not check that Firestore can be
        // reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] networks = cm.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks)
            {
                networkInfo = cm.getNetworkInfo(mNetwork);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    return true;
                }
            }
        } else
        {
            // Older API levels apply the same rule through getAllNetworkInfo, and log the type
            // name of the first connected network.
            if (cm != null)
            {
                NetworkInfo[] mNetInfoArray = cm.getAllNetworkInfo();
                if (mNetInfoArray != null)
                {
                    for (NetworkInfo mNetInfo : mNetInfoArray)
                    {
                        if (mNetInfo.getState() == NetworkInfo.State.CONNECTED)
                        {
                            Log.d("Network", "NETWORKNAME: " + mNetInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }

        // No connected network was found, so callers send their failure reply without contacting
        // Firestore.
        return false;
    }
}
