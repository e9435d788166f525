package fake.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the app's own voicemail provider: the table's URI and columns, and the URIs
 * that are notified when a voicemail is inserted, deleted or read.
 */
public class VoicemailContract {
	public static final String AUTHORITY = "com.obmemex.pelsavex.voicemail.provider";

	public static final class Voicemails implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/voicemail");
		public static final Uri CONTENT_URI_INSERT = Uri.parse("content://" + AUTHORITY + "/notify/insert");
		public static final Uri CONTENT_URI_DELETE = Uri.parse("content://" + AUTHORITY + "/notify/delete");
		public static final Uri CONTENT_URI_UPDATE_READ = Uri.parse("content://" + AUTHORITY + "/notify/update_read");
		public static final String ITEM_TYPE = "vnd.android.cursor.item/voicemail";

		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String SOURCE_DATA = "source_data";
		public static final String SOURCE_PACKAGE = "source_package";
		public static final String IS_READ = "is_read";
		public static final String RECORD_TYPE = "item_type";
		/** The audio file, relative to the app's files dir. */
		public static final String _DATA = "_data";
	}
}
