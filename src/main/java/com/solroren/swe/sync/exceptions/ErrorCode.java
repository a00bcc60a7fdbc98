/*
 * Sync error codes, each pairing a numeric id with an Android string resource id for its
 * user-facing text; NotError has resource id 0.
 */
package com.solroren.swe.sync.exceptions;

import com.solroren.swe.sync.net.R;

public enum ErrorCode {
    NotError(0, 0),
    Other(1, R.string.error_sync_other),
    FileTooLong(2, R.string.error_sync_file_to_long),
    UnexpectedMessageType(3, R.string.error_sync_unexpected_message_type),
    TooManyFiles(4, R.string.error_sync_too_many_files),
    SchemaNotFound(5, R.string.error_sync_schema_error),
    AuthenticationRequired(6, R.string.error_sync_authentication_required),
    InvalidDataException(7, R.string.error_sync_invalid_data),
    FileDownload(8, R.string.error_sync_file_download),
    FirstSyncMainDbExists(9, R.string.error_sync_first_sync_main_db_exists),
    NotImplementedSyncTask(10, R.string.error_sync_not_implemented_sync_task),
    ServerError(11, R.string.error_sync_server_error),
    RPCNoResponce(12, R.string.error_sync_rpc_no_response),
    CertificateError(13, R.string.error_sync_certificate_error),
    NotAuthorizedToDb(14, R.string.error_sync_not_authorized_db),
    LicenseException(15, R.string.error_sync_license_error),
    ServerNotFound(16, R.string.error_sync_server_not_found);

    /**
     * The numeric code, which toString also returns.
     */
    public final int id;
    /**
     * A resource id used as a format string: LicenseException fills it with the license result
     * description, and SyncException.fromException fills it with the original message.
     */
    public final int descId;

    ErrorCode(int id, int descId) {
        this.id = id;
        this.descId = descId;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
