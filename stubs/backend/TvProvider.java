/*
 * The device's part on an Android TV (not rebuilt): the platform's TV provider (TvContract's
 * channels, preview programs and Watch-Next programs) that the app's home-screen channel sync writes
 * to through the androidx.tvprovider stand-in. A plain SQLite store, one table each, whose columns
 * are the ones the app writes or asks for. Phones have no TV provider: a test installs this one.
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Installs the provider on this device, as an Android TV has it; answers it. */
    public static TvProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = TvContract.AUTHORITY;
        info.packageName = "com.android.providers.tv";
        info.name = TvProvider.class.getName();
        info.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        return Robolectric.buildContentProvider(TvProvider.class).create(info).get();
    }

    /** Removes it again: the device is a phone. */
    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeProvider(
                new android.content.ComponentName("com.android.providers.tv", TvProvider.class.getName()));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** The table of a content URI: channel, preview_program or watch_next_program. */
    private String table(Uri uri, Iterable<String> columns) {
        String table = uri.getPathSegments().get(0);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext())
                have.add(c.getString(1));
        }
        if (columns != null)
            for (String column : columns)
                if (have.add(column))
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
        return table;
    }

    private static Long id(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() > 1 ? ContentUris.parseId(uri) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri, values.keySet()), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = table(uri, projection == null ? null : List.of(projection));
        Long id = id(uri);
        return id != null ? db.query(table, projection, BaseColumns._ID + " = ?", new String[] {String.valueOf(id)}, null, null, order)
                : db.query(table, projection, selection, args, null, null, order);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Long id = id(uri);
        return id != null ? db.delete(table(uri, null), BaseColumns._ID + " = ?", new String[] {String.valueOf(id)})
                : db.delete(table(uri, null), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Long id = id(uri);
        return id != null ? db.update(table(uri, values.keySet()), values, BaseColumns._ID + " = ?", new String[] {String.valueOf(id)})
                : db.update(table(uri, values.keySet()), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
