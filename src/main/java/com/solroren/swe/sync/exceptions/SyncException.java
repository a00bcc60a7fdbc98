/*
 * A checked exception for the sync client that carries an ErrorCode next to the message;
 * fromException maps any exception into this type.
 */
package com.solroren.swe.sync.exceptions;

import android.content.Context;

public class SyncException extends Exception {
    public final ErrorCode code;

    public SyncException(ErrorCode code, String msg) {
        super(msg);
        this.code = code;
    }

    public SyncException(ErrorCode code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    /**
     * Преобразование исключений других типов к SyncException.
     *
     * @param context - контекст приложения
     * @param e - любое исключение
     * @return ссылка на SyncException
     */
    public static SyncException fromException(Context context, Exception e) {

        // Null in gives null out.
        if (e == null) return null;

        // An existing SyncException, including any subclass, is returned unchanged rather than
        // wrapped.
        if (e instanceof SyncException) {
            return (SyncException) e;
        }
        String error = e.getLocalizedMessage();
        // Without a context the raw localized message is used. With one, the message is placed
        // into the Other resource text, and the original exception is kept as the cause.
        if (context != null) {
            error = String.format(context.getString(ErrorCode.Other.descId), error);
        }
        return new SyncException(ErrorCode.Other, error, e);
    }
}
