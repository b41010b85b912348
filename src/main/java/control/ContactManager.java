/*
 * Looks a phone number up through the contacts PhoneLookup filter. It returns the first match's
 * display name, with its thumbnail and full photo decoded into bitmaps. Every failure ends in
 * null, and exceptions are logged first. onNumberChanged only keeps the last number it was given.
 */
package control;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

import tracing.AppLog;

/** Looks numbers up in the Android contacts. */
public class ContactManager {
    public static class ContactInfo {
        public String name;
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;
    }

    private final Context context;
    private String number;

    public ContactManager(Context context) {
        this.context = context;
    }

    /** The contact with this number, with its photo thumbnail and photo, or null. */
    public ContactInfo findContact(String number) {
        // A null or empty number returns null without running a query.
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Uri.encode escapes characters such as '+' or '#', so the number stays one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // The column order fixes the indices read below: 0 is the name, 1 the thumbnail URI and 2
        // the photo URI.
        String[] columns = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.PHOTO_URI};
        // try-with-resources closes the cursor on every path, including the early returns.
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // A null cursor and a query with no matching row both mean no contact.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContactInfo info = new ContactInfo();
            info.name = cursor.getString(0);
            info.smallAvatar = loadBitmap(cursor.getString(1));
            info.largeAvatar = loadBitmap(cursor.getString(2));
            return info;
        } catch (RuntimeException e) {
            AppLog.logException("CONTACTS", "findContact failed", e);
            return null;
        }
    }

    /**
     * A null URI, an unreadable stream or any exception gives null, so a contact without a usable
     * photo still returns its name.
     */
    private Bitmap loadBitmap(String uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            // decodeStream returns null when the data is not a decodable image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppLog.logException("CONTACTS", "photo " + uri, e);
            return null;
        }
    }

    /** Notes the number as the user edits it. */
    public void onNumberChanged(String number) {
        this.number = number;
    }
}
