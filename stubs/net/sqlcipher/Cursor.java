package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursors of the android.database.sqlite
 * stand-in in net.sqlcipher.database are handed back under this type.
 */
public interface Cursor extends android.database.Cursor {
}
