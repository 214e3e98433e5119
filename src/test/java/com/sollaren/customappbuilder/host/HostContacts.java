package com.sollaren.customappbuilder.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts app: e-mail addresses of contacts, as its provider answers them. */
public class HostContacts extends ContentProvider
{
    private static final List<Object[]> EMAILS = new ArrayList<>();

    /** The contact gets an e-mail address; returns the URI the contacts picker gives for it. */
    public static Uri add(long contactId, String email)
    {
        if (EMAILS.isEmpty())
        {
            Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        }
        EMAILS.add(new Object[] {contactId, email});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /** Email rows ("contact_id", "data1") of the contact in the selection's argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS});
        for (Object[] row : EMAILS)
        {
            if (selectionArgs == null || String.valueOf(row[0]).equals(selectionArgs[0]))
            {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
