package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the SQLite table wrappers of the Piano database (pianoarticlesviews.sqlite).
 */
public abstract class Table {

    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    /** The key is derived from this fixed text, so stored times still decrypt after a restart. */
    private static final String KEY_SEED = "eu.obrarix.data.Table";

    protected String[] allColumns;

    private final PianoDatabaseHelper helper;

    public Table(Context context) {
        // The application context keeps the long-lived helper from holding an activity.
        helper = new PianoDatabaseHelper(context.getApplicationContext());
        // Runs inside this constructor, before subclass field initializers, so onInitialize must
        // not rely on them.
        onInitialize();
    }

    /**
     * Every caller closes what it gets, also while an outer call still uses the same database, so
     * each call takes its own reference on the helper's shared database.
     */
    protected SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.acquireReference();
        return database;
    }

    public abstract Object createRecord(ContentValues values) throws SQLiteException;

    public abstract Object getRecord(String[] ids);

    public Object updateRecord(String[] ids, ContentValues values) {
        // Tables that support updates override this.
        throw new UnsupportedOperationException();
    }

    protected abstract int deleteRecord(String id, SQLiteDatabase db);

    protected abstract Object parseCursor(Cursor cursor);

    protected abstract void onInitialize() throws UnsupportedOperationException;

    public static byte[] convertLongToBytes(long value) {
        // Eight bytes, big-endian; e.g. 1 becomes 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static long convertBytesToLong(byte[] bytes) {
        // Reads the first 8 bytes big-endian. Fewer than 8 throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Returns null for null or for data that does not decrypt.
     */
    public static byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] crypt(int mode, byte[] data) {
        if (data == null) return null;
        try {
            // SHA-256 gives 32 bytes; only the first 16 are used, an AES-128 key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            // With PKCS5 padding, an 8-byte long encrypts to one 16-byte block.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // encrypt also returns null on any failure.
            return null;
        }
    }
}
